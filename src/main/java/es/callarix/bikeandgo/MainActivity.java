/*
 * Drives a watch-face session screen that follows a route run on the paired phone over the
 * Wearable Data Layer. Data items arriving on paths /route_info, /route, /button_info, /count,
 * /message and /finish_info choose which of six stacked layouts is shown and fill its text. Button
 * taps and heart-rate readings go back out as data items on /route_actions, /routeW and /sensor.
 * The show methods set viewToShow and call newView, which keeps one pending Runnable on the
 * main-thread handler; that Runnable slides the chosen layout in and hides the others when the
 * slide ends. The client connects in onResume, onConnected registers the data listener and sends a
 * check item, and onDestroy removes the listener.
 */
package es.callarix.bikeandgo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainActivity extends WearableActivity implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SensorEventListener {

    private static final SimpleDateFormat AMBIENT_DATE_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);
    protected RelativeLayout layoutMain;
    protected RelativeLayout layoutMain2;
    protected ImageButton btnCount;
    protected ImageButton btnOpciones;
    protected TextView lblEstadoRuta;
    protected ImageButton btnPlay;
    protected ImageButton btnPause;
    protected ImageButton btnStop;
    protected ImageButton btnConfirmarSalir;
    protected ImageButton btnCancelarSalir;
    protected TextView txtCountDown;
    protected TextView txtTimer;
    protected TextView txtSpeed;
    protected TextView txtDistance;
    protected TextView txtHeartRate;
    protected TextView txtFinalizarDistancia;
    protected TextView txtFinalizarEnergiaConsumida;
    protected TextView txtFinalizarTiempo;
    protected TextView txtFinalizarVelocidadMedia;
    protected ImageView imgHeartRateIcon;
    protected ViewGroup lyRoute;
    protected ViewGroup lyWaiting;
    protected ViewGroup lyCount;
    protected ViewGroup lyRunning;
    protected ViewGroup lyFinished;
    protected ViewGroup lyConfirmarFinalizar;
    protected FrameLayout flSegundero;
    /**
     * Layout identifiers compared against currentView and viewToShow; the switch in newView
     * matches the literals 1 to 6, so these values must stay in step with those cases.
     */
    public int VIEW_WAITING = 1;
    public int VIEW_ROUTE = 2;
    public int VIEW_COUNT = 3;
    public int VIEW_RUNNING = 4;
    public int VIEW_FINISHED = 5;
    public int VIEW_CONFIRMAR_FINALIZAR = 6;
    /**
     * currentView is the layout the last view-switch task put on screen, while viewToShow is the
     * latest requested one; they differ between a show call and the moment its posted task runs,
     * and the button handlers test currentView so a tap acts only on the layout actually shown.
     */
    public int currentView = VIEW_WAITING;
    public int viewToShow = VIEW_WAITING;
    protected SharedPreferences mSharedPreferences;
    protected Sensor mHeartRateSensor;
    protected SensorManager mSensorManager;
    /**
     * Starts at -1 so the first reading always differs from it and is sent; for example a first
     * reading of 0 gives (int) 0 != -1, so it is sent and lastHeartRate becomes 0.
     */
    protected int lastHeartRate = -1;
    /**
     * Records which heart icon is set, so onSensorChanged replaces the drawable only when a
     * reading crosses between absent and present rather than on every event.
     */
    protected boolean heartRateEnabled = false;
    /**
     * The single pending view-switch Runnable; newView removes it before posting a new one, so
     * only the most recent request runs.
     */
    protected Runnable task = null;
    protected Handler mHandler = null;
    protected boolean mVibrateEveryKm = true;
    /**
     * Set by the stop button and cleared by confirm or cancel; while true, showRunning and
     * showRunningBack pick the confirmation layout, so a running-status update from the phone does
     * not knock the user out of the confirm screen.
     */
    protected boolean confirmingExit = false;
    /**
     * Text shown in lblEstadoRuta while the count button is locked; replaced by "motivo" items on
     * /button_info.
     */
    protected String motivoNoIniciar = "Buscando señal GPS";
    private TextView txtTexto;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Guards the register and unregister calls so each listener registration is matched by at most
     * one removal.
     */
    private boolean sensorEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper so the tasks newView posts touch views on the UI thread even
        // when posted from a callback.
        mHandler = new Handler(Looper.getMainLooper());

        setContentView(R.layout.activity_main);

        setAmbientEnabled();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);

        // The "vibrate_every_km" preference defaults to true; onResume reads it again so a change
        // made in SettingsActivity takes effect on return.
        mSharedPreferences = getSharedPreferences("Settings", MODE_PRIVATE);

        mVibrateEveryKm = mSharedPreferences.getBoolean("vibrate_every_km", true);

        lyRoute = (ViewGroup) findViewById(R.id.lyRoute);
        lyWaiting = (ViewGroup) findViewById(R.id.lyWaiting);
        lyCount = (ViewGroup) findViewById(R.id.lyCount);
        lyRunning = (ViewGroup) findViewById(R.id.lyRunning);
        lyFinished = (ViewGroup) findViewById(R.id.lyFinished);
        lyConfirmarFinalizar = (ViewGroup) findViewById(R.id.lyConfirmarFinalizar);
        flSegundero = (FrameLayout) findViewById(R.id.flSegundero);

        // Only the waiting layout starts visible, matching the initial currentView of
        // VIEW_WAITING; newView later hides the others after each slide.
        lyRoute.setVisibility(View.INVISIBLE);
        lyWaiting.setVisibility(View.VISIBLE);
        lyCount.setVisibility(View.INVISIBLE);
        lyRunning.setVisibility(View.INVISIBLE);
        lyFinished.setVisibility(View.INVISIBLE);
        lyConfirmarFinalizar.setVisibility(View.INVISIBLE);

        btnCount = (ImageButton) findViewById(R.id.btnCount);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnPause = (ImageButton) findViewById(R.id.btnPause);
        btnStop = (ImageButton) findViewById(R.id.btnStop);
        btnOpciones = (ImageButton) findViewById(R.id.btnOpciones);
        btnConfirmarSalir = (ImageButton) findViewById(R.id.btnConfirmarSalir);
        btnCancelarSalir = (ImageButton) findViewById(R.id.btnCancelarSalir);
        lblEstadoRuta = (TextView) findViewById(R.id.lblEstadoRuta);
        txtCountDown = (TextView) findViewById(R.id.txtCountDown);
        txtTexto = (TextView) findViewById(R.id.txtTexto);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtSpeed = (TextView) findViewById(R.id.txtSpeed);
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        txtHeartRate = (TextView) findViewById(R.id.txtHeartRate);

        txtFinalizarDistancia = (TextView) findViewById(R.id.txtFinalizarDistancia);
        txtFinalizarEnergiaConsumida = (TextView) findViewById(R.id.txtFinalizarEnergiaConsumida);
        txtFinalizarTiempo = (TextView) findViewById(R.id.txtFinalizarTiempo);
        txtFinalizarVelocidadMedia = (TextView) findViewById(R.id.txtFinalizarVelocidadMedia);

        imgHeartRateIcon = (ImageView) findViewById(R.id.imgHeartRateIcon);

        txtCountDown.setText("");

        // The client is only built here; onResume connects it, and onConnected then registers this
        // activity as the data listener.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        btnCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnCount_Click();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPlay_Click();
            }
        });

        btnPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPause_Click();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnStop_Click();
            }
        });

        // Settings can be opened only from the waiting layout, so a route in progress cannot be
        // left through this button.
        btnOpciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentView == VIEW_WAITING) {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

        btnConfirmarSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnConfirmarSalir_Click();
            }
        });

        btnCancelarSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnCancelarSalir_Click();
            }
        });

        // Starts endless decorative animations: layoutMain turns clockwise once per 1000 ms,
        // layoutMain2 counterclockwise once per 900 ms, flSegundero turns clockwise, and the play
        // button pulses in opacity.
        layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
        layoutMain.startAnimation(setRotateAnimation());
        layoutMain2 = (RelativeLayout) findViewById(R.id.layoutMain2);
        layoutMain2.startAnimation(setRotateAnimationReverse());
        flSegundero.startAnimation(setRotateAnimation());
        btnPlay.startAnimation(setAlphaAnimation());

    }

    /**
     * Registers for heart-rate events only when the device has that sensor and no registration is
     * active, so the repeated calls from each show method do not register twice; readings arrive
     * in onSensorChanged.
     */
    public void ActivateSensor() {
        if (mHeartRateSensor != null && !sensorEnabled) {
            mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorEnabled = true;
        }
    }

    /**
     * Unregisters only after a successful ActivateSensor; on a device without the sensor
     * sensorEnabled stays false and this does nothing.
     */
    public void DeactivateSensor() {
        if (sensorEnabled) {
            mSensorManager.unregisterListener(this, mHeartRateSensor);
            sensorEnabled = false;
        }
    }

    /**
     * Builds a full 0 to 360 degree turn about the view's centre lasting 1000 ms, restarting
     * forever; the linear interpolator keeps the speed constant so restarts show no visible pause.
     * Returns the rotation itself, and each call builds a new instance, so every view gets its
     * own.
     */
    public Animation setRotateAnimation() {

        AnimationSet animationSet = new AnimationSet(true);

        RotateAnimation rotateAnimation = new RotateAnimation(
                0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation
                .setInterpolator(new LinearInterpolator(this, null));

        animationSet.addAnimation(rotateAnimation);

        return rotateAnimation;
    }

    /**
     * Fades from full opacity to 0.75 over 1000 ms and, with REVERSE repeat, back again, so one
     * full pulse takes 2000 ms and never ends.
     */
    public Animation setAlphaAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.75f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setRepeatMode(RotateAnimation.REVERSE);
        alphaAnimation.setRepeatCount(RotateAnimation.INFINITE);
        alphaAnimation
                .setInterpolator(new LinearInterpolator(this, null));
        animationSet.addAnimation(alphaAnimation);
        return alphaAnimation;
    }

    /**
     * Turns from 360 to 0 degrees, that is counterclockwise, in 900 ms, so it runs slightly faster
     * than setRotateAnimation and the two rings drift against each other.
     */
    public Animation setRotateAnimationReverse() {

        AnimationSet animationSet = new AnimationSet(true);

        RotateAnimation rotateAnimation = new RotateAnimation(
                360.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(900);
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        rotateAnimation
                .setInterpolator(new LinearInterpolator(this, null));

        animationSet.addAnimation(rotateAnimation);

        return rotateAnimation;
    }

    /**
     * Acts only while the running layout is on screen. The timestamp makes each item's content
     * differ from the last, because the data layer reports an item to the phone only when its data
     * changes; without it a second "play" after the same action would not be delivered.
     */
    public void btnPlay_Click() {
        if (currentView == VIEW_RUNNING) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_actions");
            putDataMapReq.getDataMap().putString("action", "play");
            putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
        }
    }

    /**
     * Same message shape as btnPlay_Click with action "pause", again only from the running layout.
     */
    public void btnPause_Click() {
        if (currentView == VIEW_RUNNING) {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_actions");
            putDataMapReq.getDataMap().putString("action", "pause");
            putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
        }
    }

    /**
     * Sends "count" only while the route layout is shown; this activity does not change layout
     * here, it waits for incoming /count or /route_info items to do so.
     */
    public void btnCount_Click() {
        if (currentView == VIEW_ROUTE) {
            // Create a DataMap object and send it to the data layer
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_actions");
            putDataMapReq.getDataMap().putString("action", "count");
            putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
        }
    }

    /**
     * Sends nothing: it raises confirmingExit and reuses showRunning, which then chooses the
     * confirmation layout; the phone hears of the stop only after confirmation.
     */
    public void btnStop_Click() {

        if (currentView == VIEW_RUNNING) {
            confirmingExit = true;
            showRunning();
        }

    }

    /**
     * Clears the flag before sending "stop" so the next running-status update brings back the
     * running layout rather than the confirm one; the layout itself changes only when incoming
     * data calls a show method.
     */
    public void btnConfirmarSalir_Click() {

        if (currentView == VIEW_CONFIRMAR_FINALIZAR) {
            confirmingExit = false;
            // Create a DataMap object and send it to the data layer
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/route_actions");
            putDataMapReq.getDataMap().putString("action", "stop");
            putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
        }

    }

    /**
     * Returns to the running layout sliding in from the left, the reverse direction of the slide
     * that opened the confirm screen.
     */
    public void btnCancelarSalir_Click() {

        if (currentView == VIEW_CONFIRMAR_FINALIZAR) {
            confirmingExit = false;
            showRunningBack();
        }

    }

    /**
     * Each resume resets the screen to waiting after showWaiting's 1000 ms delay and asks the
     * phone for state with a "check" item on /routeW.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mVibrateEveryKm = mSharedPreferences.getBoolean("vibrate_every_km", true);
        txtTexto.setText("Conectando...");
        showWaiting();
        // A fresh connection sends the check from onConnected once connected; an existing one
        // sends it here, so both paths end in the same item and the same prompt text.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            // Create a DataMap object and send it to the data layer
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/routeW");
            putDataMapReq.getDataMap().putString("action", "check");
            putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
            txtTexto.setText("Selecciona una ruta en tu\n" +
                    "teléfono para comenzar");
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the connection that onResume opens and the listener that onConnected adds.
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        updateDisplay();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        updateDisplay();
    }

    @Override
    public void onExitAmbient() {
        updateDisplay();
        super.onExitAmbient();
    }

    private void updateDisplay() {
    }

    /**
     * Registers the listener before sending the check so changes written after connecting are
     * delivered to onDataChanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/routeW");
        putDataMapReq.getDataMap().putString("action", "check");
        putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
        txtTexto.setText("Selecciona una ruta en tu\n" +
                "teléfono para comenzar");


    }

    @Override
    public void onConnectionSuspended(int i) {

        txtTexto.setText("Conexión suspendida");

    }

    /**
     * Handles only changed items and dispatches on the item's URI path; each path reads its own
     * DataMap keys, and deleted items are ignored.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent event : dataEventBuffer) {

            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();

                // The status key selects the layout first and the action key then selects which
                // field takes "value". For example status "started", action "speed", value "23.4"
                // shows the running layout (or the confirm one while confirmingExit) and sets
                // txtSpeed to "23.4 km/h". Any other or missing status shows the route layout.
                if (item.getUri().getPath().compareTo("/route_info") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();

                    String action = dataMap.getString("action");

                    String status = dataMap.getString("status");

                    if (status != null && status.equals("started")) {
                        showRunning();
                    } else if (status != null && status.equals("count")) {
                        showCount();
                    } else if (status != null && status.equals("finished")) {
                        showFinished();
                    } else
                    {
                        showRoute();
                    }

                    String value;

                    // Actions other than time, distance and speed change no text, though the
                    // status above has already switched the layout.
                    switch (action) {
                        case "time":

                            value = dataMap.getString("value");
                            txtTimer.setText(value);

                            break;
                        case "distance":

                            value = dataMap.getString("value");
                            txtDistance.setText(value + " km");

                            break;
                        case "speed":

                            value = dataMap.getString("value");
                            txtSpeed.setText(value + " km/h");

                            break;
                    }
                } else if (item.getUri().getPath().compareTo("/route") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String action = dataMap.getString("action");
                    String value;
                    String status = dataMap.getString("status");

                    switch (action) {
                        case "loaded":
                            value = dataMap.getString("route_name");

                            if (status != null && status.equals("started")) {
                                showRunning();
                            } else if (status != null && status.equals("count")) {
                                showCount();
                            } else if (status != null && status.equals("finished")) {
                                showFinished();
                            } else
                            {
                                showRoute();
                            }

                            break;
                        case "finish":
                            txtTexto.setText("Selecciona una ruta en tu\n" +
                                    "teléfono para comenzar");

                            showWaiting();

                            break;
                        case "kilometer":

                            kilometer();

                            break;
                    }
                } else if (item.getUri().getPath().compareTo("/button_info") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String action = dataMap.getString("action");
                    switch (action) {
                        case "lock":

                            String button = dataMap.getString("button");
                            switch (button) {
                                case "count":
                                    // A locked count button is dimmed to half opacity and the
                                    // label shows the stored reason it cannot start.
                                    btnCount.setEnabled(false);
                                    btnCount.setAlpha(0.5f);
                                    lblEstadoRuta.setText(motivoNoIniciar);
                                    break;
                            }

                            break;
                        case "unlock":
                            button = dataMap.getString("button");
                            switch (button) {
                                case "count":
                                    btnCount.setEnabled(true);
                                    btnCount.setAlpha(1.0f);
                                    lblEstadoRuta.setText("¡Todo Listo!\n" +
                                            "Pulsa para comenzar");
                                    break;
                            }

                            break;
                        case "enable":
                            button = dataMap.getString("button");
                            switch (button) {
                                // Enabling play means the session is paused: play replaces pause
                                // and flSegundero stops turning; "disable" below reverses this and
                                // restarts the rotation with a new animation.
                                case "play":
                                    btnPlay.setVisibility(View.VISIBLE);
                                    btnPause.setVisibility(View.GONE);
                                    flSegundero.clearAnimation();
                                    break;
                                case "stop":
                                    btnStop.setVisibility(View.VISIBLE);
                                    break;
                            }

                            break;
                        case "disable":
                            button = dataMap.getString("button");
                            switch (button) {
                                case "play":
                                    btnPause.setVisibility(View.VISIBLE);
                                    btnPlay.setVisibility(View.GONE);
                                    flSegundero.startAnimation(setRotateAnimation());
                                    break;
                                case "stop":
                                    btnStop.setVisibility(View.GONE);
                                    break;
                            }

                            break;
                        // Stores the new reason; while the count button is enabled the ready text
                        // stays, so the reason becomes visible only at the next lock, otherwise it
                        // is shown at once.
                        case "motivo":

                            String value = dataMap.getString("value");
                            motivoNoIniciar = value;
                            if (btnCount.isEnabled()) {
                                lblEstadoRuta.setText("¡Todo Listo!\n" +
                                        "Pulsa para comenzar");
                            } else {
                                lblEstadoRuta.setText(motivoNoIniciar);
                            }
                            break;
                    }
                } else if (item.getUri().getPath().compareTo("/count") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String action = dataMap.getString("action");
                    int value = dataMap.getInt("value");

                    switch (action) {
                        case "start":
                            txtCountDown.setText(Integer.toString(Math.abs(value)));
                            showCount();
                            break;
                        case "tick":
                            txtCountDown.setText(Integer.toString(Math.abs(value)));
                            break;
                    }
                } else if (item.getUri().getPath().compareTo("/message") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String message = dataMap.getString("message");
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    newView(0);
                } else if (item.getUri().getPath().compareTo("/finish_info") == 0) {
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    String speed = dataMap.getString("speed");
                    String time = dataMap.getString("time_route");
                    String distance = dataMap.getString("distance");
                    String energy = dataMap.getString("energy");

                    txtFinalizarDistancia.setText(distance + " km");
                    txtFinalizarEnergiaConsumida.setText(energy + " kcal");
                    txtFinalizarTiempo.setText(time);
                    txtFinalizarVelocidadMedia.setText(speed + " km/h");

                    showFinished();
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {

            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        txtTexto.setText("Conexión fallida");
    }

    /**
     * Default transition slides the new layout in from the right.
     */
    public void newView(int millisecondsDelay) {
        newView(millisecondsDelay, true);
    }

    /**
     * Cancels any pending switch and posts a new one after the delay. The Runnable reads
     * viewToShow when it runs, not when posted, so the latest show call decides the layout; if
     * that layout is already current it only clears task.
     */
    public void newView(int millisecondsDelay, boolean rightToLeft) {

        if (task != null) {
            mHandler.removeCallbacks(task);
        }

        final boolean mRightToLeft = rightToLeft;

        task = new Runnable() {
            @Override
            public void run() {
                if (currentView != viewToShow) {
                    ViewGroup ly = null;
                    // Cases match the VIEW_ constant values in order, from waiting (1) to the
                    // confirm layout (6).
                    switch (viewToShow) {
                        case 1:
                            ly = lyWaiting;
                            break;
                        case 2:
                            ly = lyRoute;
                            break;
                        case 3:
                            ly = lyCount;
                            break;
                        case 4:
                            ly = lyRunning;
                            break;
                        case 5:
                            ly = lyFinished;
                            break;
                        case 6:
                            ly = lyConfirmarFinalizar;
                            break;
                    }

                    final ViewGroup showingLayout = ly;

                    // The previous layout stays visible beneath during the 400 ms slide, and this
                    // listener hides every layout except the new one only when the slide ends.
                    ly.setLayoutAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (showingLayout != lyWaiting) {
                                lyWaiting.setVisibility(View.INVISIBLE);
                            }
                            if (showingLayout != lyCount) {
                                lyCount.setVisibility(View.INVISIBLE);
                            }
                            if (showingLayout != lyRunning) {
                                lyRunning.setVisibility(View.INVISIBLE);
                            }
                            if (showingLayout != lyFinished) {
                                lyFinished.setVisibility(View.INVISIBLE);
                            }
                            if (showingLayout != lyRoute) {
                                lyRoute.setVisibility(View.INVISIBLE);
                            }
                            if (showingLayout != lyConfirmarFinalizar) {
                                lyConfirmarFinalizar.setVisibility(View.INVISIBLE);
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Right to left starts the layout one full width to the right; the other
                    // direction starts it one width to the left.
                    if (mRightToLeft) {
                        ly.startAnimation(setLayoutAnim_slideleft());
                    } else {
                        ly.startAnimation(setLayoutAnim_slideright());
                    }
                    // The slide carries the listener: a layout animation listener hears only the
                    // children's animations.
                    ly.getAnimation().setAnimationListener(ly.getLayoutAnimationListener());
                    // Visible and brought to the front so it draws over the previous layout, which
                    // is still visible until the slide ends.
                    ly.setVisibility(View.VISIBLE);
                    ly.bringToFront();

                    // currentView changes when the slide starts, not when it ends, so the new
                    // layout's buttons respond during the 400 ms slide.
                    currentView = viewToShow;
                }

                // Marks that no switch is pending, so the next newView has nothing to remove.
                task = null;
            }
        };

        mHandler.postDelayed(task, millisecondsDelay);

    }

    /**
     * Heart-rate reading starts on the route layout, before the ride begins, and the switch runs
     * at once.
     */
    public void showRoute() {
        ActivateSensor();
        viewToShow = VIEW_ROUTE;
        newView(0);
    }

    /**
     * Stops heart-rate reading and switches after 1000 ms; any show call within that second
     * cancels it, since newView removes the pending task.
     */
    public void showWaiting() {
        DeactivateSensor();
        viewToShow = VIEW_WAITING;
        newView(1000);
    }

    public void showCount() {
        ActivateSensor();
        viewToShow = VIEW_COUNT;
        newView(0);
    }

    /**
     * Called both for a running-status update and for the stop button; confirmingExit decides
     * between the running and confirm layouts, with the default right-to-left slide.
     */
    public void showRunning() {
        ActivateSensor();

        if (confirmingExit) {
            viewToShow = VIEW_CONFIRMAR_FINALIZAR;
        } else {
            viewToShow = VIEW_RUNNING;
        }

        newView(0);
    }

    /**
     * Same choice as showRunning but slides in from the left, used when cancelling the exit.
     */
    public void showRunningBack() {
        ActivateSensor();

        if (confirmingExit) {
            viewToShow = VIEW_CONFIRMAR_FINALIZAR;
        } else {
            viewToShow = VIEW_RUNNING;
        }

        newView(0, false);
    }

    /**
     * Stops heart-rate reading and shows the summary after 1000 ms, so a quick later show call can
     * still override it.
     */
    public void showFinished() {
        DeactivateSensor();
        viewToShow = VIEW_FINISHED;
        newView(1000);
    }

    /**
     * Moves the view horizontally from 100% of its own width to its place in 400 ms, with no
     * vertical movement.
     */
    public Animation setLayoutAnim_slideleft() {

        AnimationSet animationSet = new AnimationSet(true);

        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        translateAnimation.setDuration(400);

        animationSet.addAnimation(translateAnimation);

        return translateAnimation;
    }

    /**
     * Mirror of setLayoutAnim_slideleft, starting at -100% of the width so the layout enters from
     * the left.
     */
    public Animation setLayoutAnim_slideright() {

        AnimationSet animationSet = new AnimationSet(true);

        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        translateAnimation.setDuration(400);

        animationSet.addAnimation(translateAnimation);

        return translateAnimation;
    }

    /**
     * Uses the first event value as beats per minute. Below 1 counts as no reading and shows "-"
     * with the empty heart; otherwise the value is truncated, so 72.6 shows "72 ppm".
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float heartRate = 0f;
        String heartRateText;

        if (event.values.length > 0) {
            // Extract the heart rate value from the first element
            heartRate = event.values[0];
        }

        if (heartRate < 1f) {
            heartRateText = "-";
            if (heartRateEnabled) {
                imgHeartRateIcon.setImageResource(R.drawable.corazon2);
                heartRateEnabled = false;
            }
            txtHeartRate.setText(heartRateText);
        } else {
            heartRateText = Integer.toString((int) heartRate);
            if (!heartRateEnabled) {
                imgHeartRateIcon.setImageResource(R.drawable.corazon);
                heartRateEnabled = true;
            }
            txtHeartRate.setText(heartRateText + " ppm");
        }

        // Sends only when the whole-number part changes, so readings 72.6 then 72.9 send just the
        // first; the raw float is what goes to /sensor.
        if ((int) heartRate != lastHeartRate) {
            // Create a DataMap object and send it to the data layer
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/sensor");
            putDataMapReq.getDataMap().putString("action", "heartrate");
            putDataMapReq.getDataMap().putFloat("value", heartRate);
            putDataMapReq.getDataMap().putLong("time", System.currentTimeMillis());
            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);
            lastHeartRate = (int) heartRate;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Vibrates only when the setting is on: no initial wait, 500 ms on, 50 ms off, 300 ms on; a
     * repeat index of -1 plays the pattern once.
     */
    protected void kilometer() {
        if (mVibrateEveryKm) {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, 500, 50, 300};
            v.vibrate(pattern, -1);
        }
    }

}
