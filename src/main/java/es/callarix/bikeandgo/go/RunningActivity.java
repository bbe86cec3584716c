/*
 * Runs the screen shown while a bike route is recorded. It binds to GPSRoutesService and turns its
 * location, signal and time callbacks into the on-screen speed, distance, clock and
 * start/pause/count/stop controls. When RouteSingleton supplies a fixed route, it also checks the
 * rider against that route's checkpoints and, in competition mode, against the opponent's times.
 * Every button change and reading is mirrored to a watch through the Wearable Data API and, as
 * JSON, through BikeandgoSamsungService. Commands from either channel reach ReceivedWatchEvent,
 * which replays them as button clicks.
 */
package es.callarix.bikeandgo.go;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.viewpagerindicator.PageIndicator;

import es.callarix.bikeandgo.BikeandgoSamsungService;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.BiStateDialogFragment;
import es.callarix.bikeandgo.common.Constants;
import es.callarix.bikeandgo.common.FragmentGMaps;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.emergency.EmergencyActivity;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGCheckPoints;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.routes.FacebookCompartir;
import es.callarix.bikeandgo.routes.RoutesPagesHitosFragment;
import es.callarix.bikeandgo.service.GPSRoutesService;
import es.callarix.bikeandgo.share.ShareUtils;
import es.callarix.bikeandgo.utils.BGTimer;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.AdvancedViewPager;
import es.callarix.bikeandgo.widgets.CustomDigitalClock;
import es.callarix.bikeandgo.widgets.DigitalTextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for four sources at once: GPSRoutesService (locations, GPS status and signal,
 * elapsed time), BGTimer (the pre-start countdown in cuentaAtras), view clicks (only the Facebook
 * button is routed to onClick) and the Wearable Data API (onDataChanged).
 */
public class RunningActivity extends ContextualFragmentActivity implements GPSRoutesService.MyGPSListener,
        BGTimer.BGTimerListener, View.OnClickListener, DataApi.DataListener {

	/**
	 * Set to the newest instance in onCreate and not cleared anywhere in this class, so after
	 * onDestroy it still points at the finished activity.
	 */
	public static RunningActivity instance = null;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the literal
	 * codes 1234 (Facebook share) and 10 (Bluetooth sync) are also used there but are not named
	 * here.
	 */
	public static final int TAKE_PICTURE = 0;
	public static final int SAVE_HITO = 1;
	public static final int UPLOAD_ROUTE = 2;
	public static final int EMERGENCY = 3;
	
	/**
	 * Bluetooth sensor state is static, so every instance shares it. The once-a-second loop
	 * started in onResume reads mHeartRateValue and mCadenceValue and shows "---" while a value is
	 * zero or below. onTimeChanges uses mSpeedValue in place of GPS speed when mSpeedConnected is
	 * set.
	 */
	public static BluetoothAdapter mBluetoothAdapter;
	public static BluetoothDevice mBluetoothDevice;
	public static BluetoothGatt mBluetoothGattHeartRate;
	public static BluetoothGatt mBluetoothGattCadence;
	public static BluetoothGatt mBluetoothGattSpeed;
	public static BluetoothDevice mBluetoothDeviceHeartRate;
	public static BluetoothDevice mBluetoothDeviceCadence;
	public static BluetoothDevice mBluetoothDeviceSpeed;
	public static String mDeviceAddressHeartRate;
	public static String mDeviceAddressCadence;
	public static String mDeviceAddressSpeed;
	public static boolean mHeartRateConnected = false;
	public static boolean mCadenceConnected = false;
	public static boolean mSpeedConnected = false;
	public static int mHeartRateValue = 0;
	public static int mCadenceValue = 0;
	public static int mSpeedValue = 0;

	public static BluetoothAdapter.LeScanCallback mLeScanCallback;
	public static BluetoothGattCallback mGattCallback;
	public static long lastCumulativeWheelRevolutions = -1;
	public static int lastWheelEventTime = -1;
	public static int lastCumulativeCrankRevolutions = -1;
	public static int lastCrankEventTime = -1;
	/**
	 * Filled in onCreate from the "wheel_size" preference, or 2000 when that preference is absent.
	 */
	public static int wheelSize = 0;

	// Formateador números
	private static final NumberFormat NUMFORMAT = NumberFormat.getInstance();
	/**
	 * NUMFORMAT prints at most one decimal and no grouping, so 1234.56 becomes "1234.6" (with the
	 * locale's decimal separator). NUMFORMAT_TIME pads to at least two integer digits, so 5
	 * becomes "05".
	 */
	private static final NumberFormat NUMFORMAT_TIME;
	
	static {
		NUMFORMAT.setMinimumIntegerDigits(1);
		NUMFORMAT.setMaximumFractionDigits(1);
		NUMFORMAT.setGroupingUsed(false);
		NUMFORMAT_TIME = NumberFormat.getInstance();
		NUMFORMAT_TIME.setMinimumIntegerDigits(2);
	}

	//Componentes UI_Competiciones
	protected CallbackManager mCallbackManager;
	/**
	 * Competition banners: the time-versus-opponent panel is filled by validaRuta and
	 * validaRutaCompetidor, and the alert panel stays hidden until validaRuta has a message to
	 * show.
	 */
	protected TextView MsgCompeticionesTiempo;
	protected TextView MsgAlertasCompeticion;
	protected TextView MsgTextoCompeticionesTiempo;
	protected RelativeLayout FondoCompeticionesTiempo;
	protected RelativeLayout FondoAlertasCompeticion;
	protected ImageView ImgCompeticionesTiempo;

	protected Button buttonStop, buttonCount;
	protected TextView buttonStart, buttonPause, startDistance;
	protected TextView textViewCorazon, textViewCadencia;
	/**
	 * Null until the ServiceConnection sc connects, and null again after it disconnects, so every
	 * use outside the service callbacks must check it first.
	 */
	protected GPSRoutesService mBoundService;
	protected CustomDigitalClock tiempo;
	protected FragmentStatePagerAdapter paginas;
	protected AdvancedViewPager pager;
	protected PageIndicator mIndicator;
	/**
	 * The route being recorded. Its gpx is replaced by the service's on every onGPSChanges(BGGpx),
	 * and it is published to RouteSingleton as the current route.
	 */
	protected BGRoute route;
	/**
	 * Becomes true only in onGPSSignal, after start was requested and a good signal arrived.
	 * Pause, StopRuta and restore set it back.
	 */
	protected boolean running;
	protected boolean gpsEnabled;
	/**
	 * Holds the service's timer from onTimeChanges, or the one rebuilt by restoreInstanceState.
	 * onServiceConnected hands it back to a freshly bound service and then clears it.
	 */
	protected BGTimer backupTimer;
	/**
	 * Set when the user asks to start. The next good GPS signal consumes it and actually starts
	 * timing, so a route never starts without a fix.
	 */
	protected boolean startRequested = false;
	/**
	 * True only after an explicit pause. Returning from the camera, a milestone, a cancelled
	 * finish screen or an emergency resumes the route automatically only while this is false.
	 */
	protected boolean userPaused = false;
	/**
	 * When true, onDestroy also clears the fixed route in RouteSingleton. A fixed route or a
	 * refused GPS prompt sets it false, so the route loaded by the previous screen is kept.
	 */
	protected boolean mustDestroyCurrentRoute = true;
	protected GoogleApiClient mGoogleApiClient;
	/**
	 * Pre-start countdown. Its ticks arrive in onTimerTick because onCreate registers this
	 * activity as its listener.
	 */
	protected BGTimer cuentaAtras = new BGTimer();
	protected BGRoute fixedRoute = null;
	private static final String DEF_TIME = "00:00:00";
	/**
	 * Activity record whose start date is stamped in onGPSSignal; StopRuta passes it to
	 * FinishRouteActivity.
	 */
	protected BGRouteActivity activity = new BGRouteActivity();

    // Estados de visualización de la ruta fija
	public static final int TR_STATUS_NORMAL = -1;
	/**
	 * Display modes for the fixed route. switchFixedRouteStatus cycles through TRAZADO, SALIDA and
	 * USUARIO (indices 0 to 2, TR_STATUS_LENGTH of them). NORMAL (-1) is broadcast only from
	 * onGPSSignal once the route is running.
	 */
	public static final int TR_STATUS_TRAZADO = 0;
	public static final int TR_STATUS_SALIDA = 1;
	public static final int TR_STATUS_USUARIO = 2;
	private static final int TR_STATUS_LENGTH = 3;

	// Variables para los hilos de actualiacion.
	private boolean tmrTick;
	/**
	 * Set by restoreInstanceState so that onServiceConnected re-feeds the timer and locations to
	 * the service instead of treating the bind as a fresh start.
	 */
	protected boolean restored = false;
	/**
	 * Keeps buildAlertMessageNoGps from stacking a second dialog; the dialog's listener clears it.
	 */
	protected boolean isShowingNoGPSDialog = false;

	// Datos de compartir la ruta en si-->
	private double mFacebookCompartir_latitudActual;
	/**
	 * Filled by PrepararPublicacionFacebook before it opens FacebookCompartir, and read when that
	 * screen returns under request code 1234.
	 */
	private double mFacebookCompartir_longitudActual;
	private long mFacebookCompartir_idRuta;
	private long mFacebookCompartir_idUsuario;
	private String mFacebookCompartir_nombreRuta;
	private String mFacebookCompartir_provinciaOrigen;
	private String mFacebookCompartir_message;

	// Datos de competicion:
	protected BGCheckPoints[] checkPoints = null;
	/**
	 * Index of the furthest checkpoint the rider has been matched to. validaRuta only moves it
	 * forward and searches three points either side of it.
	 */
	protected int CheckPointActual = 0;
	/**
	 * How many checkpoints may be missed while the ride still validates. It is computed as
	 * ceil((count - 1) * PorcentajePuntosQueSePuedenSaltar) once the checkpoints load, and stays 0
	 * if loading fails.
	 */
	protected int CheckPointMaximosSaltar;
	protected int CheckPointCompetidor = 0;
	protected double PorcentajePuntosQueSePuedenSaltar = 0.05;
	/**
	 * Recounted by every validaRuta call as the checkpoints not yet validated. StopRuta compares
	 * it with CheckPointMaximosSaltar.
	 */
	protected int NumeroCheckPointsPendientes = 0;
	/**
	 * Whole seconds of route time, updated in onTimeChanges. It timestamps checkpoints and gives
	 * the final gap to the opponent.
	 */
	protected long segundosTranscurridos = 0;
	/**
	 * Opponent's total time read once from RouteSingleton in onCreate. StopRuta subtracts it from
	 * segundosTranscurridos.
	 */
	protected long tiempoCompetidor;
	protected long diferenciaTiempoConCompetidor =0;
	/**
	 * Competition flags read from RouteSingleton in onCreate, which then resets them so they apply
	 * only to this run.
	 */
	protected Boolean esCompeticion = false;
	protected Boolean esPrimeraCompeticion = false;
	/**
	 * Any pause, or a completed StopRuta, sets this, and StopRuta then marks the route as not
	 * validated.
	 */
	protected Boolean laRutaHaSidoPausada = false;

	/**
	 * Starts at TRAZADO and selects the label and icon updateStartDistance shows under the fixed
	 * route.
	 */
	private int currentStatus = TR_STATUS_TRAZADO;

	/**
	 * Assigned when the pager builds page 2, so it stays null until that page exists. The sensor
	 * loop in onResume checks for that.
	 */
	protected VelocimetroFragment velocimetroFragment = null;

	/**
	 * Next whole kilometre at which the watch gets a "kilometer" message. It starts at 1.0 and
	 * grows by 1.0 each time it is passed.
	 */
	protected double nextVibrate = 1.0;

	private DigitalTextView velocidad, distanciaText;
	private ImageButton buttonPhoto;
	/**
	 * Countdown length in seconds, read from the "running_count" preference with 10 as the
	 * default. It is re-read on every onResume.
	 */
	private int countValue;
	/**
	 * Set while the camera is open, so takePhoto refuses a second capture; cleared when the
	 * TAKE_PICTURE result arrives.
	 */
	private boolean takingPhoto;

	//Fragment de mapas:
	protected FragmentGMaps mFragmentGMaps;

	/**
	 * Lifecycle flags reported to the watch as a status. Every sender checks them in the order
	 * finished, started, count, so a finished route reports "finished" even though routeHasStarted
	 * is still true.
	 */
	public boolean routeHasStarted = false;
	public boolean countdownHasStarted = false;
	public boolean routeHasFinished = false;
	/**
	 * Summary values sent to the watch by sendRouteFinishInfo; they start empty.
	 */
	public String finishCalorias = "";
	public String finishSpeed = "";
	public String finishTime = "";
	public String finishDistance = "";

	/**
	 * Tracks the Wearable client's connection: true in onConnected, false on suspension or
	 * failure.
	 */
	protected boolean wearableConnected = false;
	/**
	 * Whether start or the countdown may be used now. When it is false, the start button shows
	 * motivoNoIniciar instead of starting.
	 */
	protected boolean puedeIniciar = false;

	// Oculta o muestra la cabecera y los indicadores en modo pantalla completa
	BroadcastReceiver fullScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to false, so a broadcast without it brings the normal layout
			// back. This receiver is registered only between onResume and onPause.
			boolean fullscreenState = intent.getBooleanExtra("fullscreen_switch", false);
			View indicatorView = findViewById(R.id.pager_indicator);
			View headerView = findViewById(R.id.running_header_layout);
			View gpsPhotoView = findViewById(R.id.layout_gps_raphoto);
			// Swiping is turned off in full screen so that gestures reach the current page instead
			// of changing pages.
			pager.setSwipe(!fullscreenState);
			if (fullscreenState) {
				indicatorView.setVisibility(View.GONE);
				headerView.setVisibility(View.GONE);
				gpsPhotoView.setVisibility(View.GONE);
			} else {
				indicatorView.setVisibility(View.VISIBLE);
				headerView.setVisibility(View.VISIBLE);
				gpsPhotoView.setVisibility(View.VISIBLE);
			}
		}
	};

	// #################################################################################################
	// LIFECYCLE
	// #################################################################################################

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up first, then flags are consumed from RouteSingleton, the service is
		// bound, and finally the Bluetooth sync screen may be opened. restoreInstanceState must
		// run after the views are found, because it writes into them.
		super.onCreate(savedInstanceState);
		// Published statically before the callbacks are set up, so other code can reach this
		// screen as soon as it exists.
		instance = this;
		// Messages from BikeandgoSamsungService arrive as JSON {"path": ..., "object": {...}}, the
		// same shape sendToSamsung writes. They are unpacked into a Bundle so they follow the same
		// ReceivedWatchEvent path as Wear data items.
		if (BikeandgoSamsungService.instance != null) {
			BikeandgoSamsungService.instance.onReceiveCallback = new BikeandgoSamsungService.ReceiveCallback() {
				@Override
				public void onEvent(String data) {
					try {
						JSONObject jObj = new JSONObject(data);
						final String path = jObj.getString("path");
						final JSONObject obj = jObj.getJSONObject("object");
						final Bundle arguments = new Bundle();
						Iterator<String> iter = obj.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							// Only String, Integer, Long, Float and Double values are copied.
							// Booleans, nested objects and arrays are dropped, and a key that
							// throws is skipped without stopping the loop.
							try {
								Object value = obj.get(key);
								if (value instanceof String) {
									arguments.putString(key, (String) value);
								}
								if (value instanceof Integer) {
									arguments.putInt(key, (Integer) value);
								}
								if (value instanceof Long) {
									arguments.putLong(key, (Long) value);
								}
								if (value instanceof Float) {
									arguments.putFloat(key, (Float) value);
								}
								if (value instanceof Double) {
									arguments.putDouble(key, (Double) value);
								}
							} catch (Exception e) {
							}
						}
						// The callback is not guaranteed to run on the UI thread, and
						// ReceivedWatchEvent touches views and clicks buttons, so the work is
						// posted to the main looper.
						Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

						Runnable myRunnable = new Runnable() {
							@Override
							public void run() {
								ReceivedWatchEvent(path, arguments);
							}
						};

						mainHandler.post(myRunnable);
					} catch (JSONException e) {
					}
				}
			};
		}
		// Every new screen starts in the "loaded" state the watch sees until the countdown or
		// start changes it.
		routeHasStarted = false;
		countdownHasStarted = false;
		routeHasFinished = false;
		// Registered before any countdown can start, so the first tick already reaches
		// onTimerTick.
		cuentaAtras.setListener(this);
		setContentView(R.layout.running_layout);

		wearableConnected = false;

		// addApiIfAvailable lets the client build even where the Wearable API is missing; in that
		// case onConnectionFailed just leaves wearableConnected false.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				// Request access only to the Wearable API
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

					@Override
					public void onConnected(Bundle bundle) {

						// On connection, the watch first receives the route id and name (0 and
						// "Nueva ruta" for a free route) with the current status. The button
						// layout is then pushed as idle: start and count shown, stop and pause
						// hidden.
						wearableConnected = true;

						PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route");
						putDataMapReq.getDataMap().putString("action", "loaded");
						Long routeId = 0l;
						String routeName = "Nueva ruta";
						if (fixedRoute != null) {
							routeId = fixedRoute.getId();
							routeName = fixedRoute.getNombre();
						}
						putDataMapReq.getDataMap().putLong("route_id", routeId);
						putDataMapReq.getDataMap().putString("route_name", routeName);
						if (routeHasFinished) {
							putDataMapReq.getDataMap().putString("status", "finished");
						} else if (routeHasStarted) {
							putDataMapReq.getDataMap().putString("status", "started");
						} else if (countdownHasStarted) {
							putDataMapReq.getDataMap().putString("status", "count");
						} else {
							putDataMapReq.getDataMap().putString("status", "loaded");
						}
						putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
						PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
						Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
						sendToSamsung(putDataMapReq);
						// The listener is added only once connected, because the Data API needs a
						// connected client to register it.
						Wearable.DataApi.addListener(mGoogleApiClient, RunningActivity.this);
						disableButtonStop();
						enableButtonStart();
						disableButtonPause();
						enableButtonCount();
					}

					@Override
					public void onConnectionSuspended(int i) {
						// A suspended connection re-registers the listener before the flag is
						// cleared.
						Wearable.DataApi.addListener(mGoogleApiClient, RunningActivity.this);

						wearableConnected = false;

					}
				}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult connectionResult) {

						wearableConnected = false;

					}
				}).addApiIfAvailable(Wearable.API).build();

		// Connects asynchronously; nothing is sent to the watch through onConnected until it
		// succeeds.
		mGoogleApiClient.connect();

		// Receives Facebook login results; onActivityResult forwards every result to it.
		mCallbackManager = CallbackManager.Factory.create();

		// On first use, shows a legal disclaimer that must be accepted; cancelling it closes this
		// screen.
		showDisclaimer();

		ImageButton arButton = (ImageButton) findViewById(R.id.route_layout_button_ra);
		buttonStart = (TextView) findViewById(R.id.route_layout_button_start);
		startDistance = (TextView) findViewById(R.id.route_layout_text_startdistance);
		buttonCount = (Button) findViewById(R.id.route_layout_button_reduce_time);
		textViewCorazon = (TextView) findViewById(R.id.textViewCorazon);
		textViewCadencia = (TextView) findViewById(R.id.textViewCadencia);
		MsgCompeticionesTiempo = (TextView) findViewById(R.id.MsgCompeticionesTiempo);
		MsgAlertasCompeticion = (TextView) findViewById(R.id.MsgAlertasCompeticion);
		MsgTextoCompeticionesTiempo = (TextView) findViewById(R.id.MsgTextoCompeticionesTiempo);

		// Both competition banners start hidden; validaRuta shows them only when it has text for
		// them.
		MsgAlertasCompeticion.setVisibility(View.GONE);
		FondoCompeticionesTiempo = (RelativeLayout) findViewById(R.id.FondoCompeticionesTiempo);
		FondoAlertasCompeticion = (RelativeLayout) findViewById(R.id.FondoAlertasCompeticion);
		FondoAlertasCompeticion.setVisibility(View.GONE);
		ImgCompeticionesTiempo = (ImageView) findViewById(R.id.ImgCompeticionesTiempo);

		route = new BGRoute();
		// Each flag is read and then reset in the singleton, so reopening this screen without
		// going through the previous one gives a normal, non-competition run.
		esCompeticion = RouteSingleton.getInstance().getesCompeticion();
		RouteSingleton.getInstance().setEsCompeticion(false);
		esPrimeraCompeticion = RouteSingleton.getInstance().getesPrimeraCompeticion();
		RouteSingleton.getInstance().setEsPrimeraCompeticion(false);
		tiempoCompetidor = RouteSingleton.getInstance().getTiempoCompeticion();
		RouteSingleton.getInstance().setTiempoCompeticion(0L);

		// A fixed route turns on the AR view, the start-distance toggle, checkpoint loading and
		// Facebook sharing. Without one, the photo button is wired instead.
		fixedRoute = RouteSingleton.getInstance().getFixedRoute();
		if (fixedRoute != null) {
			// Si tenemos que ejecutar una ruta no queremos borrar
			// nunca la ruta fija
			mustDestroyCurrentRoute = false;
			arButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(RunningActivity.this, ARActivity.class);
					startActivity(i);
				}
			});
			startDistance.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchFixedRouteStatus();
				}
			});
			// The recording takes the fixed route's id, which is also the key used to load its
			// checkpoints.
			route.setId(fixedRoute.getId());
			checkPoints = null;
			CheckPointMaximosSaltar = 0;
			try {
				// Checkpoints load on a background thread behind a non-cancellable spinner; the
				// spinner is dismissed on both success and failure.
				final ProgressDialog spinner = new ProgressDialog(this);
				spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				spinner.setMessage("Cargando datos de la ruta...");
				spinner.setCancelable(false);
				spinner.show();
				AsyncTask task = new AsyncTask() {
					private Exception exception;

					protected Object doInBackground(Object... args) {
						try {
							checkPoints = DataModel.get(getApplicationContext()).getChecksPoint(
									route.getId(), null);
							// With 41 checkpoints, ceil(40 * 0.05) = 2 may be skipped; with 42,
							// ceil(41 * 0.05) = ceil(2.05) = 3.
							CheckPointMaximosSaltar = (int) Math.ceil((checkPoints.length - 1)
									* PorcentajePuntosQueSePuedenSaltar);
						} catch (Exception e) {
							// On failure checkPoints may stay null. validaRuta then throws inside
							// its try, sets NumeroCheckPointsPendientes to 5000, and StopRuta can
							// never validate the route.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											getApplicationContext(),
											"No se ha podido cargar la ruta para la competición. No se podrá validar la ruta.",
											Toast.LENGTH_SHORT).show();

								}
							});

						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									spinner.dismiss();
								} catch (Exception e) {

								}
							}
						});
						return null;
					}
				};
				task.execute();
			} catch (Exception e) {
				checkPoints = null;
				CheckPointMaximosSaltar = 0;
			}
		} else {
			// A free route has no AR view; photo milestones are offered instead.
			arButton.setVisibility(View.GONE);
			buttonPhoto = (ImageButton) findViewById(R.id.route_layout_button_photo);
			buttonPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_play_foto));
					takePhoto();
				}
			});
		}

		// Start stays locked until a location arrives; updateStartDistance unlocks it based on GPS
		// accuracy or distance to the route start.
		puedeIniciar = false;
		motivoNoIniciar = "Buscando señal GPS";
		sendMotivo();
		blockButtonCount();

		// Published so other screens and fragments can read the route being recorded.
		RouteSingleton.getInstance().setCurrentRoute(route);

		pager = (AdvancedViewPager) findViewById(R.id.tab3_pager);
		mIndicator = (PageIndicator) findViewById(R.id.pager_indicator);
		velocidad = (DigitalTextView) findViewById(R.id.route_layout_text_speed);
		distanciaText = (DigitalTextView) findViewById(R.id.route_layout_text_distance);
		tiempo = (CustomDigitalClock) findViewById(R.id.tiempo);
		
		//facebook
		View subirFB = findViewById(R.id.route_layout_button_facebook);
		// Facebook sharing needs fixedRoute, since PrepararPublicacionFacebook reads its id and
		// name, so the button is hidden for free routes.
		subirFB.setOnClickListener(this);
		if(fixedRoute == null)
			subirFB.setVisibility(View.GONE);

		buttonStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A locked start just shows the reason. Otherwise the service is resumed, but
				// timing only begins when onGPSSignal sees a good fix with startRequested set.
				if (!puedeIniciar) {
					Toast.makeText(getApplicationContext(), motivoNoIniciar, Toast.LENGTH_SHORT)
							.show();
				} else {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_play));
					if (!running && gpsEnabled && mBoundService != null) {
						Log.d("telefonica", "buttonStart");
						// In competition the map is given the opponent's track from RouteSingleton
						// to draw alongside the rider; a missing map fragment or any error is
						// ignored.
						if (esCompeticion || esPrimeraCompeticion) {
							FragmentGMaps fragmentGMaps = mFragmentGMaps;
							if (fragmentGMaps != null) {
								try {
									fragmentGMaps.setGpxSombra(RouteSingleton.getInstance()
											.getGpxSombra());
								} catch (Exception e) {

								}
							}
						}
						startRequested = true;
						userPaused = false;
						routeHasStarted = true;
						sendRouteInfo();
						mBoundService.resume();
						blockButtonCount();
					}
				}
			}
		});

		buttonPause = (TextView) findViewById(R.id.route_layout_button_pause);
		// Competition routes cannot be paused from the UI or the watch, because ReceivedWatchEvent
		// only clicks an enabled button.
		if (esCompeticion) {
			buttonPause.setEnabled(false);
		}
		buttonPause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pausing sets laRutaHaSidoPausada permanently, so any paused route fails
				// checkpoint validation in StopRuta.
				if (running) {
					if (mBoundService != null) {
						pauseRoute();
					} else {
						Log.d("telefonica", "esnulo");
					}
					Log.d("telefonica", "PAUSA");
					running = false;
					userPaused = true;
					enableButtonStart();
					disableButtonPause();
					
					laRutaHaSidoPausada = true;
				}
			}
		});

		buttonStop = (Button) findViewById(R.id.route_layout_button_stop);
		buttonStop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				StopRuta();
			}
		});

		// Preference "running_count", default 10 seconds; shown on the button as "<n> seg".
		countValue = getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).getInt(
				"running_count", Constants.RUNNING_COUNT_DEF);
		buttonCount.setText(countValue + " seg");
		buttonCount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_play));
				// Counts down only with GPS on and the service bound. The timer is stopped before
				// starting so a repeated press restarts from zero, and start stays locked until
				// onTimerTick reaches zero.
				if (!running && gpsEnabled && mBoundService != null) {
					sendStartCount(countValue);
					countdownHasStarted = true;
					cuentaAtras.stop();
					cuentaAtras.start();
					puedeIniciar = false;
					motivoNoIniciar = "Comenzando ruta...";
					sendMotivo();
				}
			}
		});

		// Pauses before opening the emergency screen. The EMERGENCY result resumes only if the
		// route was running and not paused by the user.
		View buttonSOS = findViewById(R.id.route_layout_button_sos);
		buttonSOS.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_sos));
				pauseRoute();
				Intent i = new Intent(RunningActivity.this, EmergencyActivity.class);
				RunningActivity.this.startActivityForResult(i, EMERGENCY);
			}
		});

		// Runs after all views are found and before the service is bound, so onServiceConnected
		// sees the restored flag.
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}

		// BIND_AUTO_CREATE starts the service if needed; everything depending on mBoundService
		// waits for sc.onServiceConnected.
		Intent intent = new Intent(this, GPSRoutesService.class);
		bindService(intent, sc, Context.BIND_AUTO_CREATE);

		SharedPreferences sharedPreferences = getSharedPreferences("MisPreferencias",
				Context.MODE_PRIVATE);

		mDeviceAddressHeartRate = sharedPreferences.getString("bluetooth_heartrate", null);
		mDeviceAddressCadence = sharedPreferences.getString("bluetooth_cadence", null);
		mDeviceAddressSpeed = sharedPreferences.getString("bluetooth_speed", null);
		// The stored wheel size must be a decimal integer string for parseInt; when absent, 2000
		// is used.
		if (sharedPreferences.getString("wheel_size", null) == null) {
			wheelSize = 2000;
		} else {
			wheelSize = Integer.parseInt(sharedPreferences.getString("wheel_size", null));
		}
		// Any saved sensor address opens the sync screen with request code 10. No case in
		// onActivityResult handles 10, so its result only passes through super and the Facebook
		// callback manager.
		if ((mDeviceAddressHeartRate != null && mDeviceAddressHeartRate != "")
				|| (mDeviceAddressCadence != null && mDeviceAddressCadence != "")
				|| (mDeviceAddressSpeed != null && mDeviceAddressSpeed != "")) {
			Intent i = new Intent(RunningActivity.this, SynchronizeBluetoothActivity.class);
			RunningActivity.this.startActivityForResult(i, 10);
		}
    }

	/**
	 * Under 10 of distance (the toast says metres) nothing is saved and the route keeps running.
	 * Otherwise the route is paused, stamped with time and competition data, marked validated or
	 * not, and handed to FinishRouteActivity.
	 */
	private void StopRuta() {
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop));
		if (route.getGpx().getTotalDistancia() < 10) {
			Toast.makeText(RunningActivity.this, getString(R.string.route_too_short),
					Toast.LENGTH_LONG).show();
			sendToast("Para guardar una ruta debes recorrer al menos 10 metros");
		} else {
			if (esCompeticion) {
				FragmentGMaps fragmentGMaps = mFragmentGMaps;

				// Positive means slower than the opponent: 3600 s ridden against 3500 s gives 100.
				diferenciaTiempoConCompetidor = segundosTranscurridos - tiempoCompetidor;

				try {
					fragmentGMaps.setGpxSombra(null);
				} catch (Exception e) {

				}
			}
			pauseRoute();
			// The service timer reports milliseconds, so dividing by 1000 stores whole seconds.
			route.setTiempo_estimado(mBoundService.getTimer().getTime() / 1000);

			route.setEsCompeticion(esCompeticion);

			// Competition and first-competition routes are flagged so the finish flow can prevent
			// going back.
			route.setNoPuedeIrParaAtras(esCompeticion || esPrimeraCompeticion);

			route.setDiferenciaTiempoConCompetidor(diferenciaTiempoConCompetidor);

			// A paused route never validates. A free route always does, and a fixed route outside
			// competition never does. In competition it validates only if pending checkpoints do
			// not exceed the allowed skips: 2 allowed and 2 pending passes, 3 pending fails.
			if (laRutaHaSidoPausada) {
				// La ruta se ha parado sin terminar La verificación se cancela.
				route.setValidado_competicion(false);
			} else {

				if (fixedRoute == null) {
					route.setValidado_competicion(true);
				} else {
					if (!esCompeticion && !esPrimeraCompeticion) {
						route.setValidado_competicion(false);
					} else {
						if (CheckPointMaximosSaltar >= NumeroCheckPointsPendientes) {
							route.setValidado_competicion(true);
						} else {
							route.setValidado_competicion(false);
						}
					}
				}
			}
			// Set after stopping, so if the finish screen is cancelled and the ride continues, a
			// later stop cannot validate.
			laRutaHaSidoPausada = true;

			Intent i = new Intent(RunningActivity.this, FinishRouteActivity.class);
			// Tells the finish screen whether this was a new free route or a run of an existing
			// one.
			if (fixedRoute == null) {
				i.putExtra("new_route", true);
			} else {
				i.putExtra("new_route", false);
			}
			i.putExtra("actividad", activity);
			RunningActivity.this.startActivityForResult(i, UPLOAD_ROUTE);

			// Marks the route finished before the result returns; onResume clears the flag again
			// if the user comes back to this screen.
			routeHasFinished = true;
			running = false;
			enableButtonStart();
			disableButtonPause();
		}
	}

	/**
	 * The accepted state is stored under "key_route_legal_accepted" in "user_prefs", so the dialog
	 * appears only until accepted once.
	 */
	private void showDisclaimer() {
		final SharedPreferences sharedPreferences = getSharedPreferences("user_prefs",
				Activity.MODE_PRIVATE);
		boolean accepted = sharedPreferences.getBoolean("key_route_legal_accepted", false);
		if (!accepted) {
			BiStateDialogFragment.BiStateDialogInterface listener = new BiStateDialogFragment.BiStateDialogInterface() {
				@Override
				public void onDialgoCancel() {
					finish();
				}

				@Override
				public void onDialgoButtonClick(int buttonTag) {
					switch (buttonTag) {
					case DialogInterface.BUTTON_POSITIVE:
						// Set legal accepted state
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putBoolean("key_route_legal_accepted", true);
						editor.commit();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						finish();
						break;
					}
				}
			};
			BiStateDialogFragment newFragment = BiStateDialogFragment.newInstance(
					getString(R.string.warningDialogTitle), getString(R.string.disclaimer_text),
					getString(R.string.text_accept), getString(R.string.text_cancel));
			newFragment.setDialogListener(listener);
			newFragment.show(getSupportFragmentManager(), "disclaimer_tag");
		}
	}

	/**
	 * Without a running route, a fixed route's start (its first location) decides whether start is
	 * allowed and what the start label says. Otherwise the label shows GPS accuracy and that
	 * decides the lock. Called from every location callback, from service connection and from
	 * switchFixedRouteStatus.
	 */
	protected void updateStartDistance(BGLocation currentPosition, final boolean isValid) {
		if (!running && fixedRoute != null && fixedRoute.getGpx().getLocations() != null
				&& fixedRoute.getGpx().getLocations().size() > 0) {
			String unit = " m";

			BGLocation startPosition = fixedRoute.getGpx().getLocations().get(0);
			// Fallback when there is no position; being over 1000, it is shown in km and blocks
			// starting.
			float startDist = 1337.0f;
			if (currentPosition != null) {
				startDist = currentPosition.distanceTo(startPosition);
			}
			// Within 200 m of the start the route can begin. Farther away, 1500 m is shown as "1.5
			// km" and 350 m as "350 m".
			if (startDist > 200) {
				if (startDist > 1000) {
					startDist = startDist / 1000;
					unit = " km";
				} else {
					unit = " m";
				}

				Boolean canStartRoute = false;

				// Outside competition, being within 200 m of any checkpoint also allows starting
				// mid-route. Competition always requires the real start point.
				if (currentPosition != null && fixedRoute != null && !esCompeticion
						&& checkPoints != null && checkPoints.length > 0) {

					int i = 0;

					while (i < checkPoints.length && !canStartRoute) {

						BGCheckPoints chkPt = checkPoints[i];
						if (chkPt != null) {
							BGLocation loc = new BGLocation(chkPt.getLatitud(), chkPt.getLongitud());

							if (currentPosition.distanceTo(loc) < 200) {
								canStartRoute = true;

							}
						}

						i++;
					}

				}
				if (canStartRoute) {
					puedeIniciar = true;
					motivoNoIniciar = "";
					sendMotivo();
					restoreButtonCount();

				} else {

					puedeIniciar = false;
					motivoNoIniciar = "Acércate al punto de salida para comenzar la ruta";
					sendMotivo();
					blockButtonCount();
				}

			} else {
				puedeIniciar = true;
				motivoNoIniciar = "";
				sendMotivo();
				restoreButtonCount();
			}
			String gpsState;
			int drawable;
			// The label depends only on currentStatus. The distance to the start is shown only in
			// the SALIDA mode.
			switch (currentStatus) {
			case TR_STATUS_TRAZADO:
				gpsState = getString(R.string.text_startdistance_trazado);
				drawable = R.drawable.icono_ruta_azul;

				break;
			case TR_STATUS_SALIDA:
				gpsState = getString(R.string.text_startdistance_salida) + NUMFORMAT.format(startDist) + unit;
				drawable = R.drawable.pin;

				break;
			case TR_STATUS_USUARIO:
				gpsState = getString(R.string.text_startdistance_usuario);
				drawable = R.drawable.icono_salida;
				break;
			default:
				gpsState = getString(R.string.text_startdistance_trazado);
				drawable = 0;
				break;
			}
			startDistance.setText(gpsState);
			startDistance.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
		} else if(currentPosition!= null){
			String gpsState = getString(R.string.gps_state);

			float accuracyDiff = Utils
					.calculateAccuracy(currentPosition.getAccuracy(), this);
			// Negative accuracy, a reported accuracy of exactly 0, or a fix the caller marked
			// invalid all mean waiting for location and lock start.
			if (accuracyDiff < 0.0f || currentPosition.getAccuracy() == 0.0 || !isValid) {
				gpsState = getString(R.string.waiting_for_location);
				puedeIniciar = false;
				motivoNoIniciar = "Buscando señal GPS";
				sendMotivo();
				blockButtonCount();
			} else if (accuracyDiff == 0.0f) {
				gpsState += getString(R.string.gps_state_0);
			} else if (accuracyDiff <= 40.0f) {
				gpsState += getString(R.string.gps_state_1);
				puedeIniciar = true;
				motivoNoIniciar = "";
				sendMotivo();
				restoreButtonCount();
			} else if (accuracyDiff <= 80.0f) {
				gpsState += getString(R.string.gps_state_2);
				puedeIniciar = true;
				motivoNoIniciar = "";
				sendMotivo();
				restoreButtonCount();
			} else {
				gpsState += getString(R.string.gps_state_3);
				puedeIniciar = true;
				motivoNoIniciar = "";
				sendMotivo();
				restoreButtonCount();
			}
			startDistance.setText(gpsState);
		}
	}

	/**
	 * Shown when the service reports GPS off, or on resume with the service bound and GPS off. A
	 * showing dialog suppresses new ones until its listener runs.
	 */
	private void buildAlertMessageNoGps() {
		if(!isShowingNoGPSDialog){
			try {
				BiStateDialogFragment newFragment = BiStateDialogFragment.newInstance(
						getString(R.string.warningDialogTitle), getString(R.string.gps_off),
						getString(R.string.gps_off_activate), getString(R.string.text_cancel));
				newFragment.setDialogListener(mNoGPSDialogInterface);
				newFragment.show(getSupportFragmentManager(), "No_GPS_dialog_tag");
				isShowingNoGPSDialog = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// Dialog interface for no GPS dialog
	private BiStateDialogFragment.BiStateDialogInterface mNoGPSDialogInterface = new BiStateDialogFragment.BiStateDialogInterface() {

		@Override
		public void onDialgoButtonClick(int buttonTag) {
			// The positive button opens location settings; on return, onResume checks gpsEnabled
			// again. The negative button or a cancel closes the screen but keeps the fixed route
			// in RouteSingleton.
			switch (buttonTag) {
			case DialogInterface.BUTTON_POSITIVE:
				startActivity(new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				mustDestroyCurrentRoute = false;
				finish();
				break;
			}
			isShowingNoGPSDialog = false;
		}

		@Override
		public void onDialgoCancel() {
			mustDestroyCurrentRoute = false;
			finish();
			isShowingNoGPSDialog = false;
		}
	};

	/**
	 * Posted to the pager so the adapter is attached after the view is laid out.
	 */
	private void setupPager() {

		final RunningActivity activity = this;
		pager.post(new Runnable() {

			@Override
			public void run() {
				paginas = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
					@Override
					public int getCount() {
						// Four fixed pages: map, graph, speedometer and milestones. getItem stores
						// the map and speedometer fragments in fields, so a recreated page
						// replaces the reference.
						return 4;
					}

					@Override
					public Fragment getItem(int position) {
						Fragment page = null;
						switch (position) {
						case 0:
							mFragmentGMaps = new FragmentGMaps(activity);
							page = mFragmentGMaps;
							break;
						case 1:
							page = new GraphFragment();
							break;
						case 2:
							velocimetroFragment = new VelocimetroFragment();
							page = velocimetroFragment;
							break;
						case 3:
							page = new RoutesPagesHitosFragment();
							break;
						}
						return page;
					}
				};
				pager.setAdapter(paginas);
				mIndicator.setViewPager(pager);
			}
		});
	}

	/**
	 * Each resume re-sends the route state to the watch, re-registers the fullscreen receiver,
	 * rechecks GPS, re-reads the countdown length and starts the once-a-second sensor refresh.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from a cancelled finish screen must report "started" again rather than
		// "finished".
		routeHasFinished = false;
		sendRouteInfo();
		registerReceiver(fullScreenReceiver, new IntentFilter("fullscreen_switch"));
		if (mBoundService != null && !gpsEnabled) {
			buildAlertMessageNoGps();
		}
		if (buttonCount != null) {
			countValue = getSharedPreferences("user_prefs", Activity.MODE_PRIVATE).getInt(
					"running_count", Constants.RUNNING_COUNT_DEF);
			buttonCount.setText(countValue + " seg");
		}
		
		//INGESTA DE DATOS DE MANERA PERIODICA:
		tmrTick = true;
		final Handler handler = new Handler();
		// The first run comes 1 s after resume, then every second while tmrTick stays true. A
		// heart rate of 0 shows "---", and 72 shows "72".
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mHeartRateValue > 0) {
							textViewCorazon.setText(String.format("%d",mHeartRateValue));
							if (velocimetroFragment != null) {
								velocimetroFragment.showCorazon();
								velocimetroFragment.txtPulsaciones.setText(String.format("%d",mHeartRateValue));
							}
						} else {
							textViewCorazon.setText("---");
							if (velocimetroFragment != null) {
								velocimetroFragment.txtPulsaciones.setText("---");
							}
						}

						if (mCadenceValue > 0) {
							textViewCadencia.setText(String.format("%d",mCadenceValue));
							if (velocimetroFragment != null) {
								velocimetroFragment.showPedal();
								velocimetroFragment.txtCadencia.setText(String.format("%d",mCadenceValue));
							}
						} else {
							textViewCadencia.setText("---");
							if (velocimetroFragment != null) {
								velocimetroFragment.txtCadencia.setText("---");
							}
						}
					}
				});
				// onPause clears tmrTick, so the loop stops after its next run instead of being
				// removed from the handler.
				if (tmrTick)
					handler.postDelayed(this, 1000);
			}
		}, 1000);
	}

	/**
	 * Unregistered here to balance the registration in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(fullScreenReceiver);
		tmrTick = false;
	}

	/**
	 * Unbinds, detaches the watch callbacks and sends a final "finish" to the watch, then pauses
	 * the route and clears the current route (and the fixed route when allowed) from
	 * RouteSingleton.
	 */
	@Override
	protected void onDestroy() {
		desconectar();
		if (BikeandgoSamsungService.instance != null) {
			BikeandgoSamsungService.instance.onReceiveCallback = null;
		}
		Wearable.DataApi.removeListener(mGoogleApiClient, this);
		final Handler mainHandler = new Handler();
		// pendingResult.await blocks, so a worker thread waits for the "finish" item before
		// disconnecting the client; disconnecting first could drop it.
		Thread t = new Thread() {
			public void run() {
				PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route");
				putDataMapReq.getDataMap().putString("action", "finish");
				putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
				PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
				PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(
						mGoogleApiClient, putDataReq);
				sendToSamsung(putDataMapReq);
				DataApi.DataItemResult result = pendingResult.await();
				mGoogleApiClient.disconnect();
			}
		};
		t.start();
		// Called after unbindService; it acts only if mBoundService is still set, and the UI
		// update is posted.
		pauseRoute();
		RouteSingleton.getInstance().setCurrentRoute(null);
		if (mustDestroyCurrentRoute) {
			RouteSingleton.getInstance().setFixedRoute(null);
		}
		super.onDestroy();
	}

	// #################################################################################################
	// OBSERVER PATTERN ESCUCHA LOS CAMBIOS QUE HAY EN EL SERVICIO EN EL SC
	// #################################################################################################

	ServiceConnection sc = new ServiceConnection() {
		// The bridge to GPSRoutesService. Connecting registers this activity as a listener and
		// either restores timer and locations or just refreshes the buttons and start label.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("telefonica", "onServiceDisconnected Activity");
			// Unregisters before dropping the reference so the service stops calling a screen that
			// no longer tracks it.
			mBoundService.removeListener(RunningActivity.this);
			mBoundService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("telefonica", "onServiceConnected Activity");
			GPSRoutesService.GPSBinder gpsBinder = (GPSRoutesService.GPSBinder) binder;
			mBoundService = gpsBinder.getService();
			mBoundService.addListener(RunningActivity.this);
			// After recreation, the saved timer and locations are pushed into the service. The
			// route resumes by itself unless the user had paused it, and restored stays set while
			// paused.
			if (restored) {
				if (backupTimer != null) {
					mBoundService.setTimer(backupTimer);
					tiempo.setText(mBoundService.getTimeString());
					backupTimer = null;
				}
				mBoundService.setLocations(route.getGpx());
				if (!userPaused) {
					restored = false;
					resumeRoute();
				}
			} else {
				// A fresh bind shows the service state and evaluates start using its last known
				// location, treated as not yet valid.
				updateUIStatus();
				updateStartDistance(mBoundService.getLastLocation(), false);
			}
		}
	};

	// #################################################################################################
	// IMPLEMENTACION NECESARIA PARA OBSERVAR LOS CAMBIOS ***********************************************
	// #################################################################################################

	@Override
	public void onGPSChanges(BGGpx locs) {
		// The service's full track replaces the route's gpx, so route distance always comes from
		// the service.
		route.setGpx(locs);
		updateStartDistance(locs.getLastLocation(), true);
	}

	/**
	 * Only valid fixes update speed, distance, checkpoints and kilometre messages; the start label
	 * is updated for every fix.
	 */
	@Override
	public void onGPSChanges(BGLocation loc, final boolean isValid) {
		if (isValid) {
			// Converts m/s to km/h: 10 m/s gives 36 km/h. The display and the watch are capped at
			// 99.
			final float currSpeed = loc.getSpeed() * 3.6f;
			// With a Bluetooth speed sensor connected, speed is shown from mSpeedValue in
			// onTimeChanges instead.
			if (!mSpeedConnected) {
				velocidad.setText(new StringBuilder().append(NUMFORMAT.format((currSpeed > 99.0) ?
                        99.0 : currSpeed)).append(" km/h").toString());
				updateSpeed(NUMFORMAT.format(!(currSpeed > 99.0) ? currSpeed : 99.0));
			}
			distanciaText.setText(
                    NUMFORMAT.format(this.route.getGpx().getTotalDistancia() / 1000.0) + " km");
			if (fixedRoute != null) {

				validaRuta(route.getGpx().getLastLocation());
			}
			// Passing 1.05 km with nextVibrate at 1.0 sends one message and moves the threshold to
			// 2.0. A jump from 0.9 to 3.2 sends one message per fix until the threshold catches
			// up.
			double distance = route.getGpx().getTotalDistancia() / 1000.0;
			if (distance >= nextVibrate) {
				nextVibrate += 1.0;
				sendKilometer();
			}
			updateDistancia(
                    route.getGpx().getTotalDistancia() / 1000.0,
                    NUMFORMAT.format(route.getGpx().getTotalDistancia() / 1000.0));

		}
		updateStartDistance(loc, true);
	}

	/**
	 * Matches the position against the checkpoints near CheckPointActual. It validates those
	 * within 40 m and moves CheckPointActual forward, then counts skipped and pending points and
	 * shows a deviation alert in competition.
	 */
	public void validaRuta(BGLocation PosicionActual) {
		// Precision is the match radius in metres, PuntosDeRango the half-width of the search
		// window. The large starting distance makes any match become the nearest.
		int Precision = 40, PuntosDeRango = 3, PuntoMasCercano = -1;
		double DistanciaPuntoMasCercano = 1000000, MultiplicadorRadioDistanciaDesvioRuta = 1.25;

		BGLocation Punto;
		String mensajeInfoHacerRuta = "";
		try {
			Boolean EstaEnUnoDeLosPuntosDelIntervalo = false;
			BGCheckPoints[] ListaCheckPoints = checkPoints;
			// Reaching the last checkpoint index in competition stops the route.
			if (CheckPointActual + 1 == ListaCheckPoints.length && esCompeticion) {
				StopRuta();// LLEGASTE AL FINAL
			}
			// With CheckPointActual 5 the window is indices 2 to 8; out-of-range indices near
			// either end are skipped.
			for (int i = CheckPointActual - PuntosDeRango; i <= CheckPointActual + PuntosDeRango; i++) {

				if (i < 0 || i > ListaCheckPoints.length - 1)
					continue;
				Punto = new BGLocation(checkPoints[i].getLatitud(), checkPoints[i].getLongitud());

				Float distancia = PosicionActual.distanceTo(Punto);

				// The deviation radius is the checkpoint's own distance enlarged by 1.25: 80 m
				// becomes 100 m. Being inside any window point's radius counts as on route.
				double distanciamaximaPunto = checkPoints[i].getDistance()
                        * MultiplicadorRadioDistanciaDesvioRuta;

				if (distancia.floatValue() < distanciamaximaPunto) {
					EstaEnUnoDeLosPuntosDelIntervalo = true;

				}

				// The first match within 40 m stamps the checkpoint with the current route
				// seconds. If the opponent already reached it, the time gap is shown.
				if (distancia < Precision) {

					if (!checkPoints[i].getValidado()) {
						checkPoints[i].setValidado(true);
						checkPoints[i].setTiempo(segundosTranscurridos);

						if (checkPoints[i].getValidadoCompetidor()) {
							Long DiferenciaDeTiempo = checkPoints[i].getTiempo() - checkPoints[i].getTiempoCompetidor();
							String mensajeTiempos, textoTiempos;
							// A negative gap means the rider reached the point first: 300 s
							// against an opponent's 320 s shows "0:20" as faster.
							if (DiferenciaDeTiempo < 0) {
								mensajeTiempos = FormatoTiempo(Math.abs(DiferenciaDeTiempo));
								textoTiempos = "MÁS RÁPIDO QUE TU OPONENTE";
								FondoCompeticionesTiempo.setBackgroundColor(Color.rgb(27, 167,
										224));
								ImgCompeticionesTiempo.setImageResource(R.drawable.handup);
							} else if (DiferenciaDeTiempo > 0) {
								mensajeTiempos = FormatoTiempo(DiferenciaDeTiempo);
								textoTiempos = "MÁS LENTO QUE TU OPONENTE";
								FondoCompeticionesTiempo
										.setBackgroundColor(Color.rgb(179, 16, 51));
								ImgCompeticionesTiempo.setImageResource(R.drawable.handdown);
							} else {
								mensajeTiempos = " 0:00";
								textoTiempos = "";
								FondoCompeticionesTiempo.setBackgroundColor(Color.rgb(27, 167,
										224));
								ImgCompeticionesTiempo.setImageResource(R.drawable.handup);
							}
							FondoCompeticionesTiempo.setVisibility(View.VISIBLE);
							MsgCompeticionesTiempo.setVisibility(View.VISIBLE);
							MsgCompeticionesTiempo.setText(mensajeTiempos);
							MsgTextoCompeticionesTiempo.setText(textoTiempos);

						}

					}
					// calculamos cual ha sido el punto mas cercano, para poder
					// adelantar el checkpointactual
					if (distancia.floatValue() <= DistanciaPuntoMasCercano) {
						DistanciaPuntoMasCercano = distancia.floatValue();
						PuntoMasCercano = i;
					}

				}

			}

			// Only moves forward, so returning to earlier points never rewinds progress.
			if (PuntoMasCercano != -1 && PuntoMasCercano > CheckPointActual) {
				CheckPointActual = PuntoMasCercano;
			}

			// Calculamos los puntos saltados
			int NumeroPuntosSaltados = 0;
			// Only points more than PuntosDeRango behind the current one count as skipped: with
			// CheckPointActual 10, indices 0 to 6 are checked.
			for (int i = 0; i < CheckPointActual - PuntosDeRango; i++) {
				if (!checkPoints[i].getValidado())
					NumeroPuntosSaltados++;
			}
			String pendientes = "";
			NumeroCheckPointsPendientes = 0;
			// Pending counts every unvalidated point, including those not yet reached. StopRuta
			// compares this number with the allowed skips.
			for (int i = 0; i <= checkPoints.length - 1; i++) {
				if (!checkPoints[i].getValidado()) {
					pendientes = pendientes + (i + 1) + " ;";
					NumeroCheckPointsPendientes++;
				}
			}

			if (esCompeticion) {
				// Off route means outside every window radius, or the two checkpoints before the
				// current one both unvalidated. Too many skipped points replaces either message.
				if (!EstaEnUnoDeLosPuntosDelIntervalo) {
					mensajeInfoHacerRuta = "Te estás desviando de la ruta";

				} else if (CheckPointActual > 1
						&& !checkPoints[CheckPointActual - 1].getValidado()
						&& !checkPoints[CheckPointActual - 2].getValidado()) {
					mensajeInfoHacerRuta = "Te estás desviando de la ruta";

				}
				if (CheckPointMaximosSaltar < NumeroPuntosSaltados && esCompeticion) {
					mensajeInfoHacerRuta = "No has seguido la ruta de la competición";
				}

			}
			// An empty message hides both alert views; any text shows them.
			if (mensajeInfoHacerRuta != "") {
				MsgAlertasCompeticion.setText(mensajeInfoHacerRuta);
				MsgAlertasCompeticion.setVisibility(View.VISIBLE);
				FondoAlertasCompeticion.setVisibility(View.VISIBLE);
			} else {
				MsgAlertasCompeticion.setVisibility(View.GONE);
				FondoAlertasCompeticion.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

			// Any failure, such as checkPoints being null, sets a pending count that no skip
			// allowance can cover, so the route cannot validate.
			NumeroCheckPointsPendientes = 5000;
		}

	}

	/**
	 * Mirror of validaRuta for the opponent's position. It stamps the opponent's time on
	 * checkpoints within 40 m, shows the gap when the rider was already there, and moves
	 * CheckPointCompetidor forward; errors are swallowed.
	 */
	public void validaRutaCompetidor(BGLocation PosicionActual) {
		int Precision = 40, PuntosDeRango = 3, PuntoMasCercano = -1;

		BGLocation Punto;

		try {
			double DistanciaPuntoMasCercano = 1000000;
			BGCheckPoints[] ListaCheckPoints = checkPoints;
			for (int i = CheckPointCompetidor - PuntosDeRango; i <= CheckPointCompetidor
                    + PuntosDeRango; i++) {
				if (i < 0 || i > ListaCheckPoints.length - 1)
					continue;
				Punto = new BGLocation(checkPoints[i].getLatitud(), checkPoints[i].getLongitud());

				Float distancia = PosicionActual.distanceTo(Punto);

				if (distancia < Precision) {
					if (!checkPoints[i].getValidadoCompetidor()) {
						checkPoints[i].setValidadoCompetidor(true);
						checkPoints[i].setTiempoCompetidor(segundosTranscurridos);
						if (checkPoints[i].getValidado()) {
							// Same sign rule as in validaRuta: rider time minus opponent time,
							// negative when the rider was faster.
							Long DiferenciaDeTiempo = checkPoints[i].getTiempo() - checkPoints[i].getTiempoCompetidor();
							String mensajeTiempos, textoTiempos;
							if (DiferenciaDeTiempo < 0) {
								mensajeTiempos = FormatoTiempo(Math.abs(DiferenciaDeTiempo));
								textoTiempos = "MÁS RÁPIDO QUE TU OPONENTE";
								FondoCompeticionesTiempo.setBackgroundColor(Color.rgb(27, 167,
										224));
								ImgCompeticionesTiempo.setImageResource(R.drawable.handup);
							} else if (DiferenciaDeTiempo > 0) {
								mensajeTiempos = FormatoTiempo(DiferenciaDeTiempo);
								textoTiempos = "MÁS LENTO QUE TU OPONENTE";
								FondoCompeticionesTiempo
										.setBackgroundColor(Color.rgb(179, 16, 51));
								ImgCompeticionesTiempo.setImageResource(R.drawable.handdown);
							} else {
								mensajeTiempos = " 0:00";
								textoTiempos = "";
								FondoCompeticionesTiempo.setBackgroundColor(Color.rgb(27, 167,
										224));
								ImgCompeticionesTiempo.setImageResource(R.drawable.handup);
							}
							FondoCompeticionesTiempo.setVisibility(View.VISIBLE);
							MsgCompeticionesTiempo.setVisibility(View.VISIBLE);
							MsgCompeticionesTiempo.setText(mensajeTiempos);
							MsgTextoCompeticionesTiempo.setText(textoTiempos);
						}

					}
					// calculamos cual ha sido el punto mas cercano, para poder
					// adelantar el checkpoint del competidor
					if (distancia.floatValue() < DistanciaPuntoMasCercano) {
						DistanciaPuntoMasCercano = distancia.floatValue();
						PuntoMasCercano = i;
					}

				}

			}

			if (PuntoMasCercano != -1 && PuntoMasCercano > CheckPointCompetidor) {
				CheckPointCompetidor = PuntoMasCercano;
			}
		} catch (Exception ex) {

		}

	}

	/**
	 * Minutes are not limited to 59: 125 gives "2:05" and 3725 gives "62:05".
	 */
	private String FormatoTiempo(Long segundos) {
		Long nMinutos, nSegundos;
		nMinutos = (long) Math.floor(segundos / 60);
		nSegundos = segundos % 60;

		return nMinutos.toString() + ":" + String.format("%02d",nSegundos);
	}

	/**
	 * Removes this screen from the service's listeners, as unbinding does not call
	 * onServiceDisconnected, and unbinds the connection bound in onCreate; onDestroy calls it first.
	 */
	private void desconectar() {
		if (mBoundService != null)
			mBoundService.removeListener(this);
		this.unbindService(sc);
	}

	/**
	 * Ends recording without saving, through the service if bound, otherwise by stopping it. Then
	 * it deletes each milestone's temporary photo and logs files that could not be deleted.
	 */
	protected void stopRunningService() {
		if (mBoundService != null) {
			mBoundService.finish();
		} else {
			Intent intent = new Intent(this, GPSRoutesService.class);
			stopService(intent);
		}
		// Eliminar fotos
		if (route != null) {
			ArrayList<BGHito> list = route.getHitos();
			if (list != null) {
				for (BGHito h : list) {
					if (!new File(h.getTempFilePath()).delete()) {
						Log.w("RunningActivity", "error deleting photos! -> " + h.getTempFilePath());
					}
				}
			}
		}
	}

	/**
	 * Pauses both the service and its timer, then refreshes the buttons from the service state.
	 */
	protected void pauseRoute() {
		if (mBoundService != null) {
			mBoundService.pause();
			mBoundService.getTimer().pause();
		}
		updateUIStatus();

	}

	protected void resumeRoute() {

		if (mBoundService != null) {
			mBoundService.resume();
			mBoundService.getTimer().resume();
		}
		updateUIStatus();
	}

	/**
	 * Buttons follow the service state. Running and paused shows start; running and active shows
	 * pause; both hide count and show stop. Not running, or no service, shows start and count and
	 * hides pause and stop.
	 */
	protected void updateUIStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mBoundService != null) {
					Log.d("goose", "Service STARTED:" + mBoundService.isRunning());
					Log.d("goose", "Service PAUSED:" + mBoundService.isPaused());
					if (mBoundService.isRunning()) {
						if (mBoundService.isPaused()) {
							enableButtonStart();
							disableButtonPause();
						} else {
							enableButtonPause();
							disableButtonStart();
						}
						disableButtonCount();
						enableButtonStop();
					} else {

						enableButtonStart();
						disableButtonPause();
						disableButtonStop();
						enableButtonCount();
					}
				} else {
					enableButtonStart();
					disableButtonPause();
					disableButtonStop();
					enableButtonCount();
				}
			}
		});
	}

	/**
	 * Back with a recorded track asks before discarding and consumes nothing (false). Back without
	 * locations stops the service on key up and then falls through to the default handling, which
	 * closes the screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP && route.getGpx().hasLocations()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.running_quit))
						.setCancelable(true)
						.setPositiveButton(getText(R.string.text_accept),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										stopRunningService();
										finish();
									}
								})
						.setNegativeButton(getText(R.string.text_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
				handled = false;
				break;
			}
			if (event.getAction() == KeyEvent.ACTION_UP) {
				stopRunningService();
			}
			// sigue con el tratamiento por defecto
		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		return handled;
	}

	// #################################################################################################
	// HITOS
	// #################################################################################################

	public void takePhoto() {
		// At most 10 milestones, and only after the track has a location, since a milestone is
		// placed at the last location.
		if (route.getGpx().hasLocations() && route.getHitos().size() < Constants.MAX_HITOS) {
			// The same storage message is shown when a capture is already in progress.
			if (!Utils.hasStorageAvailabe() || takingPhoto) {
				Toast.makeText(this, R.string.sdcard_needed, Toast.LENGTH_SHORT).show();
			} else {
				// The route pauses while the camera is open; the TAKE_PICTURE result resumes it
				// unless the user had paused.
				pauseRoute();
				takingPhoto = true;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri dest = Uri.fromFile(Utils.getTempFile(this));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
				this.startActivityForResult(intent, TAKE_PICTURE);
			}
		}
	}

	/**
	 * Every result first goes through super and the Facebook callback manager, so Facebook login
	 * results are delivered even though no case below handles them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
		Intent i;
		switch (requestCode) {
		case TAKE_PICTURE:
			if (resultCode == RESULT_OK) {
				// The capture is moved from the temporary file to a new "Hito_" file and resized
				// and rotated before the milestone screen opens. A failed move resumes the route
				// instead.
				File destination = Utils.crearDestino(this, "Hito_", ".jpg");
				if (Utils.moveFile(Utils.getTempFile(this), destination)) {
					try {
						Utils.resizeAndRotatePhoto(destination, this.getContentResolver());
					} catch (Exception e) {
						Log.e("RunningActivity",
								"onActivityResult TAKE_PICTURE: error resizeAndRotatePhoto", e);
					}
					i = new Intent(this, CreateNewMilestoneActivity.class);
					i.putExtra("hito_path", destination.getAbsolutePath());
					i.putExtra("hito_distancia", route.getGpx().getTotalDistancia());
					this.startActivityForResult(i, SAVE_HITO);
				} else {
					Toast.makeText(this, "Error al grabar la foto", Toast.LENGTH_SHORT).show();
					if (!userPaused) {
						resumeRoute();
					}
				}
			} else {
				if (!userPaused) {
					resumeRoute();
				}
			}
			// Cleared for any camera result, so a new photo can be taken.
			takingPhoto = false;
			break;
		case SAVE_HITO:
			// The milestone takes the route's last location. With no location it is dropped, and
			// the photo button is disabled once 10 milestones exist.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				BGHito hito = (BGHito) extras.get("param_hito");
				if (route.getGpx().getLastLocation() != null) {
					hito.setLat(route.getGpx().getLastLocation().getLatitude());
					hito.setLon(route.getGpx().getLastLocation().getLongitude());
					route.getHitos().add(hito);
					i = new Intent("update_hitos");
					sendBroadcast(i);
					// buttonPhoto is only looked up for free routes, which is the only way this
					// case is reached through takePhoto.
					if (route.getHitos().size() >= Constants.MAX_HITOS) {
						buttonPhoto.setEnabled(false);
					} else {
						buttonPhoto.setEnabled(true);
					}
				}
			}
			if (!userPaused) {
				resumeRoute();
			}
			break;
		case UPLOAD_ROUTE:
			// A saved route closes this screen with OK. A cancel resumes riding unless the user
			// had paused, and any other result closes it.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else {
				if (resultCode == RESULT_CANCELED) {
					if (!userPaused) {
						running = true;
						resumeRoute();
					}
				} else {
					finish();
				}
			}
			break;
		case EMERGENCY:
			if (!userPaused && running) {
				resumeRoute();
			}
			break;
		// FacebookCompartir returns the comment; the post uses the values captured by
		// PrepararPublicacionFacebook.
		case 1234: {
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				String facebookComment = extras.getString("FacebookComment");
				ShareUtils.shareToFacebookHaciendoRuta(mFacebookCompartir_idRuta,
                        mFacebookCompartir_idUsuario, mFacebookCompartir_latitudActual,
                        mFacebookCompartir_longitudActual, mFacebookCompartir_nombreRuta,
                        mFacebookCompartir_provinciaOrigen, facebookComment, getApplication());

			}
			break;

		}
		}
	}

	// #################################################################################################
	// IMPLEMENTACION NECESARIA PARA OBSERVAR LOS CAMBIOS ***********************************************
	// #################################################################################################

	@Override
	public void onTimeChanges(String time, long elapsed) {
		// Called with the formatted time and elapsed milliseconds. It updates the clock, the whole
		// seconds used for checkpoints, the Bluetooth speed and the timer backup, and pushes the
		// time to the watch; any exception is swallowed.
		try {

			tiempo.setText(time);

			// 65400 ms becomes 65 seconds; the fraction is dropped.
			segundosTranscurridos = elapsed / 1000;
			if (mSpeedConnected) {
				velocidad.setText(String.format("%d km/h", mSpeedValue));
			}
			if (mBoundService != null && mBoundService.getTimer() != null) {
				backupTimer = mBoundService.getTimer();
			}

			if (mGoogleApiClient.isConnected()) {
				final Handler mainHandler = new Handler();
				final String timeString = time;
				// A worker thread is used because pendingResult.await blocks until the item is
				// stored.
				Thread t = new Thread() {
					public void run() {
						PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_info");
						putDataMapReq.getDataMap().putString("action", "time");
						putDataMapReq.getDataMap().putString("value", timeString);
						if (routeHasFinished) {
							putDataMapReq.getDataMap().putString("status", "finished");
						} else if (routeHasStarted) {
							putDataMapReq.getDataMap().putString("status", "started");
						} else if (countdownHasStarted) {
							putDataMapReq.getDataMap().putString("status", "count");
						} else {
							putDataMapReq.getDataMap().putString("status", "loaded");
						}
						putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
						PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
						PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
								.putDataItem(mGoogleApiClient, putDataReq);
						sendToSamsung(putDataMapReq);
						DataApi.DataItemResult result = pendingResult.await();
					}
				};
				t.start();
				
			}
		} catch (Exception e) {

		}
	}

	// #################################################################################################

	@Override
	public void onTimerTick(long elapsed) {
		// Gestiona la cuenta atras
		int segundos = (int) (elapsed / 1000 - countValue);
		// Seconds left are elapsed minus countValue: with 10 s and 3000 ms elapsed that is -7,
		// shown as "7 seg" and sent as a tick. At 10000 ms it reaches 0 and the route starts.
		segundos = segundos % 60;

		if (segundos < 0) {
			sendCountTimer(segundos);
			buttonCount.setText(Math.abs(segundos) + " seg");
		} else {
			// At zero, the countdown stops and, if still allowed, the route is started the same
			// way as the start button: timing begins at the next good GPS signal.
			tiempo.setText(DEF_TIME);
			cuentaAtras.stop();
			if (!running && gpsEnabled && mBoundService != null) {
				routeHasStarted = true;
				sendRouteInfo();
				startRequested = true;
				mBoundService.resume();
			}
		}
	}

	// #################################################################################################

	@Override
	public void onGPSStatus(boolean isOn) {
		// Keeps gpsEnabled current for the start, count and resume checks, and asks for settings
		// whenever GPS is reported off.
		gpsEnabled = isOn;
		if (!isOn) {
			buildAlertMessageNoGps();
		}

	}

	@Override
	public void onGPSSignal(boolean isOk) {
		// Only the first good signal after a start request begins timing. It sets running,
		// broadcasts the NORMAL fixed-route mode, stamps the start date and switches the buttons
		// to riding.
		if (startRequested && isOk) {
			mBoundService.getTimer().resume();
			Log.d("RunningActivity", "onGPSSignal: ARRANCA");
			running = true;
			Intent i = new Intent("trained_route_status_broadcast");
			i.putExtra("trained", TR_STATUS_NORMAL);
			sendBroadcast(i);
			activity.setInicio(new Date());
			startRequested = false;
			if (fixedRoute == null) {
				buttonPhoto.setVisibility(View.VISIBLE);
			}
			enableButtonPause();
			disableButtonStart();
			enableButtonStop();
			disableButtonCount();
			
			puedeIniciar = true;
			motivoNoIniciar = "";
			sendMotivo();
			restoreButtonCount();
		}
	}

	// #################################################################################################
	// CONTROL DE RESTAURACION
	// #################################################################################################

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the displayed texts, the timer, the flags, the photo button state and the route
		// objects. Any exception is logged and the rest of the state is not saved.
		super.onSaveInstanceState(outState);
		try {
			if (startDistance != null && startDistance.getText() != null)
				outState.putString("startDistance_text", startDistance.getText().toString());
			if (velocidad != null && velocidad.getText() != null)
				outState.putString("velocidad_text", velocidad.getText().toString());
			if (distanciaText != null && distanciaText.getText() != null)
				outState.putString("distanciaText_text", distanciaText.getText().toString());

			// The service timer is preferred; backupTimer covers a moment when the service is not
			// bound.
			if (mBoundService != null && mBoundService.getTimer() != null) {
				mBoundService.getTimer().onSaveInstanceState(outState);
			} else if (backupTimer != null) {
				backupTimer.onSaveInstanceState(outState);
			}
			outState.putBoolean("buttonStart_enabled", buttonStart.isEnabled());
			outState.putBoolean("buttonCount_enabled", buttonCount.isEnabled());
			outState.putLong("cuentaAtras_time", cuentaAtras.getTime());
			outState.putBoolean("running", running);
			outState.putBoolean("gpsEnabled", gpsEnabled);
			outState.putBoolean("notifySignalLost", startRequested);
			outState.putBoolean("userPaused", userPaused);
			// buttonPhoto is only looked up for free routes.
			if (buttonPhoto != null) {
				outState.putInt("buttonPhoto_vis", buttonPhoto.getVisibility());
				outState.putBoolean("buttonPhoto_state", buttonPhoto.isEnabled());
			}
			outState.putSerializable("route", route);
			outState.putSerializable("FIXED_ROUTE", fixedRoute);
			outState.putSerializable("activity", activity);
			Log.d("RunningActivity", "onSaveInstanceState");
		} catch (Exception e) {
			Log.e("RunningActivity", "ERROR onSaveInstanceState");
		}
	}

	/**
	 * Restores texts and flags, rebuilds the timer as backupTimer for onServiceConnected, and puts
	 * the restored routes back into RouteSingleton. Start is unlocked, since a saved screen had
	 * already passed the start checks.
	 */
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			startDistance.setText(savedInstanceState.getString("startDistance_text") != null ? savedInstanceState
					.getString("startDistance_text") : getString(R.string.gps_state_1));
			velocidad.setText(savedInstanceState.getString("velocidad_text") != null ? savedInstanceState
					.getString("velocidad_text") : "0 km/h");
			distanciaText.setText(savedInstanceState.getString("distanciaText_text") != null ? savedInstanceState
					.getString("distanciaText_text") : "0 km");
			backupTimer = new BGTimer();
			backupTimer.onRestoreInstanceState(savedInstanceState);
			puedeIniciar = true;
			motivoNoIniciar = "";
			sendMotivo();
			restoreButtonCount();
			
			// Missing keys assume a running route with GPS on.
			running = savedInstanceState.getBoolean("running", true);
			gpsEnabled = savedInstanceState.getBoolean("gpsEnabled", true);
			startRequested = savedInstanceState.getBoolean("notifySignalLost", false);
			userPaused = savedInstanceState.getBoolean("userPaused", false);

			int visibilityButtonPhoto = savedInstanceState.getInt("buttonPhoto_vis");
			if (buttonPhoto != null) {
				if (visibilityButtonPhoto == View.VISIBLE)
					buttonPhoto.setVisibility(View.VISIBLE);
				else if (visibilityButtonPhoto == View.INVISIBLE)
					buttonPhoto.setVisibility(View.INVISIBLE);
				else if (visibilityButtonPhoto == View.GONE)
					buttonPhoto.setVisibility(View.GONE);
				buttonPhoto.setEnabled(savedInstanceState.getBoolean("buttonPhoto_state"));
			}

			route = (savedInstanceState.getSerializable("route") != null ? (BGRoute) savedInstanceState
					.getSerializable("route") : new BGRoute());
			fixedRoute = (BGRoute) savedInstanceState.getSerializable("FIXED_ROUTE");
			activity = (savedInstanceState.getSerializable("activity") != null ? (BGRouteActivity) savedInstanceState
					.getSerializable("activity") : new BGRouteActivity());
			// The singleton must hold the restored objects, because fragments and other screens
			// read the route from it.
			RouteSingleton.getInstance().setFixedRoute(fixedRoute);
			RouteSingleton.getInstance().setCurrentRoute(route);

			restored = true;
			Log.w("RunningActivity", "onRestoreInstanceState");
		} catch (Exception e) {
			Log.e("RunningActivity", "ERROR onRestoreInstanceState");
		}
	}

	// #################################################################################################
	// FRAGMENT_INTERACTION
	// #################################################################################################

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The pager is built after onCreate, when the layout and the restored state are in place.
		super.onPostCreate(savedInstanceState);
		setupPager();
	}

	// #################################################################################################
	// ACTION BAR CFG
	// #################################################################################################

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.running_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Fixed routes have no photo milestones, so the camera item is hidden.
		if (fixedRoute != null) {
			menu.findItem(R.id.menu_camera).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		switch (item.getItemId()) {
		case R.id.menu_camera:
			takePhoto();
			break;
		case R.id.menu_sos:
			pauseRoute();
			i = new Intent(this, EmergencyActivity.class);
			this.startActivityForResult(i, EMERGENCY);
			break;
		default:
			super.onOptionsItemSelected(item);
		}
		// Every item counts as handled, including ones passed to super.
		return true;
	}

	/**
	 * Cycles 0, 1, 2 and back to 0, refreshes the start label for the new mode and broadcasts the
	 * mode to listeners such as the map. It needs mBoundService bound.
	 */
	protected void switchFixedRouteStatus() {
		currentStatus = (currentStatus + 1) % TR_STATUS_LENGTH;
		updateStartDistance(mBoundService.getLastLocation(), true);
		Intent i = new Intent("trained_route_status_broadcast");
		i.putExtra("trained", currentStatus);
		sendBroadcast(i);
	}

	// #################################################################################################
	// ALERT
	// #################################################################################################

	public void alert(String text) {
		// Simple blocking message with a single OK button that only closes it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Bike & Go");
		alertDialogBuilder.setMessage(text).setCancelable(false)
				.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	// #################################################################################################
	// FACEBOOK
	// #################################################################################################

	public void PrepararPublicacionFacebook() {
		// Stores the Facebook user id and token, then gathers the route, user and a last known
		// location. It opens FacebookCompartir only when a location was found; it needs a current
		// access token and fixedRoute.
		SharedPreferences sharedPreferences = getSharedPreferences("MisPreferencias",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("username", AccessToken.getCurrentAccessToken().getUserId());
		editor.putString("facebook", AccessToken.getCurrentAccessToken().getToken());
		editor.commit();

		Long RutaId = fixedRoute.getId();
		String NombreRuta = fixedRoute.getNombre();
		String ProvinciaOrigen = fixedRoute.getProvincia_origen_string();
		BGUser user = DataModel.get(getApplicationContext()).getCurrentUser();
		Long UsuarioId = user.getId();

		Location myLocation = null;
		String provider = "";

		LocationManager locationManager = (LocationManager) getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		// Tries the best enabled coarse provider, then GPS, network and passive, and stops at the
		// first that has a last known location.
		provider = locationManager.getBestProvider(criteria, true);
		if (provider == null) {
			provider = LocationManager.GPS_PROVIDER;
		}
		myLocation = locationManager.getLastKnownLocation(provider);
		if (myLocation == null) {
			provider = LocationManager.GPS_PROVIDER;
			myLocation = locationManager.getLastKnownLocation(provider);
		}
		if (myLocation == null) {
			provider = LocationManager.NETWORK_PROVIDER;
			myLocation = locationManager.getLastKnownLocation(provider);
		}
		if (myLocation == null) {
			provider = LocationManager.PASSIVE_PROVIDER;
			myLocation = locationManager.getLastKnownLocation(provider);
		}

		if (myLocation != null) {
			mFacebookCompartir_idRuta = RutaId;
			mFacebookCompartir_idUsuario = UsuarioId;
			mFacebookCompartir_latitudActual = myLocation.getLatitude();
			mFacebookCompartir_longitudActual = myLocation.getLongitude();
			mFacebookCompartir_nombreRuta = NombreRuta;
			mFacebookCompartir_provinciaOrigen = ProvinciaOrigen;

			Intent intent = new Intent(this, FacebookCompartir.class);
			startActivityForResult(intent, 1234);
		} else {
			Toast.makeText(getApplicationContext(), "No ha sido posible compartir la ruta.",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		// With a token that already has publish_actions, sharing starts at once. Otherwise a login
		// with that permission runs first and sharing continues in onSuccess; a cancel does
		// nothing and an error shows an alert.
		switch (v.getId()) {
		case R.id.route_layout_button_facebook:
			new AlertDialog.Builder(this)
					.setTitle("Compartir en Facebook")
					.setMessage("¿Quieres publicar el estado actual de la ruta en Facebook?")
					.setPositiveButton("Si", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AccessToken token = AccessToken.getCurrentAccessToken();
							if (token != null && token.getPermissions().contains("publish_actions")) {
								PrepararPublicacionFacebook();
							} else {
								LoginManager loginManager = LoginManager.getInstance();
								ArrayList<String> permissions = new ArrayList<String>();
								permissions.add("publish_actions");
								loginManager.registerCallback(mCallbackManager,
										new FacebookCallback<LoginResult>() {
									@Override
									public void onSuccess(LoginResult loginResult) {
										PrepararPublicacionFacebook();
									}

									@Override
									public void onCancel() {
									}

									@Override
									public void onError(FacebookException error) {
										alert("No se ha podido iniciar sesión en Facebook.");
									}
								});

								loginManager.logInWithPublishPermissions(
                                        RunningActivity.this, permissions);
							}
							dialog.cancel();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();

			break;
		}
	}

	// #################################################################################################
	// COMUNICACION CON EL WEAR
	// #################################################################################################

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		
		// Each changed data item is handed to ReceivedWatchEvent as a Bundle. A "/sensor" heart
		// rate is then read again here as a float, and since this assignment runs afterwards, its
		// value is the one kept.
		for (Iterator iterator = dataEvents.iterator(); iterator.hasNext();) {
			DataEvent event = (DataEvent) iterator.next();
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				DataItem item = event.getDataItem();
				DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
				String path = item.getUri().getPath();
				Bundle arguments = dataMap.toBundle();
				ReceivedWatchEvent(path, arguments);
				if (item.getUri().getPath().compareTo("/sensor") == 0) {
					final String action = dataMap.getString("action");
					switch (action) {
					case "heartrate":
						Float value = dataMap.getFloat("value");
						Integer heartRateIntValue = value.intValue();
						mHeartRateValue = heartRateIntValue;
						mHeartRateConnected = true;
						break;
					}
				}
			} else if (event.getType() == DataEvent.TYPE_DELETED) {
				// DataItem deleted
			}
		}
	}
	
	/**
	 * Sends the route id, name and status on "/route". It is called on resume, when starting, and
	 * on a watch "check".
	 */
	public void sendRouteInfo() {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route");
		putDataMapReq.getDataMap().putString("action", "loaded");
		Long routeId = 0l;
		String routeName = "Nueva ruta";
		if (fixedRoute != null) {
			routeId = fixedRoute.getId();
			routeName = fixedRoute.getNombre();
		}
		putDataMapReq.getDataMap().putLong("route_id", routeId);
		putDataMapReq.getDataMap().putString("route_name", routeName);
		if (routeHasFinished) {
			putDataMapReq.getDataMap().putString("status", "finished");
		} else if (routeHasStarted) {
			putDataMapReq.getDataMap().putString("status", "started");
		} else if (countdownHasStarted) {
			putDataMapReq.getDataMap().putString("status", "count");
		} else {
			putDataMapReq.getDataMap().putString("status", "loaded");
		}
		// The timestamp makes every request differ from the last one, since the Data API does not
		// report an unchanged item as changed.
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);

	}

	/**
	 * Each button helper changes the phone view and sends "/button_info" with an action and a
	 * button name. The watch gets "enable" or "disable" for visibility, and "lock" or "unlock" for
	 * the count button's enabled state.
	 */
	public void disableButtonStart() {
		buttonStart.setVisibility(View.GONE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "disable");
		putDataMapReq.getDataMap().putString("button", "play");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void disableButtonPause() {
		buttonPause.setVisibility(View.GONE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "disable");
		putDataMapReq.getDataMap().putString("button", "pause");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void disableButtonCount() {
		buttonCount.setVisibility(View.GONE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "disable");
		putDataMapReq.getDataMap().putString("button", "count");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}
	
	/**
	 * Lock only disables the count button and keeps it visible; disableButtonCount hides it.
	 */
	public void blockButtonCount()
	{
		buttonCount.setEnabled(false);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "lock");
		putDataMapReq.getDataMap().putString("button", "count");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}
	
	public void restoreButtonCount()
	{
		buttonCount.setEnabled(true);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "unlock");
		putDataMapReq.getDataMap().putString("button", "count");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void disableButtonStop() {
		buttonStop.setVisibility(View.GONE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "disable");
		putDataMapReq.getDataMap().putString("button", "stop");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void enableButtonStart() {
		buttonStart.setVisibility(View.VISIBLE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "enable");
		putDataMapReq.getDataMap().putString("button", "play");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void enableButtonPause() {
		buttonPause.setVisibility(View.VISIBLE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "enable");
		putDataMapReq.getDataMap().putString("button", "pause");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void enableButtonCount() {
		buttonCount.setVisibility(View.VISIBLE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "enable");
		putDataMapReq.getDataMap().putString("button", "count");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void enableButtonStop() {
		buttonStop.setVisibility(View.VISIBLE);
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "enable");
		putDataMapReq.getDataMap().putString("button", "stop");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * Sends the countdown length at its start; the ticks that follow come from sendCountTimer.
	 */
	public void sendStartCount(int timerSecs) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/count");
		putDataMapReq.getDataMap().putString("action", "start");
		putDataMapReq.getDataMap().putInt("value", timerSecs);
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * The value is the negative number of seconds left: -7 means 7 seconds to go.
	 */
	public void sendCountTimer(int timerSecs) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/count");
		putDataMapReq.getDataMap().putString("action", "tick");
		putDataMapReq.getDataMap().putInt("value", timerSecs);
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * Speed is sent as the formatted text already shown on the phone, with the route status.
	 */
	public void updateSpeed(String speed) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_info");
		putDataMapReq.getDataMap().putString("action", "speed");
		putDataMapReq.getDataMap().putString("value", speed);
		if (routeHasFinished) {
			putDataMapReq.getDataMap().putString("status", "finished");
		} else if (routeHasStarted) {
			putDataMapReq.getDataMap().putString("status", "started");
		} else if (countdownHasStarted) {
			putDataMapReq.getDataMap().putString("status", "count");
		} else {
			putDataMapReq.getDataMap().putString("status", "loaded");
		}
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * Sends distance both as text for display and as a number in km under "floatValue".
	 */
	public void updateDistancia(double floatDistance, String distance) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_info");
		putDataMapReq.getDataMap().putString("action", "distance");
		putDataMapReq.getDataMap().putString("value", distance);
		putDataMapReq.getDataMap().putDouble("floatValue", floatDistance);
		if (routeHasFinished) {
			putDataMapReq.getDataMap().putString("status", "finished");
		} else if (routeHasStarted) {
			putDataMapReq.getDataMap().putString("status", "started");
		} else if (countdownHasStarted) {
			putDataMapReq.getDataMap().putString("status", "count");
		} else {
			putDataMapReq.getDataMap().putString("status", "loaded");
		}
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * Shows a message on the watch; used when a stop is refused because the route is too short.
	 */
	public void sendToast(String text) {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/message");
		putDataMapReq.getDataMap().putString("message", text);
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * Sends the finish summary strings; a watch "check" calls it again while the route is
	 * finished.
	 */
	public void sendRouteFinishInfo() {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/finish_info");
		putDataMapReq.getDataMap().putString("speed", finishSpeed);
		putDataMapReq.getDataMap().putString("time_route", finishTime);
		putDataMapReq.getDataMap().putString("distance", finishDistance);
		putDataMapReq.getDataMap().putString("energy", finishCalorias);
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	public void sendKilometer() {
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route");
		putDataMapReq.getDataMap().putString("action", "kilometer");
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}
	
	/**
	 * Why start is refused right now: the start button shows it as a toast, and sendMotivo mirrors
	 * it to the watch; an empty string means start is allowed.
	 */
	protected String motivoNoIniciar;
	
	public void sendMotivo()
	{
		PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/button_info");
		putDataMapReq.getDataMap().putString("action", "motivo");
		putDataMapReq.getDataMap().putString("value", motivoNoIniciar);
		putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
		PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
		Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
		sendToSamsung(putDataMapReq);
	}

	/**
	 * Mirrors a Wear request to BikeandgoSamsungService as {"path", "object"} JSON, the format the
	 * receive callback in onCreate parses. Values are wrapped with JSONObject.wrap and any that
	 * fail are skipped; nothing is sent without a service instance.
	 */
	public void sendToSamsung(PutDataMapRequest map) {
		Bundle bundle = map.getDataMap().toBundle();
		JSONObject json = new JSONObject();
		Set<String> keys = bundle.keySet();
		for (String key : keys) {
			try {
				json.put(key, JSONObject.wrap(bundle.get(key)));
			} catch (JSONException e) {
			}
		}
		if (BikeandgoSamsungService.instance != null) {
			JSONObject jsonRoot = new JSONObject();
			try {
				jsonRoot.put("path", map.getUri().getPath());
				jsonRoot.put("object", json);
				BikeandgoSamsungService.instance.send(jsonRoot.toString());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Handles watch traffic from both channels. "/routeW" "check" resends the full state,
	 * "/route_actions" presses a phone button, and "/sensor" stores heart rate.
	 */
	public void ReceivedWatchEvent(String path, Bundle dataMap) {
		if (path.compareTo("/routeW") == 0) {
			String action = dataMap.getString("action");
			switch (action) {
			// A reconnecting watch resyncs: route info, the finish summary if finished, the
			// current clock with status, then each button's visibility as it is now.
			case "check":
				sendRouteInfo();
				if (routeHasFinished) {
					sendRouteFinishInfo();
				}
				PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_info");
				putDataMapReq.getDataMap().putString("action", "time");
				putDataMapReq.getDataMap().putString("value", tiempo.getText().toString());
				putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
				if (routeHasFinished) {
					putDataMapReq.getDataMap().putString("status", "finished");
				} else if (routeHasStarted) {
					putDataMapReq.getDataMap().putString("status", "started");
				} else if (countdownHasStarted) {
					putDataMapReq.getDataMap().putString("status", "count");
				} else {
					putDataMapReq.getDataMap().putString("status", "loaded");
				}
				PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
				Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
				sendToSamsung(putDataMapReq);
				// Both branches send the same visibility for pause and start and differ only in
				// which of the two is sent first.
				if (buttonPause.getVisibility() == View.VISIBLE) {
					if (buttonPause.getVisibility() == View.VISIBLE) {
						enableButtonPause();
					} else {
						disableButtonPause();
					}
					if (buttonStart.getVisibility() == View.VISIBLE) {
						enableButtonStart();
					} else {
						disableButtonStart();
					}
				} else {
					if (buttonStart.getVisibility() == View.VISIBLE) {
						enableButtonStart();
					} else {
						disableButtonStart();
					}
					if (buttonPause.getVisibility() == View.VISIBLE) {
						enableButtonPause();
					} else {
						disableButtonPause();
					}
				}
				if (buttonCount.getVisibility() == View.VISIBLE) {
					enableButtonCount();
				} else {
					disableButtonCount();
				}
				if (buttonStop.getVisibility() == View.VISIBLE) {
					enableButtonStop();
				} else {
					disableButtonStop();
				}
				break;
			}
		} else if (path.compareTo("/route_actions") == 0) {
			// Watch commands act only through visible, enabled buttons, so the same checks as a
			// tap apply; stop is also ignored once the route is finished.
			String action = dataMap.getString("action");
			switch (action) {
			case "play":
				if (buttonStart.getVisibility() == View.VISIBLE && buttonStart.isEnabled()) {
					buttonStart.callOnClick();
				}
				break;
			case "pause":
				if (buttonPause.getVisibility() == View.VISIBLE && buttonPause.isEnabled()) {
					buttonPause.callOnClick();
				}
				break;
			case "count":
				if (buttonCount.getVisibility() == View.VISIBLE && buttonCount.isEnabled()) {
					buttonCount.callOnClick();
				}
				break;
			case "stop":
				if (buttonStop.getVisibility() == View.VISIBLE && buttonStop.isEnabled() && !routeHasFinished) {
					buttonStop.callOnClick();
				}
				break;
			}
		}else if(path.compareTo("/sensor") == 0){
			// Heart rate from the JSON channel arrives as an int; an unknown action does nothing.
			String action = dataMap.getString("action");
			switch (action) {
			case "heartrate":
				int value = dataMap.getInt("value");
				mHeartRateValue = value;
				mHeartRateConnected = true;
				break;
			}
		}
	}
}
