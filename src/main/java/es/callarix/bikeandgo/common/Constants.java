/*
 * Gathers shared constant values: keys for passing parameters between screens, broadcast action
 * names, preference file and key names, file name prefixes, GPS thresholds, Bluetooth service and
 * characteristic UUIDs, and limits. Every member is a static field and none is computed except the
 * UUIDs, which are parsed from their strings when the class loads. Changing a key's text breaks
 * reading anything stored or sent under the old text.
 */
package es.callarix.bikeandgo.common;

import java.util.UUID;

public class Constants {

	// tipos de ruta
	public static final String KEY_TIPO_ENTRENO = "trained";
	
	/**
	 * The route type strings and ROUTE_TRAINED are separate values; a string key here does not
	 * stand in for the int.
	 */
	public static final String KEY_TIPO_NUEVO = "new";
	
	public static final int ROUTE_TRAINED = 1337;

	// keys for passing parameters across views
	public static final String KEY_USER_ID = "params_userid";
	/**
	 * Bundle and intent keys are matched on their exact text, so two keys must not share a value.
	 */
	public static final String KEY_USER_SELF = "params_user_self";
	public static final String KEY_FROM_USER = "from_user_key";
	public static final String KEY_USER = "param_user";

	public static final String KEY_TIPO_RUTA = "ruta_tipo";
	public static final String KEY_HITOS = "param_hitos";
	public static final String KEY_HITO = "param_hito";
	public static final String KEY_LOCATIONS = "param_locations";
	public static final String KEY_HITO_PATH = "hito_path";
	public static final String KEY_HITO_DISTANCIA = "hito_distancia";
	public static final String KEY_HITO_ID = "hito_id";
	public static final String KEY_ROUTE_ID = "param_route_id";
	public static final String KEY_LISTING_PARAMS = "param_listing_params";
	public static final String KEY_PAGE = "page";
	public static final String KEY_PER_PAGE = "per_page";
	public static final String KEY_FILTER = "param_route_filter";
	public static final String KEY_FILTER_RANKING = "param_ranking_filter";
	public static final String KEY_ROUTE_SEARCH = "param_keyword";
	public static final String KEY_POSITION = "position";
	public static final String KEY_USER_PASS = "user_pass";
	public static final String KEY_USER_EMAIL = "user_email";
	public static final String KEY_USER_LOGIN = "user_login";
	public static final String KEY_DESCRIPTION = "param_description";
	public static final String KEY_ACCOUNT = "param_account";
	public static final String KEY_ROUTE_NEW = "new_route";
	public static final String KEY_ROUTE_PREVIEW = "route_preview";
	public static final String KEY_ROUTE_LEGAL_ACCEPTED = "key_route_legal_accepted";
	public static final String KEY_LEGAL_ACCEPTED = "key_legal_accepted";
	public static final String KEY_ACTIVITY_ID = "activity_id";
	public static final String KEY_USER_NICKNAME = "param_nickname";
	public static final String KEY_ACTIVITY ="actividad";
	public static final String KEY_ACTIVITY_ROUTE ="route_activity";
	public static final String KEY_USER_CREATED = "user_created";
	public static final String KEY_ISFEED = "isFeed"; 
	public static final String KEY_LIKE = "like";
	public static final String KEY_ACCEPT = "accept"; 
	public static final String KEY_FLAGS = "flags"; 
	public static final String KEY_EDIT="edit";
	
	public static final String KEY_USER_TW_ID = "user_tw_id";
	public static final String KEY_USER_FB_ID = "user_fb_id";

	/**
	 * A plain key string; only its text matters to code that reads it.
	 */
	public static final String KILL_ALL = "kill_all_humans";

	/**
	 * Broadcast action names are short and unqualified, so a receiver matches on this exact text.
	 */
	public static final String BROADCAST_REFRESH = "refresh";
	public static final String BROADCAST_CHANGE_TR_STATUS = "trained_route_status_broadcast";
	public static final String BROADCAST_UPDATE_HITOS = "update_hitos";

	/**
	 * SHARE_PREFERENCES and USER_PREFERENCES are two different preference file names.
	 */
	public static final String SHARE_PREFERENCES = "MisPreferencias";
	public static final String USER_PREFERENCES = "user_prefs";
	/**
	 * Prefixes are kept exactly as spelled, since names built from them must match on every run.
	 */
	public static final String FILE_ACTIVITY = "activivty_";
	public static final String FILE_ROUTE = "route_";
	
	public static final String BROADCAST_FULLSCREEN = "fullscreen_switch";

	// GPS based properties
	public static final long GPS_UPDATE_TIME = 0;// 0 segundos
	
	/**
	 * Declared as float although it holds milliseconds, so comparing it with a long timestamp
	 * promotes that timestamp to float.
	 */
	public static final float GPS_MAX_LOCATION_TIME = 10000.0f;// .. milisegundos = 10 segundos
	public static final float GPS_UPDATE_DISTANCE = 1; // 1 m
	public static final int MIN_DISTANCE = 10; // 10 m

	public static final double MAX_SPEED = 99;

	/**
	 * PREF_FACEBOOK_USERNAME stores under the generic key "username" in whichever preference file
	 * it is used with.
	 */
	public static final String PREF_FACEBOOK_TOKEN = "facebook";
	public static final String PREF_FACEBOOK_TOKEN_EXPIRATION = "facebook_token_exp";
	public static final String PREF_FACEBOOK_USERNAME = "username";

	// bluetooth
	// keys
	public static final String PREF_RUNNING_COUNT = "running_count";
	public static final String PREF_RUNNING_GPS = "gps_accuracy";

	public static final String PREF_WHEEL_SIZE = "wheel_size";
	

	public static final String PREF_BLUETOOTH_SPEED = "bluetooth_speed";
	public static final String PREF_BLUETOOTH_CADENCE = "bluetooth_cadence";
	public static final String PREF_BLUETOOTH_HEARTRATE = "bluetooth_heartrate";

	/**
	 * These two values equal Android's BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTED, so
	 * they can be compared with states reported by the platform.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 2;

	// services
	// Heart Rate
	public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(HEART_RATE_MEASUREMENT);

	public static String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
	public final static UUID UUID_HEART_RATE_SERVICE = UUID.fromString(HEART_RATE_SERVICE);

	// Cadence - Speed
	public static String CADENCE_SPEED_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
	public final static UUID UUID_CADENCE_SPEED_SERVICE = UUID.fromString(CADENCE_SPEED_SERVICE);

	public static String CADENCE_SPEED_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";
	public final static UUID UUID_CADENCE_SPEED_MEASUREMENT = UUID.fromString(CADENCE_SPEED_MEASUREMENT);

	// default running count
	public static final int RUNNING_COUNT_DEF = 10;

	/**
	 * A count limit; nothing in this class enforces it.
	 */
	public static final int MAX_HITOS = 10;


	/**
	 * A literal message fragment; any match against it depends on exact wording and letter case.
	 */
	public static final String ALREADY_EXISTS = "has already been taken";
}
