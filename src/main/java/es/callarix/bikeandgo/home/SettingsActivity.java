/*
 * Builds a settings screen whose layout depends on whether DataModel reports a logged-in user.
 * Logged in, it shows Facebook and Twitter toggles, three Bluetooth LE sensor rows (heart rate,
 * cadence, speed) with a wheel size row, GPS accuracy and a countdown spinner; logged out, it
 * shows only an access entry. License, terms and privacy entries are wired in both cases. Pairing,
 * wheel selection and GPS choice happen in other activities started for a result, and
 * onActivityResult uses the request code to re-read preferences and redraw the matching row. Two
 * preference files are used: "user_prefs" holds gps_accuracy and running_count, and
 * "MisPreferencias" holds the Facebook token, the bluetooth_* device keys and wheel_size.
 */
package es.callarix.bikeandgo.home;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.share.ShareUtils;
import es.callarix.bikeandgo.share.TwitterDialogFragment;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader;
import es.callarix.bikeandgo.widgets.RobotoTextView;

import java.util.ArrayList;

public class SettingsActivity extends FragmentActivity implements TwitterDialogFragment.TwitterDialogInterface {
	/**
	 * Request code for the GPS accuracy screen. onActivityResult compares against it before any
	 * other code, so no other launch in this class may reuse 0.
	 */
	protected final static int GPS_ACCURACY = 0;

    /**
     * Each check row shows its state twice: the checked flag, and the right-hand compound drawable
     * chosen from imgCheckSelected or imgCheckUnSelected. Every change in this class updates both
     * together. These fields are assigned only in the logged-in branch of onCreate.
     */
    protected CheckedTextView mFbCheck;
    protected CheckedTextView mTwCheck;
    protected CheckedTextView mHeartRateCheck;
    protected CheckedTextView mCadenceCheck;
    protected CheckedTextView mSpeedCheck;
    protected RobotoTextView mWheelSize;

    /**
     * Refers to the "user_prefs" file, which holds gps_accuracy and running_count. It is set only
     * when the logged-in layout is built.
     */
    protected SharedPreferences sharedPrefs;

    /**
     * Label of the GPS row. Its text is the GPS label string followed by the current accuracy
     * name, and it is rewritten when the GPS screen returns.
     */
    private TextView settingsGpsView;

	/**
	 * Created in onCreate before any Facebook tap is possible. onActivityResult passes every
	 * result to it, and that is how the callback registered on the shared LoginManager receives
	 * the outcome of a login.
	 */
	protected CallbackManager mCallbackManager;

    /**
     * Drawable resource ids for the check icon. They stay 0 until the logged-in branch of onCreate
     * sets them, so they must be set before any row icon is drawn.
     */
    protected int imgCheckUnSelected;
    protected int imgCheckSelected;

    /**
     * Shared listener for the Facebook and Twitter rows. It flips the row and redraws its icon
     * first, then acts on the new state. Checking Twitter opens the auth dialog, and unchecking it
     * removes the stored authorization.
     */
    private View.OnClickListener checkOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            CheckedTextView check = (CheckedTextView)v;
            // The toggle happens before the branches below, so every isChecked() call in them sees
            // the state after the tap.
            check.setChecked(!check.isChecked());
            int img = (check.isChecked() ? imgCheckSelected : imgCheckUnSelected);
            check.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);

            if( v.getId() == R.id.settings_connect_twitter ) {
                if(check.isChecked()){
                    // The outcome comes back through onLoggingSuccess or onLoggingCanceled. Both
                    // re-read the real authorization, so a cancelled dialog turns the row off
                    // again.
                    ShareUtils.showTwitterAuthDialog(getSupportFragmentManager(), SettingsActivity.this);
                } else {
                    ShareUtils.removeTwitterAuth(SettingsActivity.this);
                }
            } else if( v.getId() == R.id.settings_connect_facebook ) {
                if(check.isChecked()){
                    final LoginManager manager = LoginManager.getInstance();

                    // If the SDK already holds an access token, this tap only logs out of the SDK.
                    // The row stays checked, and the "facebook" preference is not touched.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        manager.logOut();
                    }else {
                        // Only the public_profile read permission is requested.
                        ArrayList<String> permissions = new ArrayList<String>();
                        permissions.add("public_profile");
                        // The callback is registered on the LoginManager singleton each time this
                        // path runs. It fires when mCallbackManager is given the login result in
                        // onActivityResult.
                        manager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                                SharedPreferences.Editor pst=prefs.edit();
                                // Stores the token string under "facebook" in MisPreferencias.
                                // onCreate checks this key to show the row as connected on the
                                // next visit.
                                pst.putString("facebook", AccessToken.getCurrentAccessToken().getToken());
                                pst.commit();
                                mFbCheck.setChecked(true);
                                mFbCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgCheckSelected, 0);
                            }

                            @Override
                            public void onCancel() {
                                // The row was already flipped to checked by the tap, so a cancel
                                // has to revert both the flag and the icon before the error toast
                                // is shown.
                                mFbCheck.setChecked(false);
                                mFbCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgCheckUnSelected, 0);
                                showFbErrorToast();
                            }

                            @Override
                            public void onError(FacebookException e) {
                                // Same revert as on cancel, so a failed login never leaves the row
                                // looking connected.
                                mFbCheck.setChecked(false);
                                mFbCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgCheckUnSelected, 0);
                                showFbErrorToast();
                            }
                        });
                        // Starts the SDK login flow. Its result arrives later through
                        // onActivityResult, which forwards it to mCallbackManager.
                        manager.logInWithReadPermissions(SettingsActivity.this, permissions);
                    }

                }else{
                    // Unchecking logs out of the SDK and removes both Facebook keys from
                    // MisPreferencias. Without this, onCreate would show the row as connected
                    // again.
                    final LoginManager manager = LoginManager.getInstance();
                    manager.logOut();
                    SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.remove("facebook");
                    ed.remove("facebook_token_exp");
                    ed.commit();

                    // Click handlers already run on the UI thread, so this Runnable runs at once.
                    // It sets the unchecked state and icon again.
                    runOnUiThread( new Runnable() {
                        public void run() {
                            mFbCheck.setChecked(false);
                            mFbCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, imgCheckUnSelected, 0);
                        }
                    });
                }
            }
        }
    };

    /**
     * Navigation listener that maps a view id to the activity it opens. Three entries also log a
     * Flurry event after starting their activity.
     */
    private View.OnClickListener optionOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i;
            switch(v.getId()){
                case R.id.settings_edit:
                    i = new Intent(SettingsActivity.this, ProfileEditActivity.class);
                    startActivity(i);
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_ajustes_modificar_perfil));
                    break;
                case R.id.settings_gps:
                    i = new Intent(SettingsActivity.this, SettingsGpsActivity.class);
                    // Only the GPS screen is started for a result. onActivityResult reads the
                    // chosen accuracy from the returned Intent under request code GPS_ACCURACY.
                    startActivityForResult(i, GPS_ACCURACY);
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_ajustes_precision_gps));
                    break;
                case R.id.settings_search:
                    i = new Intent(SettingsActivity.this, SettingsSearchActivity.class);
                    startActivity(i);
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_ajustes_buscar_amigos));
                    break;
                // Licenses, terms and privacy all open TermsActivity. They differ only in the
                // TYPE_KEY extra, which selects the content to show.
                case R.id.settings_licenses:
                    i = new Intent(SettingsActivity.this, TermsActivity.class);
                    i.putExtra(TermsActivity.TYPE_KEY, TermsActivity.TYPE_LICENSES);
                    startActivity(i);
                    break;
                case R.id.settings_tos:
                    i = new Intent(SettingsActivity.this, TermsActivity.class);
                    i.putExtra(TermsActivity.TYPE_KEY, TermsActivity.TYPE_CONDITIONS);
                    startActivity(i);
                    break;
                case R.id.settings_pp:
                    i = new Intent(SettingsActivity.this, TermsActivity.class);
                    i.putExtra(TermsActivity.TYPE_KEY, TermsActivity.TYPE_PRIVACY);
                    startActivity(i);
                    break;
                // Entry from the logged-out layout. finish() removes this screen, so pressing back
                // in LoginActivity does not return to the logged-out settings.
                case R.id.settings_acess:
                    i = new Intent(SettingsActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The two layouts contain different views. Everything inside this branch looks up ids that
		// exist only in settings_withlogin, so none of these fields is set when the user is logged
		// out.
		if(DataModel.get(this).isLoggedIn()) {
			setContentView(R.layout.settings_withlogin);
			
			// Must exist before the Facebook row can be tapped, because the login callback is
			// registered against it.
			mCallbackManager = CallbackManager.Factory.create();

            // Must be set before any setCompoundDrawablesWithIntrinsicBounds call below. Otherwise
            // the rows would get resource id 0, which means no drawable.
            imgCheckSelected = R.drawable.check_light_selected;
            imgCheckUnSelected = R.drawable.check_light_unselected;

			mFbCheck = (CheckedTextView)findViewById(R.id.settings_connect_facebook);
			mTwCheck = (CheckedTextView)findViewById(R.id.settings_connect_twitter);
            mHeartRateCheck = (CheckedTextView) findViewById(R.id.settings_heartrate);
            mCadenceCheck = (CheckedTextView) findViewById(R.id.settings_cadence);
            mSpeedCheck = (CheckedTextView) findViewById(R.id.settings_speed);
			View settingsEditView = findViewById(R.id.settings_edit);
			settingsGpsView = (TextView) findViewById(R.id.settings_gps);
			Spinner settingsCountView = (Spinner) findViewById(R.id.settings_count);
			View settingsSearch = findViewById(R.id.settings_search);

            mWheelSize = (RobotoTextView) findViewById(R.id.wheel_size);

            // "user_prefs" is a different file from "MisPreferencias", which is opened further
            // down for sensors, wheel size and Facebook.
            sharedPrefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
			
			mFbCheck.setOnClickListener(checkOnClickListener);
			mTwCheck.setOnClickListener(checkOnClickListener);
			
			settingsEditView.setOnClickListener(optionOnClickListener);
			settingsGpsView.setOnClickListener(optionOnClickListener);
			// If no accuracy has been saved yet, the label shows the gps_state_2 string as the
			// default.
			settingsGpsView.setText( getString(R.string.text_settings_gps) + " " + sharedPrefs.getString("gps_accuracy", getString(R.string.gps_state_2)) );
			settingsSearch.setOnClickListener(optionOnClickListener);
			
			// Spinner items are built by SpinnerArrayLoader from two parallel resource arrays of
			// ids and values.
			final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterCount = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(this, R.layout.spinner_default, SpinnerArrayLoader.getItems(this, R.array.count_ids, R.array.count_values));
			adapterCount.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			settingsCountView.setAdapter(adapterCount);
			
			// Preselects the stored countdown by building a probe item with id -1 and text
			// "<seconds> s", for example "10 s" when nothing is stored. ArrayAdapter.getPosition
			// finds it with equals and returns -1 when no item matches.
			int spinnerPosition = adapterCount.getPosition( new SpinnerArrayLoader.SpinnerItem(-1, sharedPrefs.getInt( "running_count" , 10) + " s") );
			settingsCountView.setSelection(spinnerPosition);
        	settingsCountView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_ajustes_cuenta_atras));
					// The seconds are parsed from the item's text by taking the part before the
					// first space. For example, "15 s" splits into "15", which is saved as
					// running_count 15.
					int value = Integer.parseInt( adapterCount.getItem(arg2).value.split(" ")[0] );
					SharedPreferences.Editor spe = sharedPrefs.edit();
                	spe.putInt( "running_count" , value);
                	spe.commit();
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
        	});

            // The Twitter row starts from ShareUtils' stored authorization, not from any
            // preference in this class.
            mTwCheck.setChecked(ShareUtils.isTwitterAuthorized(this));
            int img = (mTwCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
            mTwCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);

            // Holds the sensor device keys, wheel_size and the Facebook token. It is final so the
            // anonymous listeners below can read and write it.
            final SharedPreferences sharedPreferences = this.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

            // The heart rate row starts checked only when a device value is stored under
            // bluetooth_heartrate.
            String heartRateDevice = sharedPreferences.getString("bluetooth_heartrate",null);
            if (heartRateDevice != null && heartRateDevice != ""){
                mHeartRateCheck.setChecked(true);
                img = (mHeartRateCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
                mHeartRateCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
            }
            // Lets the AlertDialog.Builder inside the anonymous listeners get the activity, since
            // there `this` is the listener.
            final SettingsActivity activity = this;
            mHeartRateCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //El boton funciona como un toggle: activar/desactivar pulsómetro

                    String heartRateDevice = sharedPreferences.getString("bluetooth_heartrate", null);
                    if (heartRateDevice != null && heartRateDevice != "") {
                        //Si no es null significa que hay un pulsometro emparejado

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // Writing null with SharedPreferences.Editor removes the key. The next
                        // getString returns the null default, so the row reads as unpaired.
                        editor.putString("bluetooth_heartrate", null);
                        editor.commit();

                        mHeartRateCheck.setChecked(false);
                        int img = (mHeartRateCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
                        mHeartRateCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);

                    }else{
                        //Si está a null significa que no hay un pulsometro emparejado, con lo cual iniciamos la actividad que realiza el emparejado

                        // Use this check to determine whether BLE is supported on the device.
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            // Shown when the device lacks the BLE feature. Below API 18
                            // (JELLY_BEAN_MR2) the message says a newer Android is needed;
                            // otherwise it says the device does not support BLE.
                            AlertDialog ad = new AlertDialog.Builder(activity).create();
                            ad.setCancelable(false);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                ad.setMessage("Se requiere Android 4.3 o posterior para utilizar dispositivos Bluetooth Low Energy.");
                            }else {
                                ad.setMessage("Su dispositivo no es compatible con dispositivos Bluetooth Low Energy.");
                            }
                            ad.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            });
                            ad.show();
                        }else {
                            // A static field tells the selection screen which sensor is being
                            // paired. onActivityResult also reads it after Bluetooth is switched
                            // on, to choose the request code.
                            BluetoothDeviceSelectionActivity.modifyingService = "heartRate";

                            final BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            // If there is no adapter or Bluetooth is off, the system is asked to
                            // enable it under request code 100. The pairing screen is then started
                            // from onActivityResult only if the user agrees.
                            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                                final int REQUEST_ENABLE_BT = 100;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            } else {
                                Intent i = new Intent(SettingsActivity.this, BluetoothDeviceSelectionActivity.class);
                                // Request code 20 is the heart rate code. onActivityResult uses it
                                // to re-read bluetooth_heartrate and redraw this row.
                                startActivityForResult(i, 20);
                            }
                        }
                    }
                }
            });

            // The cadence row follows the same pattern as heart rate, with key bluetooth_cadence
            // and request code 30.
            String cadenceDevice = sharedPreferences.getString("bluetooth_cadence",null);
            if (cadenceDevice != null && cadenceDevice != ""){
                mCadenceCheck.setChecked(true);
                img = (mCadenceCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
                mCadenceCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
            }
            mCadenceCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //El boton funciona como un toggle: activar/desactivar sensor de cadencia

                    String cadenceDevice = sharedPreferences.getString("bluetooth_cadence", null);
                    // A stored value means a sensor is paired, so the tap forgets it by writing
                    // null. Otherwise the tap goes through the BLE check and the pairing flow.
                    if (cadenceDevice != null && cadenceDevice != "") {
                        //Si no es null significa que hay un sensor de cadencia emparejado

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("bluetooth_cadence", null);
                        editor.commit();

                        mCadenceCheck.setChecked(false);
                        int img = (mCadenceCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
                        mCadenceCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);

                    }else{
                        //Si está a null significa que no hay un sensor de cadencia emparejado, con lo cual iniciamos la actividad que realiza el emparejado

                        // Use this check to determine whether BLE is supported on the device.
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            AlertDialog ad = new AlertDialog.Builder(activity).create();
                            ad.setCancelable(false);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                ad.setMessage("Se requiere Android 4.3 o posterior para utilizar dispositivos Bluetooth Low Energy.");
                            }else {
                                ad.setMessage("Su dispositivo no es compatible con dispositivos Bluetooth Low Energy.");
                            }
                            ad.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            });
                            ad.show();
                        }else {
                            // Marks cadence as the sensor being paired, for the selection screen
                            // and for the Bluetooth enable result.
                            BluetoothDeviceSelectionActivity.modifyingService = "cadence";

                            final BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                                final int REQUEST_ENABLE_BT = 100;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            } else {
                                Intent i = new Intent(SettingsActivity.this, BluetoothDeviceSelectionActivity.class);
                                // Request code 30 makes onActivityResult re-read bluetooth_cadence
                                // after the selection screen closes.
                                startActivityForResult(i, 30);
                            }
                        }
                    }
                }
            });

            // The speed row uses key bluetooth_speed and request code 40. Its state also decides
            // whether the wheel size row is shown.
            String speedDevice = sharedPreferences.getString("bluetooth_speed",null);
            if (speedDevice != null && speedDevice != ""){
                mSpeedCheck.setChecked(true);
                img = (mSpeedCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
                mSpeedCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
            }
            mSpeedCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //El boton funciona como un toggle: activar/desactivar sensor de velocidad

                    String speedDevice = sharedPreferences.getString("bluetooth_speed", null);
                    if (speedDevice != null && speedDevice != "") {
                        //Si no es null significa que hay un sensor de velocidad emparejado

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("bluetooth_speed", null);
                        editor.commit();

                        mSpeedCheck.setChecked(false);
                        int img = (mSpeedCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
                        mSpeedCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);

                        // The wheel size row is only relevant while a speed sensor is paired. The
                        // row was just unchecked, so this hides it.
                        if( mSpeedCheck.isChecked() ) {
                            mWheelSize.setVisibility(View.VISIBLE);
                        } else {
                            mWheelSize.setVisibility(View.GONE);
                        }

                    }else{
                        //Si está a null significa que no hay un sensor de velocidad emparejado, con lo cual iniciamos la actividad que realiza el emparejado

                        // Use this check to determine whether BLE is supported on the device.
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            AlertDialog ad = new AlertDialog.Builder(activity).create();
                            ad.setCancelable(false);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                ad.setMessage("Se requiere Android 4.3 o posterior para utilizar dispositivos Bluetooth Low Energy.");
                            }else {
                                ad.setMessage("Su dispositivo no es compatible con dispositivos Bluetooth Low Energy.");
                            }
                            ad.setButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            });
                            ad.show();
                        }else {
                            // Marks speed as the sensor being paired, for the selection screen and
                            // for the Bluetooth enable result.
                            BluetoothDeviceSelectionActivity.modifyingService = "speed";

                            final BluetoothManager bluetoothManager =
                                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                                final int REQUEST_ENABLE_BT = 100;
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            } else {
                                Intent i = new Intent(SettingsActivity.this, BluetoothDeviceSelectionActivity.class);
                                // Request code 40 makes onActivityResult re-read bluetooth_speed
                                // and update the wheel size row's visibility with it.
                                startActivityForResult(i, 40);
                            }
                        }
                    }
                }
            });

            // Sets the wheel row's starting visibility from the speed row's state, which was
            // decided above from the stored preference.
            if( mSpeedCheck.isChecked() ) {
                mWheelSize.setVisibility(View.VISIBLE);
            } else {
                mWheelSize.setVisibility(View.GONE);
            }
            // Shows the stored wheel size in millimetres, or the 2000 mm default text when none is
            // stored.
            String wheel_size = sharedPreferences.getString("wheel_size",null);
            if( wheel_size != null && wheel_size != "" ) {
                mWheelSize.setText( String.format("Tamaño de la rueda: %s mm", wheel_size) );
            } else {
                mWheelSize.setText( String.format("Tamaño de la rueda: 2000 mm", wheel_size) );
            }
            mWheelSize.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to "2000" when nothing is stored. The value then goes through the
                    // static WheelSizeSelectorActivity.selectedValue, which the selector starts
                    // from and which onActivityResult reads back under code 80.
                    String wheel_size = sharedPreferences.getString("wheel_size",null);
                    if( wheel_size == null || wheel_size == "" ) {
                        wheel_size = "2000";
                    }
                    int iWheelSize = Integer.parseInt(wheel_size);

                    WheelSizeSelectorActivity.selectedValue = iWheelSize;
                    Intent i = new Intent(SettingsActivity.this, WheelSizeSelectorActivity.class);
                    startActivityForResult(i, 80);
                }
            });

			// The Facebook row is checked when a token is stored under "facebook".
			if(sharedPreferences.getString("facebook", null) != null) {
				mFbCheck.setChecked(true);
				img = (mFbCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
				mFbCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
				
				Boolean LogueadoConFacebook = false;
				// If the current user signed in with Facebook, the row is disabled, so the sharing
				// link cannot be removed from here. Any exception while reading the user counts as
				// not signed in with Facebook.
				try {LogueadoConFacebook = DataModel.get(getApplicationContext()).getCurrentUser().getSignInWithFacebook();}catch(Exception e) {LogueadoConFacebook = false;}		
				if(LogueadoConFacebook) {
					mFbCheck.setEnabled(false);
				}	
			}
		}else {
			// The logged-out layout only wires the access entry. mCallbackManager, the check rows
			// and sharedPrefs stay unset.
			setContentView(R.layout.settings_withoutlogin);
			
			findViewById(R.id.settings_acess).setOnClickListener(optionOnClickListener);
		}
		
		// These three ids are wired after both branches, so both layouts must contain them.
		findViewById(R.id.settings_licenses).setOnClickListener(optionOnClickListener);
		findViewById(R.id.settings_tos).setOnClickListener(optionOnClickListener);
		findViewById(R.id.settings_pp).setOnClickListener(optionOnClickListener);
		
	}


    /**
     * Posts the toast through runOnUiThread, so it can be called from the Facebook SDK callbacks
     * as well as from click handlers.
     */
    protected void showFbErrorToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        SettingsActivity.this,
                        "Error configurando Facebook. Por favor, aseg\ufffdrese de que dispone de conexi\ufffdn a internet", Toast.LENGTH_LONG)
                    .show();
            }
        });
    }

    /**
     * TwitterDialogInterface callback. It re-reads the real authorization instead of assuming
     * success, so the row always matches ShareUtils.
     */
    public void onLoggingSuccess() {
        mTwCheck.setChecked(ShareUtils.isTwitterAuthorized(this));
        int img = (mTwCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
        mTwCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
    }

    /**
     * On cancel the row is also re-read from ShareUtils. The row was flipped to checked before the
     * dialog opened, so this turns it off again.
     */
    public void onLoggingCanceled() {
        mTwCheck.setChecked(ShareUtils.isTwitterAuthorized(this));
        int img = (mTwCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
        mTwCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);   
	    // Every result is forwarded to the Facebook CallbackManager first, whatever its request
	    // code. The SDK login result reaches the registered callback only this way.
	    mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // Must equal the 100 used by the three sensor listeners when they ask for Bluetooth to be
        // enabled.
        final int REQUEST_ENABLE_BT = 100;

	    if(requestCode == GPS_ACCURACY) {
	    	// Reads the accuracy name returned by the GPS screen, updates the label, and saves it
	    	// in user_prefs so the next onCreate shows the same value.
	    	String gpsAccuracy = data.getStringExtra("gps_accuracy");
	    	settingsGpsView.setText( getString(R.string.text_settings_gps) + " " + gpsAccuracy );
	    	
			SharedPreferences.Editor spe = sharedPrefs.edit();
        	spe.putString( "gps_accuracy" , gpsAccuracy);
        	spe.commit();
	    } else if(requestCode == REQUEST_ENABLE_BT) {
            // Only when the user agreed to turn Bluetooth on is the pairing screen opened. If they
            // refused, the sensor row is left unchanged.
            if(resultCode == RESULT_OK){
                Intent i = new Intent(this, BluetoothDeviceSelectionActivity.class);
                // The same request code as the sensor's own tap, so its row is read again.
                String sensor = BluetoothDeviceSelectionActivity.modifyingService;
                // Maps the pending sensor to its request code: "heartRate" gives 20, "cadence"
                // gives 30, and anything else gives 40.
                startActivityForResult(i, "heartRate".equals(sensor) ? 20 : "cadence".equals(sensor) ? 30 : 40);
            }
        }else if(requestCode == 20) {
            // Codes 20, 30 and 40 ignore resultCode. Each re-reads its sensor key from
            // MisPreferencias, so the row reflects whatever the selection screen stored, including
            // nothing.
            SharedPreferences sharedPreferences = this.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

            String heartRateDevice  = sharedPreferences.getString("bluetooth_heartrate",null);
            if(heartRateDevice != null && heartRateDevice != ""){
                mHeartRateCheck.setChecked(true);
            }else{
                mHeartRateCheck.setChecked(false);
            }

            int img = (mHeartRateCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
            mHeartRateCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
        }else if(requestCode == 30) {
            SharedPreferences sharedPreferences = this.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

            // Same re-read for the cadence key after its selection screen closes.
            String cadenceDevice  = sharedPreferences.getString("bluetooth_cadence",null);
            if(cadenceDevice != null && cadenceDevice != ""){
                mCadenceCheck.setChecked(true);
            }else{
                mCadenceCheck.setChecked(false);
            }

            int img = (mCadenceCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
            mCadenceCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
        }else if(requestCode == 40) {
            SharedPreferences sharedPreferences = this.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);

            // Same re-read for the speed key. Unlike the other two, it also updates the wheel size
            // row below.
            String speedDevice = sharedPreferences.getString("bluetooth_speed",null);
            if(speedDevice != null && speedDevice != ""){
                mSpeedCheck.setChecked(true);
            }else{
                mSpeedCheck.setChecked(false);
            }

            int img = (mSpeedCheck.isChecked() ? imgCheckSelected : imgCheckUnSelected);
            mSpeedCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);

            // Keeps the wheel size row in step with the speed row after pairing, as onCreate does
            // on start.
            if( mSpeedCheck.isChecked() ) {
                mWheelSize.setVisibility(View.VISIBLE);
            } else {
                mWheelSize.setVisibility(View.GONE);
            }
        } else if( requestCode == 80 ) {
            // Only a confirmed selection is saved. The static selectedValue is formatted with %d,
            // for example 2100 becomes "2100", stored as wheel_size, and shown as "Tamaño de la
            // rueda: 2100 mm".
            if(resultCode == RESULT_OK){
                SharedPreferences sharedPreferences = this.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("wheel_size", String.format("%d", WheelSizeSelectorActivity.selectedValue));
                editor.commit();

                mWheelSize.setText( String.format("Tamaño de la rueda: %d mm", WheelSizeSelectorActivity.selectedValue) );
            }
        }
	}
}
