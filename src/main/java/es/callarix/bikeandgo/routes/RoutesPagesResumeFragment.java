/*
 * Fills the route summary page for the fixed route in RouteSingleton: elevation graph, distance,
 * province, difficulty, estimated time, creation date and like count. It also wires buttons to
 * ride the route, compete on it, preview it on a map and like it. onCreateView looks up every
 * view, wires the buttons and then calls showInfo, which writes to those views. A like goes
 * through LoaderManager: the click flips the check at once, restartLoader sends the request, and
 * onLoadFinished either commits the new count or flips the check back. Buttons that start
 * RunningActivity expect a result, and a successful ride closes the details activity with
 * RESULT_OK.
 */
package es.callarix.bikeandgo.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.DrawRouteActivity;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.go.RunningActivity;
import es.callarix.bikeandgo.home.JoinActivity;
import es.callarix.bikeandgo.home.LoginActivity;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.routes.loader.LikeRouteLoader;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.bikeandgo.widgets.CheckImageView;
import es.callarix.bikeandgo.widgets.GraphView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class RoutesPagesResumeFragment extends ITabbedFragment implements LoaderManager.LoaderCallbacks<Boolean> {
    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES;

    protected CheckImageView chkFavorita;

    /**
     * Loader id used by both initLoader and restartLoader, so a new like request replaces the
     * previous one.
     */
    private static final int LOADER_LIKE = 0;

    private GraphView grafico;

    protected BGRoute mCurrentRoute;

    private SimpleDateFormat mDateFormat;

    private TextView likeCounter;
    private TextView routeKm;
    private TextView routeProvince;
    private TextView routeDificultad;
    private TextView routeTime;
    private TextView routeCreation;
    
    /**
     * Direction of the pending like request; onLoadFinished uses it to add or remove one fan.
     */
    protected boolean addLike;

    private RoutesDetailsActivity pagerActivity;
    /**
     * Keeps the pager activity; the ranking button moves the pager of getActivity(), which a
     * restored page has too.
     */
    public RoutesPagesResumeFragment(RoutesDetailsActivity InstanciaActividad){
    	pagerActivity = InstanciaActividad;
    }

    /**
     * Used when the framework restores the page; onCreateView then takes the pager activity from
     * getActivity().
     */
    public RoutesPagesResumeFragment() {
    }

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Connects this fragment to the LOADER_LIKE loader. A loader of that id kept from an
        // earlier instance of the page delivers its result to these callbacks.
        getLoaderManager().initLoader(LOADER_LIKE, null, this);

    }

    private void showInfo() {
        grafico.addPointsMultiple(mCurrentRoute.getGpx());
        likeCounter.setText("" + mCurrentRoute.getFans_count());
        // A null favourite flag shows as unchecked.
        chkFavorita.setChecked(mCurrentRoute.getFavorita() == null ? false : mCurrentRoute.getFavorita());

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        // Distance is stored in metres and shown in km with at most one decimal, so 12345 becomes
        // 12.3 km, with the locale's decimal separator.
        routeKm.setText(nf.format(mCurrentRoute.getDistancia() / 1000.0) + " km");
        getString(R.string.out_of_spain);
        routeProvince.setText(mCurrentRoute.getProvincia_origen_string());

        String dificultad = null;
        // The two resource arrays are parallel, so the id at index i names the text at index i.
        // The loop runs over the text array's length and keeps the last match. A null or unknown
        // id leaves the field empty.
        int[] dificultad_ids = getActivity().getResources().getIntArray(R.array.rutas_dificultad_ids);
        CharSequence[] dificultades = getActivity().getResources().getTextArray(R.array.rutas_dificultad_values);

        if (mCurrentRoute.getDificultad_tecnica_id() != null) {
            for (int i = 0; i < dificultades.length; i++) {
                if (mCurrentRoute.getDificultad_tecnica_id() == dificultad_ids[i]) {
                    dificultad = dificultades[i].toString();
                }
            }
        }
        routeDificultad.setText(dificultad == null ? "":dificultad);

        routeTime.setText(Utils.getTimeStrAprox(mCurrentRoute.getTiempo_estimado()));

        // Any exception while formatting the creation date is only printed, and the field keeps
        // the text the layout gave it.
        try {
            routeCreation.setText(mDateFormat.format(mCurrentRoute.getCreated_at()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_inner_1, container, false);
        // Permits every StrictMode-checked operation on this thread from here on. The policy
        // applies to the whole main thread, not just this page.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        // Day/month/two-digit-year format that showInfo uses for the creation date.
        mDateFormat = new SimpleDateFormat("dd/MM/yy");

        mCurrentRoute = RouteSingleton.getInstance().getFixedRoute();
        // finish() does not end this method, so with no fixed route the page returns its bare view.
        if (mCurrentRoute == null) {
            getActivity().finish();
            return view;
        }
        grafico = (GraphView)view.findViewById(R.id.grafico);

        View doRoute = view.findViewById(R.id.ruta_do);

        // Login state is read from this model inside the click listeners, so it is checked when a
        // button is pressed.
        final DataModel model = DataModel.get(getActivity());

        doRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_resumen_hacer_ruta));

                if (model.isLoggedIn()) {
                    Intent i = new Intent(getActivity(), RunningActivity.class);
                    // Stores this route as the fixed route before RunningActivity starts. Request
                    // code 1337 is the one onActivityResult handles.
                    RouteSingleton.getInstance().setFixedRoute(mCurrentRoute);
					startActivityForResult(i, 1337);
                } else {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    // Users who are not logged in go to the login screen with join_section 2.
                    i.putExtra("join_section", 2);
                    startActivityForResult(i, ContextualFragmentActivity.REQUEST_LOGIN);
                }
            }
        });
        DataModel dm = DataModel.get(getActivity().getApplicationContext());
        // Any competition activity on this route switches from the "first competition" button to
        // the ranking button; a failed call (null) counts as none.
        BGRouteActivity[] actividades = dm.getActividadesCompeticiones(mCurrentRoute.getId(),null);
        View doRouteCompeticion = view.findViewById(R.id.ruta_do_competiciones);
        View doRoutePrimeraCompeticion = view.findViewById(R.id.ruta_do_primera_competicion);
        // The competition buttons depend on login state when the view is built; logged-out users
        // see neither.
        if (model.isLoggedIn()) {
            if(actividades != null && actividades.length > 0){
        	// la ruta ha sido usada en una competicion -> boton de ranking
        	doRouteCompeticion.setVisibility(View.VISIBLE);
        	doRoutePrimeraCompeticion.setVisibility(View.GONE);
            // Requires the host to be RoutesDetailsActivity, or the cast throws
            // ClassCastException. The listener reads the pager and its adapter at click time.
            final RoutesDetailsActivity InstanciaDelPaginado = (RoutesDetailsActivity) getActivity();
            doRouteCompeticion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ir a la ultima pagina del paginado, la ultima pagina debe ser la de Competiciones
                        int NumeroPaginas = InstanciaDelPaginado.mPagesAdapter.getCount();
                        // Passes the page count as the index. ViewPager clamps an index past the
                        // end to the last page, which per the comment above is the competitions
                        // page.
                        InstanciaDelPaginado.mPager.setCurrentItem(NumeroPaginas);

                    }
                });
            }else{
        	// Sin actividades de competicion -> setear boton "Haz tu primera competicion"
            doRouteCompeticion.setVisibility(View.GONE);
            doRoutePrimeraCompeticion.setVisibility(View.VISIBLE);
            doRoutePrimeraCompeticion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_resumen_hacer_ruta));
                    Intent i = new Intent(getActivity(), RunningActivity.class);
                    RouteSingleton.getInstance().setFixedRoute(mCurrentRoute);
                    // Besides setting the fixed route, this marks the run as a first competition
                    // before RunningActivity starts.
                    RouteSingleton.getInstance().setEsPrimeraCompeticion(true);
                    startActivityForResult(i, 1337);
                }
            });              
            }
        	
        }else {
        	// Solo lo ve si está loggeado
        	doRouteCompeticion.setVisibility(View.GONE);
        	doRoutePrimeraCompeticion.setVisibility(View.GONE);
        }

        View mapButton = view.findViewById(R.id.map_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), DrawRouteActivity.class);
                // Opens DrawRouteActivity with route_preview set and this route as the fixed
                // route; no result is expected.
                i.putExtra("route_preview", true);
                RouteSingleton.getInstance().setFixedRoute(mCurrentRoute);
                startActivity(i);
            }
        });

        likeCounter = (TextView)view.findViewById(R.id.like_counter);
        chkFavorita = (CheckImageView)view.findViewById(R.id.ruta_like);

        // Logged-out users get a like check that is disabled and has no listener.
        if (model.isLoggedIn()) {
            chkFavorita.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the check at once, before the server answers; onLoadFinished reverts
                    // it on failure.
                    boolean new_like = !chkFavorita.isChecked();
                    chkFavorita.setChecked(new_like);

                    if (model.isLoggedIn()) {
                        Bundle params = new Bundle();
                        // The id is unboxed into a long here, so the route must have one.
                        params.putLong("param_route_id", mCurrentRoute.getId());
                        params.putBoolean("like", new_like);

                        Log.d("goose", "pidiendo like a " + new_like);

                        addLike = new_like;
                        // restartLoader drops any pending like request and starts a new loader,
                        // built through onCreateLoader with these params.
                        getLoaderManager().restartLoader(LOADER_LIKE, params, RoutesPagesResumeFragment.this);
                    } else {
                        Intent i = new Intent(getActivity(), JoinActivity.class);
                        startActivityForResult(i, ContextualFragmentActivity.REQUEST_LOGIN);
                    }
                }
            });
        } else {
            chkFavorita.setEnabled(false);
        }

        routeKm = (TextView)view.findViewById(R.id.route_km);
        routeProvince = (TextView)view.findViewById(R.id.route_provincia);
        routeDificultad = (TextView)view.findViewById(R.id.route_dificultad);
        routeTime = (TextView)view.findViewById(R.id.route_time);
        routeCreation = (TextView)view.findViewById(R.id.route_creation);

        // Called last because it writes to every view looked up above.
        showInfo();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_resumen));
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle params) {
        // params is null for the initLoader call in onActivityCreated, and holds the route id and
        // like flag after a click.
        return new LikeRouteLoader(getActivity(), params);
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean server_ok) {
        Log.d("goose", "Liked result OK=" + server_ok);

        // Example: with 7 fans a like gives 8 and an unlike gives 6. The favourite flag takes the
        // check state the click set.
        if (server_ok) {
            mCurrentRoute.setFavorita(chkFavorita.isChecked());
            mCurrentRoute.setFans_count(mCurrentRoute.getFans_count() + (addLike ? 1:-1));
            likeCounter.setText("" + mCurrentRoute.getFans_count());
        } else {
            Toast.makeText(getActivity(), R.string.server_error, Toast.LENGTH_SHORT).show();
            // On failure the click's flip is undone and the count stays unchanged.
            chkFavorita.setChecked(!chkFavorita.isChecked());
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> arg0) {
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 1337:
				if (resultCode == Activity.RESULT_OK) {
					// A finished ride passes RESULT_OK up to the caller of the details activity
					// and closes it; any other result keeps the page open.
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
				break;
		}
	}
}
