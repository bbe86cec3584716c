/*
 * Checks a route, given by the "URL" intent extra, against the server, fills an upload form with
 * its name, description, bike type, difficulties and derived stats, then uploads it with the
 * form's values. Control goes from onCreate to a background check, then back to the main thread to
 * fill the form; a route flagged perico has its save button clicked programmatically, while any
 * other route waits for the user to edit and save. The spinner listeners and the server response
 * share the tipoBici, dificultadT and dificultadF fields that the upload sends. The result is 999
 * when the check fails and 1000 after a successful upload.
 */
package es.callarix.bikeandgo.perico;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.RobotoButton;

import java.text.NumberFormat;

public class PericoUploadRouteActivity extends Activity {

    /**
     * Loading overlay and form container; only the non-perico path swaps them, hiding the overlay
     * and showing the form.
     */
    protected RelativeLayout layoutLoading;
    protected RelativeLayout layoutLoaded;
    protected View loader;

    protected TextView textoVelocidad;
    protected TextView textoKcal;
    protected TextView textoDistancia;
    protected TextView textoTiempo;
    protected EditText nombreEdit;
    protected Spinner dificultadTEdit;
    protected Spinner dificultadFEdit;
    protected EditText descripcionEdit;

    protected BGRoute route;

    protected BGRouteActivity activity;

    protected RobotoButton btnGuardar;
    protected RobotoButton btnDescartar;
    /**
     * Ids last chosen in the three spinners or copied from the server's route; the save click
     * sends these fields rather than reading the spinners again.
     */
    protected int tipoBici;
    protected int dificultadT;
    protected int dificultadF;

    /**
     * Route reference from the "URL" extra, passed to both the check and the upload.
     */
    protected String routeURL;

    private Spinner tipoBiciSpinner;

    /**
     * User weight, or 0 when the profile has none; calConsumed replaces 0 with 70.
     */
    private float peso;

    /**
     * Flags copied from the server's ruta object; they decide whether saving happens automatically
     * and what follows a failed or successful upload.
     */
    private boolean isPericoRoute = false;
    private boolean isPericoEvent = false;

    /**
     * Builds the form, wires the spinners and buttons, and starts the server check; the check's
     * results reach the views only after onCreate returns, because they are posted to the main
     * looper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras;
        if (getIntent() == null) {
            extras = null;
        }
        else {
            extras = getIntent().getExtras();
        }

        DataModel model = DataModel.get(this);
        BGUser u = model.getCurrentUser();
        peso = u.getPeso() == null ? 0 : u.getPeso().floatValue();

        setContentView(R.layout.upload_perico_route);

        layoutLoading = (RelativeLayout) findViewById(R.id.loadingView);
        layoutLoaded = (RelativeLayout) findViewById(R.id.dataLoaded);
        loader = findViewById(R.id.loading);

        textoVelocidad = (TextView) findViewById(R.id.texto_vel_media);
        textoKcal = (TextView) findViewById(R.id.texto_kcal_consumidas);
        textoDistancia = (TextView) findViewById(R.id.texto_km_recorridos);
        textoTiempo = (TextView) findViewById(R.id.texto_tiempo_empleado);

        nombreEdit = (EditText) findViewById(R.id.running_finish_layout_title_data);
        dificultadTEdit = (Spinner) findViewById(R.id.routes_data_listview_row_title_dificultad_tecnica);
        dificultadFEdit = (Spinner) findViewById(R.id.routes_data_listview_row_title_dificultad_fisica);
        descripcionEdit = (EditText) findViewById(R.id.running_milestone_layout_desc_body);

        tipoBiciSpinner = (Spinner)findViewById(R.id.routes_data_listview_row_title);

        // Each adapter's items come from a pair of id and label arrays; getPosition uses
        // ArrayAdapter's indexOf, so finding a new SpinnerItem built from an id relies on
        // SpinnerItem's equals.
        final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterTipoBici = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(this, R.layout.spinner_ruta_dificultad,
                SpinnerArrayLoader.getItems(this,R.array.bicis_ids,R.array.bicis_values));
        adapterTipoBici.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tipoBiciSpinner.setAdapter(adapterTipoBici);
        // Starts on the user's own bike type; the server's value replaces it once the check
        // succeeds.
        int spinnerPosition = adapterTipoBici.getPosition(new SpinnerArrayLoader.SpinnerItem(u.getTipobici_id()));
        tipoBiciSpinner.setSelection(spinnerPosition);

        // The two difficulty spinners use separate adapters over the same arrays, so each keeps
        // its own selection.
        final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterDificultadT = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(this, R.layout.spinner_ruta_dificultad,
                SpinnerArrayLoader.getItems(this,R.array.rutas_dificultad_ids,R.array.rutas_dificultad_values));
        adapterDificultadT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dificultadTEdit.setAdapter(adapterDificultadT);

        final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterDificultadF = new ArrayAdapter<SpinnerArrayLoader.SpinnerItem>(this, R.layout.spinner_ruta_dificultad,
                SpinnerArrayLoader.getItems(this,R.array.rutas_dificultad_ids,R.array.rutas_dificultad_values));
        adapterDificultadF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dificultadFEdit.setAdapter(adapterDificultadF);

        // Each listener stores the selected item's id, not its position, so the field holds the
        // value the upload expects.
        tipoBiciSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, final long id) {
                tipoBici = adapterTipoBici.getItem(position).id;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        dificultadTEdit.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, final long id) {
                dificultadT = adapterDificultadT.getItem(position).id;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        dificultadFEdit.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, final long id) {
                dificultadF = adapterDificultadF.getItem(position).id;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });

        routeURL = extras.getString("URL");

        // Network work runs off the main thread; the Handler on the main looper brings the outcome
        // back so the views are touched only there.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Handler mainHandler = new Handler(getMainLooper());

                DataModel model = DataModel.get(PericoUploadRouteActivity.this);
                final JsonElement item = model.checkPericoRoute(routeURL);
                // A response counts as good only if it exists, has no "error" key and its "status"
                // is "ok"; anything else, a null response included, takes the else branch.
                if ((item != null) && (item.getAsJsonObject().get("error") == null) && (item.getAsJsonObject().get("status") != null)
                        && (item.getAsJsonObject().get("status").getAsString().equals("ok"))) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NumberFormat nf = NumberFormat.getInstance();
                            // One fraction digit, no grouping and the default locale's separators:
                            // 12345 m shows as 12.3, or 12,3 in a locale using commas.
                            nf.setMaximumFractionDigits(1);
                            nf.setGroupingUsed(false);

                            // Defaults used when the response lacks data: empty texts, id 2 for
                            // bike type and both difficulties, and zero stats.
                            String nombre = "";
                            String descripcion = "";
                            int tipo_bici = 2;
                            int dificultad_tecnica = 2;
                            int dificultad_fisica = 2;
                            float velocidad_media = 0;
                            float distancia = 0;
                            long tiempo_estimado = 0;
                            float kiloCalorias = 0;

                            // Fields are read in order, and the first missing or mistyped one
                            // throws, so values read before it are kept while the rest, the
                            // calories included, stay at their defaults.
                            try {
                                isPericoRoute = item.getAsJsonObject().get("ruta").getAsJsonObject().get("perico").getAsBoolean();
                                isPericoEvent = item.getAsJsonObject().get("ruta").getAsJsonObject().get("perico_evento").getAsBoolean();
                                nombre = item.getAsJsonObject().get("ruta").getAsJsonObject().get("nombre").getAsString();
                                descripcion = item.getAsJsonObject().get("ruta").getAsJsonObject().get("descripcion").getAsString();
                                tipo_bici = item.getAsJsonObject().get("ruta").getAsJsonObject().get("tipobici_id").getAsInt();
                                dificultad_tecnica = item.getAsJsonObject().get("ruta").getAsJsonObject().get("dificultad_tecnica_id").getAsInt();
                                dificultad_fisica = item.getAsJsonObject().get("ruta").getAsJsonObject().get("dificultad_fisica_id").getAsInt();
                                velocidad_media = item.getAsJsonObject().get("ruta").getAsJsonObject().get("velocidad_media").getAsFloat();
                                distancia = item.getAsJsonObject().get("ruta").getAsJsonObject().get("distancia").getAsFloat();
                                tiempo_estimado = item.getAsJsonObject().get("ruta").getAsJsonObject().get("tiempo_estimado").getAsLong();

                                // The speed goes in km/h, as calConsumed's bands are, and
                                // tiempo_estimado is divided by 60 before it is passed as time.
                                // For example, 1800 becomes 30.0. An inclination of -1 is passed,
                                // but calConsumed does not use it.
                                kiloCalorias = calConsumed(fromMettersSecondsToKilometersHour(velocidad_media), peso, (float) -1.0, (float) tiempo_estimado / 60);
                            }
                            catch (Exception e) {
                                // NO aqui salta cuando no hay datos.
                            }

                            nombreEdit.setText(nombre);
                            descripcionEdit.setText(descripcion);
                            // The spinners move to the server's ids, found the same way as the
                            // user's default bike type.
                            int spinnerPosition = adapterTipoBici.getPosition(new SpinnerArrayLoader.SpinnerItem(tipo_bici));
                            tipoBiciSpinner.setSelection(spinnerPosition);
                            dificultadTEdit.setSelection(adapterDificultadT.getPosition(new SpinnerArrayLoader.SpinnerItem(dificultad_tecnica)));
                            dificultadFEdit.setSelection(adapterDificultadF.getPosition(new SpinnerArrayLoader.SpinnerItem(dificultad_fisica)));
                            // The spinner listeners fire only once the form is laid out, which a
                            // perico route's form never is, so the upload's values are set here.
                            tipoBici = tipo_bici;
                            dificultadT = dificultad_tecnica;
                            dificultadF = dificultad_fisica;

                            // Calories are cut to an int, not rounded: 294.9 shows as 294.
                            String kiloCaloriasStr = String.valueOf( (int) kiloCalorias);
                            textoKcal.setText(kiloCaloriasStr);
                            // Speed arrives in m/s and is shown in km/h: 5 m/s shows as 18.
                            textoVelocidad.setText("" + nf.format(fromMettersSecondsToKilometersHour(velocidad_media)));
                            textoTiempo.setText(Utils.getTimeStr(tiempo_estimado));
                            // Distance arrives in metres and is shown in km.
                            textoDistancia.setText("" + nf.format(distancia / 1000));

                            // A perico route skips the form: the click is posted again to the main
                            // queue, so it runs after this runnable returns, and the loading view
                            // stays up during the upload.
                            if (isPericoRoute) {
                                final Handler mainHandler = new Handler(getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // btnGuardar is assigned further down in onCreate, but
                                        // this code runs only after onCreate has returned, so the
                                        // field is set by then.
                                        btnGuardar.callOnClick();

                                    }
                                });
                            }
                            else {
                                loader.setVisibility(View.GONE);
                                layoutLoading.setVisibility(View.GONE);
                                layoutLoaded.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                }
                else {
                    // 999 tells the caller the route failed the check; the form is never shown.
                    setResult(999);
                    finish();
                }
            }
        });

        btnGuardar = (RobotoButton) findViewById(R.id.route_finish_layout_button_save);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are read and trimmed on the main thread before the work is handed off.
                final String nombre = nombreEdit.getText().toString().trim();
                final String descripcion = descripcionEdit.getText().toString().trim();
                // The spinner stays visible until a failure hides it or the screen finishes.
                loader.setVisibility(View.VISIBLE);

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Handler mainHandler = new Handler(getMainLooper());


                        DataModel model = DataModel.get(PericoUploadRouteActivity.this);
                        // The bike type and difficulty values are the server's, or the ones last
                        // reported by the spinner listeners.
                        final JsonElement item = model.uploadPericoRoute(routeURL, nombre, descripcion, tipoBici, dificultadT, dificultadF);
                        // Same success test as the route check: a response, no "error" key and
                        // "status" equal to "ok".
                        if ((item != null) && (item.getAsJsonObject().get("error") == null) && (item.getAsJsonObject().get("status") != null)
                                && (item.getAsJsonObject().get("status").getAsString().equals("ok"))) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Both branches return 1000; a perico event also gets a toast
                                    // pointing to Mis Rutas.
                                    if (isPericoEvent) {
                                        Toast.makeText(getApplicationContext(), "La ruta se ha subido correctamente, puedes acceder a ella en Mis Rutas.", Toast.LENGTH_SHORT).show();
                                        setResult(1000);
                                        finish();
                                    }
                                    else {
                                        setResult(1000);
                                        finish();
                                    }
                                }
                            });

                        }
                        else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String message = "No se ha podido subir la ruta.";
                                    // A "duplicate" status swaps in the already-uploaded message;
                                    // every other failure keeps the generic one.
                                    if ((item != null) && (item.getAsJsonObject().get("status") != null) && (item.getAsJsonObject().get("status").getAsString().equals("duplicate"))) {
                                        message = "La ruta ya se subi\u00f3 anteriormente.";
                                    }
                                    loader.setVisibility(View.GONE);
                                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                    // A perico route never showed its form, so the screen closes
                                    // with no result set; any other route stays open so the user
                                    // can save again.
                                    if (isPericoRoute) {
                                        finish();
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });

        btnDescartar = (RobotoButton) findViewById(R.id.route_finish_layout_button_discard);
        btnDescartar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setting a result.
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Any result for request code 1234 closes this screen as well, whatever its resultCode or
        // data.
        if (requestCode == 1234) {
            finish();
        }
    }

    /**
     * Picks a MET value from the band holding the speed, taken in km/h, and returns met × 3.5 ×
     * weight / 200 × time. For example 20 km/h falls in [19.15, 22.37), so met is 8, and with
     * weight 70 and time 30 that gives 8 × 3.5 × 70 / 200 × 30 = 294.
     */
    public float calConsumed(float speed, float weight, float inclination, float time) {
        if (weight == 0) {
            weight = 70; // default weight when the user has none
        }

        // Each row pairs a MET with the upper speed bound of its band: a speed below 16.09 gets 4,
        // one in [16.09, 19.15) gets 6, and so on up to 12 for [25.59, 30.58).
        double[][] METS = new double[][]{
                {4, 16.09},
                {6, 19.15},
                {8, 22.37},
                {10, 25.59},
                {12, 30.58},
                {16, 32.19}
        };
        int met;

        if (speed < METS[0][1]) {
            met = (int) METS[0][0];
        }
        else if ((speed >= METS[0][1]) && (speed < METS[1][1])) {
            met = (int) METS[1][0];
        }
        else if ((speed >= METS[1][1]) && (speed < METS[2][1])) {
            met = (int) METS[2][0];
        }
        else if ((speed >= METS[2][1]) && (speed < METS[3][1])) {
            met = (int) METS[3][0];
        }
        else if ((speed >= METS[3][1]) && (speed < METS[4][1])) {
            met = (int) METS[4][0];
        }
        else {
            met = (int) METS[5][0];
        }
        // Float arithmetic keeps the fraction; the caller cuts it to an int only for display.
        float calConsumed = met * 3.5f * weight / 200 * time;

        return calConsumed;
    }

    /**
     * Multiplies by 3.6, since 1 m/s is 3.6 km/h: 10 m/s gives 36.
     */
    float fromMettersSecondsToKilometersHour(float m_s) {
        return 3.6f * m_s;
    }
}
