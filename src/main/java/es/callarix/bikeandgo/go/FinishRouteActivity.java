/*
 * Shows the screen that follows a recorded route, in one of two layouts picked by the "new_route"
 * extra. One is a summary for a route that was being trained, with the competition outcome. The
 * other is a form to name and rate a newly recorded route, or to edit the stored fixed route. Both
 * layouts fill the same four stat labels through displayRouteInfo, which derives route type,
 * average speed and calories from the route's GPX track and writes them into the route and the
 * passed activity. Saving continues in ShareRouteActivity, whose RESULT_OK is relayed by
 * onActivityResult, while editing sends the route through UpdateRouteLoader. The route object is
 * taken from RouteSingleton and changed in place.
 */
package es.callarix.bikeandgo.go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.routes.loader.UpdateRouteLoader;
import es.callarix.bikeandgo.utils.SpinnerArrayLoader;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.RobotoButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

public class FinishRouteActivity extends ContextualFragmentActivity
{
    /**
     * Stat labels filled by displayRouteInfo; both layouts use the same view ids, so the same
     * lookups serve either mode.
     */
    protected TextView textoVelocidad, textoKcal, textoDistancia, textoTiempo;
    /**
     * Route whose stats are shown and edited in place; it starts as the singleton's current route
     * and is swapped for the fixed route when editing.
     */
    protected BGRoute route;
    /**
     * Activity record from the "actividad" extra; displayRouteInfo sets its calories, distance and
     * end time, and it is forwarded to ShareRouteActivity.
     */
    protected BGRouteActivity activity;
    protected RelativeLayout GrpCompeticion;
    protected RelativeLayout GrpRutaNoValida;
    protected ImageView ImgCompeticion;
    protected TextView MsgCompeticion;
    protected TextView MsgCompeticion2;
    protected TextView MsgCompeticion3;
    /**
     * User weight in kg, 0 when the profile has none, in which case calConsumed falls back to 70
     * kg.
     */
    private float peso;
    private Spinner tipoBiciSpinner;
    protected View mLoadingView;
    protected EditText nombreEdit;
    protected Spinner dificultadFEdit;
    protected Spinner dificultadTEdit;
    protected EditText descripcionEdit;
    /**
     * Set by displayRouteInfo to CIRCULAR or LINEAL and read by the save listener, so it is only
     * meaningful once the track had points.
     */
    protected int tipoRuta;
    /**
     * Ids of the chosen spinner items, changed only by the item-selected listeners; both save and
     * update treat an id of 0 as a field not filled in.
     */
    protected int tipoBici;
    protected int dificultadT;
    protected int dificultadF;

    /**
     * True when the "edit" extra asks to modify the fixed route; displayRouteInfo then leaves the
     * stored stats and endpoints alone, and the save button runs the update path.
     */
    private boolean editing;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extras are read unconditionally below, so this screen expects an intent carrying
        // "actividad" and "new_route".
        Bundle bundle = (getIntent() == null) ? null : getIntent().getExtras();
        route = RouteSingleton.getInstance().getCurrentRoute();
        BGUser u = DataModel.get(this).getCurrentUser();
        peso = u.getPeso() == null ? 0 : u.getPeso().floatValue();
        activity = (BGRouteActivity) bundle.get("actividad");

        // Without "new_route" the trained-route summary is shown; the else branch builds the new
        // or edit form.
        if (!bundle.getBoolean("new_route"))
        {
            setContentView(R.layout.running_finish_route);
            findViewById(R.id.loading).setVisibility(View.GONE);
            textoVelocidad = (TextView) findViewById(R.id.texto_vel_media);
            textoKcal = (TextView) findViewById(R.id.texto_kcal_consumidas);
            textoDistancia = (TextView) findViewById(R.id.texto_km_recorridos);
            textoTiempo = (TextView) findViewById(R.id.texto_tiempo_empleado);

            MsgCompeticion = (TextView) findViewById(R.id.textViewMsgCompeticion);
            MsgCompeticion2 = (TextView) findViewById(R.id.textViewMsgCompeticion2);
            MsgCompeticion3 = (TextView) findViewById(R.id.textViewMsgCompeticion3);
            GrpCompeticion = (RelativeLayout) findViewById(R.id.GrpCompeticion);
            ImgCompeticion = (ImageView) findViewById(R.id.ImgCompeticion);
            GrpRutaNoValida = (RelativeLayout) findViewById(R.id.GrpRutaNoValida);

            RobotoButton discard = (RobotoButton) findViewById(R.id.button_discard);
            discard.setVisibility(View.VISIBLE);
            discard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // RESULT_FIRST_USER tells the caller the route was discarded, which differs
                    // both from the RESULT_OK sent after saving and from the default
                    // RESULT_CANCELED left by a plain back press.
                    setResult(Activity.RESULT_FIRST_USER);
                    FinishRouteActivity.this.finish();
                }
            });

            RobotoButton button = (RobotoButton) findViewById(R.id.boton_guardar);
            button.setText(getString(R.string.button_route_finish_save));
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop_guardar));
                    Intent intent = new Intent(FinishRouteActivity.this, ShareRouteActivity.class);
                    // "trained" marks this path for ShareRouteActivity, unlike the "new" sent by
                    // saveClickListener; both use request code 0, which onActivityResult does not
                    // check.
                    intent.putExtra("ruta_tipo", "trained");
                    intent.putExtra("actividad", activity);
                    startActivityForResult(intent, 0);
                }
            });


            // For competition runs, a time difference of 0 is a tie, a positive one means the
            // rival was faster by that amount, and a negative one means the user was faster, so
            // its absolute value is shown; for example -45 and 45 print the same time text.
            if (route.getEsCompeticion())
            {
                MsgCompeticion.setVisibility(View.VISIBLE);
                if (route.getValidadoCompeticion())
                {
                    if (route.getDiferenciaTiempoConCompetidor() == 0)
                    {
                        //Has empatado
                        MsgCompeticion.setText("¡ENHORABUENA!");
                        MsgCompeticion2.setText("Has igualado a tu rival.");
                        // Win and tie share one background color and icon; a loss uses another.
                        GrpCompeticion.setBackgroundColor(Color.rgb(27, 167, 224));
                        ImgCompeticion.setImageResource(R.drawable.handupfin);
                    } else if (route.getDiferenciaTiempoConCompetidor() > 0)
                    {
                        //Te ha ganado
                        MsgCompeticion.setText("¡LO SENTIMOS!");
                        MsgCompeticion2.setText("Tu rival ha sido más rápido en");
                        MsgCompeticion3.setText(Utils.getTimeStrAproxSegundosString2(route.getDiferenciaTiempoConCompetidor()));
                        GrpCompeticion.setBackgroundColor(Color.rgb(179, 16, 51));
                        ImgCompeticion.setImageResource(R.drawable.handdownfin);
                    } else if (route.getDiferenciaTiempoConCompetidor() < 0)
                    {
                        MsgCompeticion.setText("¡ENHORABUENA!");
                        MsgCompeticion2.setText("Has superado a tu rival en");
                        MsgCompeticion3.setText(Utils.getTimeStrAproxSegundosString2(Math.abs(route.getDiferenciaTiempoConCompetidor())));
                        GrpCompeticion.setBackgroundColor(Color.rgb(27, 167, 224));
                        ImgCompeticion.setImageResource(R.drawable.handupfin);
                    }

                    GrpRutaNoValida.setVisibility(View.GONE);
                    GrpCompeticion.setVisibility(View.VISIBLE);
                } else
                {
                    // A competition run that was not validated shows the invalid-route panel in
                    // place of the result panel.
                    GrpRutaNoValida.setVisibility(View.VISIBLE);
                    GrpCompeticion.setVisibility(View.GONE);
                }
            } else
            {
                // INVISIBLE keeps the message's space in the layout, while both panels are removed
                // with GONE.
                MsgCompeticion.setVisibility(View.INVISIBLE);
                GrpCompeticion.setVisibility(View.GONE);
                GrpRutaNoValida.setVisibility(View.GONE);
            }
        } else
        {
            editing = bundle.getBoolean("edit");
            setContentView(R.layout.route_new_layout);
            // The loading overlay is hidden here and shown again only by updateClickListener while
            // the server update runs.
            mLoadingView = findViewById(R.id.loading);
            mLoadingView.setVisibility(View.GONE);

            final View save = findViewById(R.id.route_finish_layout_button_save);
            nombreEdit = (EditText) findViewById(R.id.running_finish_layout_title_data);

            dificultadTEdit = (Spinner) findViewById(R.id.routes_data_listview_row_title_dificultad_tecnica);
            dificultadFEdit = (Spinner) findViewById(R.id.routes_data_listview_row_title_dificultad_fisica);
            descripcionEdit = (EditText) findViewById(R.id.running_milestone_layout_desc_body);
            // Send or Done on the keyboard clicks the save button, so it runs whichever listener
            // is attached below, save or update.
            descripcionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        save.performClick();
                        return true;
                    }
                    return false;
                }
            });
            textoVelocidad = (TextView) findViewById(R.id.texto_vel_media);
            textoKcal = (TextView) findViewById(R.id.texto_kcal_consumidas);
            textoDistancia = (TextView) findViewById(R.id.texto_km_recorridos);
            textoTiempo = (TextView) findViewById(R.id.texto_tiempo_empleado);
            tipoBiciSpinner = (Spinner) findViewById(R.id.routes_data_listview_row_title);

            final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterTipoBici = new ArrayAdapter<>(FinishRouteActivity.this,
                    R.layout.spinner_ruta_dificultad,
                    SpinnerArrayLoader.getItems(FinishRouteActivity.this, R.array.bicis_ids, R.array.bicis_values));
            adapterTipoBici.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tipoBiciSpinner.setAdapter(adapterTipoBici);
            // The user's bike id preselects the spinner; the lookup builds a SpinnerItem from the
            // id alone, so getPosition depends on SpinnerItem equality matching by id.
            int spinnerPosition = adapterTipoBici.getPosition(new SpinnerArrayLoader.SpinnerItem(u.getTipobici_id()));
            tipoBiciSpinner.setSelection(spinnerPosition);

            final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterDificultadT = new ArrayAdapter<>(this,
                    R.layout.spinner_ruta_dificultad,
                    SpinnerArrayLoader.getItems(this, R.array.rutas_dificultad_ids, R.array.rutas_dificultad_values));
            adapterDificultadT.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dificultadTEdit.setAdapter(adapterDificultadT);

            final ArrayAdapter<SpinnerArrayLoader.SpinnerItem> adapterDificultadF = new ArrayAdapter<>(this,
                    R.layout.spinner_ruta_dificultad,
                    SpinnerArrayLoader.getItems(this, R.array.rutas_dificultad_ids, R.array.rutas_dificultad_values));
            adapterDificultadF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dificultadFEdit.setAdapter(adapterDificultadF);

            tipoBiciSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Each listener copies the chosen item's id into its field, which is what the
                    // save and update checks read.
                    FinishRouteActivity.this.tipoBici = adapterTipoBici.getItem(position).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            dificultadTEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    FinishRouteActivity.this.dificultadT = adapterDificultadT.getItem(position).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            dificultadFEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    FinishRouteActivity.this.dificultadF = adapterDificultadF.getItem(position).id;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });

            if (!editing)
            {
                // New route: save goes to the share screen after validation, and discard ends with
                // RESULT_FIRST_USER.
                save.setOnClickListener(saveClickListener);
                findViewById(R.id.route_finish_layout_button_discard).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        setResult(Activity.RESULT_FIRST_USER);
                        FinishRouteActivity.this.finish();
                    }
                });
            } else
            {
                // Editing replaces the route before anything reads it, so both the form and
                // displayRouteInfo show the fixed route. The name is locked and discard hidden, so
                // only description, difficulties and bike type can change.
                route = RouteSingleton.getInstance().getFixedRoute();
                save.setOnClickListener(updateClickListener);
                nombreEdit.setEnabled(false);
                findViewById(R.id.route_finish_layout_button_discard).setVisibility(View.GONE);
                nombreEdit.setText(route.getNombre());
                descripcionEdit.setText(route.getDescripcion());
                dificultadFEdit.setSelection(adapterDificultadF.getPosition(new SpinnerArrayLoader.SpinnerItem(route.getDificultad_fisica_id())));
                dificultadTEdit.setSelection(adapterDificultadT.getPosition(new SpinnerArrayLoader.SpinnerItem(route.getDificultad_tecnica_id())));
                tipoBiciSpinner.setSelection(adapterTipoBici.getPosition(new SpinnerArrayLoader.SpinnerItem(route.getTipobici_id())));
            }
        }

        // Runs after the possible swap to the fixed route, so the stats shown belong to the route
        // actually being saved or edited.
        if (route != null)
            displayRouteInfo(route.getGpx());
    }

    /**
     * Validates the edited fields, writes them into the fixed route and starts the server update,
     * whose outcome arrives in updateLoader.
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String desc = descripcionEdit.getText().toString().trim();
            // Since && binds tighter than ||, the toast fires when all four values equal the
            // stored ones, meaning nothing changed, or when any id is 0. For example, changing
            // only the description passes.
            if (route.getDescripcion().equals(desc)
                    && dificultadF == route.getDificultad_fisica_id()
                    && dificultadT == route.getDificultad_tecnica_id()
                    && tipoBici == route.getTipobici_id()
                    || dificultadF == 0 || dificultadT == 0 || tipoBici == 0)
            {
                Toast.makeText(FinishRouteActivity.this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                // The keyboard is hidden before the loading overlay appears so it does not cover
                // it.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // The overlay stays up until onLoadFinished either hides it on error or finishes
                // the screen on success.
                mLoadingView.setVisibility(View.VISIBLE);

                route.setDescripcion(desc);
                route.setDificultad_tecnica_id(dificultadT);
                route.setDificultad_fisica_id(dificultadF);
                route.setTipobici_id(tipoBici);

                // UpdateRouteLoader receives no route argument, so the edited route is stored in
                // the singleton before the loader starts.
                RouteSingleton.getInstance().setFixedRoute(route);
                // Loader id 0 is used. If a loader with that id already exists, restartLoader
                // drops it and starts a new one, so a failed update can be sent again.
                getSupportLoaderManager().restartLoader(0, null, updateLoader);
            } catch (Exception e)
            {
                // Any failure here is only printed; the form stays on screen.
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String nombre = nombreEdit.getText().toString().trim();
            // The name must be non-empty after trimming and each spinner id non-zero; the
            // description may be empty.
            if ("".equals(nombre) || dificultadF == 0 || dificultadT == 0 || tipoBici == 0)
            {
                Toast.makeText(FinishRouteActivity.this, R.string.fill_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            try
            {
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_stop_guardar));
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Form values are copied onto the route, along with tipoRuta, which
                // displayRouteInfo computed when the screen was built.
                route.setDescripcion(descripcionEdit.getText().toString().trim());
                route.setNombre(nombre);
                route.setDificultad_tecnica_id(dificultadT);
                route.setDificultad_fisica_id(dificultadF);
                route.setTipo_id(tipoRuta);
                route.setTipobici_id(tipoBici);

                // Altitude extremes and accumulated climb and descent are taken from the GPX only
                // when it has points; otherwise the route keeps whatever values it held.
                if (route.getGpx().hasLocations())
                {
                    route.setAltitud_max(route.getGpx().getAltitudMaxima());
                    route.setAltitud_min(route.getGpx().getAltitudMinima());
                    route.setDesnivel_acumulado_subida(route.getGpx().getDesnivelSubida());
                    route.setDesnivel_acumulado_bajada(route.getGpx().getDesnivelBajada());
                }

                // Only the activity travels as an extra; a RESULT_OK from ShareRouteActivity then
                // closes this screen through onActivityResult.
                Intent intent = new Intent(FinishRouteActivity.this, ShareRouteActivity.class);
                intent.putExtra("ruta_tipo", "new");
                intent.putExtra("actividad", activity);
                startActivityForResult(intent, 0);

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Callbacks for the update started by updateClickListener; onCreateLoader builds the loader
     * from the context alone.
     */
    LoaderManager.LoaderCallbacks<WServerResult<BGRoute>> updateLoader = new LoaderManager.LoaderCallbacks<WServerResult<BGRoute>>()
    {
        @Override
        public Loader<WServerResult<BGRoute>> onCreateLoader(int id, Bundle args)
        {
            return new UpdateRouteLoader(FinishRouteActivity.this);
        }

        @Override
        public void onLoadFinished(Loader<WServerResult<BGRoute>> loader, WServerResult<BGRoute> result)
        {
            // Success needs a non-null result with a null error list. It stores the route in the
            // singleton again and returns RESULT_OK. Otherwise the overlay is hidden and the form
            // stays, so the user can press save again.
            if (result != null && result.getErrors() == null)
            {
                RouteSingleton.getInstance().setFixedRoute(route);
                setResult(Activity.RESULT_OK);
                finish();
            } else
            {
                mLoadingView.setVisibility(View.GONE);
                Toast.makeText(FinishRouteActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<WServerResult<BGRoute>> loader)
        {
        }
    };

    /**
     * Fills the four stat labels from the given track and derives route type, speed and calories.
     * It pushes the figures to RunningActivity when present, and stores them into the activity
     * and, unless editing, the route.
     */
    public void displayRouteInfo(BGGpx loc)
    {
        // At most one decimal and no grouping separator, in the default locale; for example 12345
        // m becomes 12.345 km and shows as "12.3", with the locale's decimal mark.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(false);
        float altitudMediaNum = 0;
        float endstartDistance;

        ArrayList<BGLocation> locs = loc.getLocations();
        float numLocations = locs.size();

        // With an empty track nothing is computed, so the labels keep their layout text and
        // tipoRuta stays 0.
        if (numLocations > 0)
        {
            //Sumamos la altitud de cada punto para poder hacer luego la media.
            for (int i = 1; i < numLocations; i++)
            {
                altitudMediaNum += locs.get(i).getAltitude();
            }
            // Total distance in meters, as it is divided by 1000 for the km label.
            double distancia = loc.getTotalDistancia();

            // The endpoints come from route.getGpx(), the same object onCreate passes in as loc.
            BGLocation lastLoc = route.getGpx().getLastLocation();
            BGLocation firstLoc = route.getGpx().getLocations().get(0);
            // Straight-line gap between first and last point, compared below against 2% of the
            // track length.
            endstartDistance = firstLoc.distanceTo(lastLoc);
            //Si el final está cerca del inicio la ruta es redonda.
            if (endstartDistance < distancia / 50)
                tipoRuta = BGRoute.CIRCULAR; //Redonda
            else
                tipoRuta = BGRoute.LINEAL; // A-B


            float velocidadMediaNum;

            // Time is in seconds, as shown by the division by 60 for minutes and the
            // multiplication by 1000 for the activity end; average speed is therefore m/s, and 0
            // when time is 0 to avoid dividing by zero.
            long time = route.getTiempo_estimado();
            if (time != 0)
            {
                velocidadMediaNum = (float) (distancia / (time));
            } else
            {
                velocidadMediaNum = 0;
            }
            float altitudM = altitudMediaNum / numLocations;
            float kiloCalorias = 0;

            // Calories only for a positive time. For example, 12000 m in 3600 s gives 3.33 m/s,
            // which is 12 km/h, MET 4.0, and 294 kcal at 70 kg for 60 minutes.
            if (time > 0)
            {
                kiloCalorias = calConsumed(fromMettersSecondsToKilometersHour(velocidadMediaNum), peso, -1, ((float) time / 60.0f));
            }

            // Calories are truncated to a whole number for display and for the activity.
            String kiloCaloriasStr = String.valueOf((int) kiloCalorias);
            textoKcal.setText(kiloCaloriasStr);
            textoVelocidad.setText("" + nf.format(fromMettersSecondsToKilometersHour(velocidadMediaNum)));
            textoTiempo.setText(Utils.getTimeStr(time));
            textoDistancia.setText("" + (nf.format(distancia/1000)));

            // When RunningActivity has a static instance, it gets the same formatted strings and
            // sendRouteFinishInfo is called; otherwise this step is skipped.
            if(RunningActivity.instance!=null) {
                RunningActivity.instance.finishCalorias = kiloCaloriasStr;
                RunningActivity.instance.finishSpeed = "" + nf.format(fromMettersSecondsToKilometersHour(velocidadMediaNum));
                RunningActivity.instance.finishTime = Utils.getTimeStr(time);
                RunningActivity.instance.finishDistance = "" + (nf.format(distancia/1000));
                RunningActivity.instance.sendRouteFinishInfo();
            }

            if (activity != null)
            {
                activity.setCalorias((int) kiloCalorias);
                activity.setDistancia(distancia);
                // The end time is the start plus the elapsed seconds; for example, time 3600 puts
                // fin one hour after inicio.
                activity.setFin(new Date(activity.getInicio().getTime() + (time * 1000)));
            }
            // Stats and start and end coordinates are written only for new routes, so editing
            // keeps the stored values; coordinates are narrowed to float.
            if (!editing)
            {
                route.setVelocidad_media((double) velocidadMediaNum);
                route.setDistancia(distancia);
                route.setLat_fin((float) lastLoc.getLatitude());
                route.setLong_fin((float) lastLoc.getLongitude());
                route.setLat((float) firstLoc.getLatitude());
                route.setLong((float) firstLoc.getLongitude());
            }
        }

    }

    /**
     * Methods that calculates the calories consumed depending of the MET sub value and presonal weight
     *
     * @param speedValue, speed in km/h, from the average speed of the trainning
     * @param weight,     in kg from the user
     * @param inclination Incline value, currently unused
     * @param trainning   time in minutes
     */
    public float calConsumed(float speedValue, float weight, float inclination, float trainning)
    {
        // Speed bands in km/h: below 16.09 gives MET 4.0, [16.09, 19.15) gives 6.0, [19.15, 22.37)
        // gives 8.0, [22.37, 25.59) gives 10.0, [25.59, 30.58) gives 12.0, and 30.58 or more gives
        // 16.0. The else-if order makes each lower-bound check repeat the previous branch.
        float valueMET = 0;
        if (weight == 0)
        {
            // A weight of 0 (no profile weight) is replaced by 70 kg.
            weight = (float) 70.0;
        }

        // MET value for each speed threshold.
        final double[][] METS = {{4.0, 16.09}, {6.0, 19.15}, {8.0, 22.37}, {10.0, 25.59}, {12.0, 30.58}, {16.0, 32.19}};

        // speedValue is compared to these bounds in km/h.
        if (speedValue < METS[0][1])
        {
            valueMET = (float) METS[0][0];
        } else if (speedValue >= METS[0][1] && speedValue < METS[1][1])
        {
            valueMET = (float) METS[1][0];
        } else if (speedValue >= METS[1][1] && speedValue < METS[2][1])
        {
            valueMET = (float) METS[2][0];
        } else if (speedValue >= METS[2][1] && speedValue < METS[3][1])
        {
            valueMET = (float) METS[3][0];
        } else if (speedValue >= METS[3][1] && speedValue < METS[4][1])
        {
            valueMET = (float) METS[4][0];
        } else
            valueMET = (float) METS[5][0];


        // Uses MET × 3.5 × kg / 200 as kcal per minute, times minutes; for example MET 6, 80 kg
        // and 30 minutes gives 21 × 80 / 200 × 30 = 252 kcal.
        return ((valueMET * 3.5f) * weight) / 200.0f * trainning;
    }

    /**
     * This method is to get the inclination with the altitude diference and the distance between two points
     *
     * @param firstPointAltitude  Height of the previous point
     * @param secondPointAltitude Height of the current point
     * @param distance            Distance between both points
     * @return Inclination ratio between both points
     */
    float percentageInclinationTwoPoints(float firstPointAltitude, float secondPointAltitude, float distance)
    {
        // Gives a plain ratio, not a percentage: a 10 m rise over 200 m returns 0.05, a descent is
        // negative, and a distance of 0 yields infinity or NaN under float division.
        float altitudeDiference = secondPointAltitude - firstPointAltitude;
        float inclinationRatio = altitudeDiference / distance;
        return inclinationRatio;
    }


    /**
     * This method is to transform value in meters per second to miles per hour
     *
     * @param mpm Value in meters per second
     * @return Value in miles per hour
     */
    float fromMettersSecondsToMillesHour(float mpm)
    {
        // For example, 10 m/s becomes about 22.37 mph.
        return mpm * 2.2369363f;
    }

    /**
     * This method is to transform value in meters per second to kilometers per hour
     *
     * @param mpm Value in meters per second
     * @return Value in kilometers per hour
     */
    float fromMettersSecondsToKilometersHour(float mpm)
    {
        // For example, 5 m/s becomes 18 km/h.
        return mpm * 3.6f;
    }

    /**
     * This method is to transform value in kilograms to pounds
     *
     * @param kg Value in kilograms
     * @return Value in pounds
     */
    float kilogramsToPounds(float kg)
    {
        // For example, 70 kg becomes about 154.3 lb.
        return kg * 2.2046225f;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted; only RESULT_OK closes this screen and is passed on to the
        // caller as saved, while other results leave the screen open.
        if (resultCode == Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK:
                // When the route forbids going back, the back event is not passed to super, so
                // neither press nor release closes the screen; all other keys take the normal
                // path.
                boolean res = route.getNoPuedeIrParaAtras();
                if (res) return false;
                return super.dispatchKeyEvent(event);

            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
