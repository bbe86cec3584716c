/*
 * Shows the stats of one finished activity passed in the intent under "actividad", then fills in
 * its author and a button to the related route as background loaders answer. onCreate starts up to
 * two loaders (author lookup and route check) and counts each in loadersToLoad. onLoadFinished
 * decrements that counter per result and hides the loading view when it reaches zero. The "flags"
 * extra decides whether the route check runs at all.
 */
package es.callarix.bikeandgo.wall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.common.loader.UsersLoader;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.routes.RoutesDetailsActivity;
import es.callarix.bikeandgo.routes.loader.RouteCheckLoader;
import es.callarix.bikeandgo.utils.Utils;
import es.callarix.http.imageloader.PhotosRenderer;

import java.text.NumberFormat;

public class ActivityDetailsActivity extends ContextualFragmentActivity implements
        LoaderManager.LoaderCallbacks {

    private BGActividad activity;

    private TextView texto_vel_media;
    private TextView texto_kcal_consumidas;
    private TextView texto_km_recorridos;
    private TextView texto_tiempo_empleado;
    /**
     * Read from the "flags" extra; when absent getBoolean gives false, so the route check runs, as
     * happens when WallFragment opens this screen.
     */
    private boolean flag;
    private View authorField;
    private Button gotoRoute;

    private static final int USER_LOADER = 0;
    private static final int ROUTE_CHECK = 1;

    /**
     * Count of loaders started and not yet finished; the loading view is hidden only when it drops
     * back to zero.
     */
    private byte loadersToLoad = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.running_finish_route);

        // Retrieve the information about the actividad and route
        Bundle extras = getIntent().getExtras();

        // The extras must exist and hold a BGActividad under this key, otherwise the cast or the
        // following getRuta call fails.
        activity = (BGActividad) extras.get("actividad");
        BGRoute route = activity.getRuta();
        flag = extras.getBoolean("flags");

        texto_vel_media = (TextView) findViewById(R.id.texto_vel_media);
        texto_kcal_consumidas = (TextView) findViewById(R.id.texto_kcal_consumidas);
        texto_km_recorridos = (TextView) findViewById(R.id.texto_km_recorridos);
        texto_tiempo_empleado = (TextView) findViewById(R.id.texto_tiempo_empleado);

        // Hide the subtitle
        findViewById(R.id.subtitulo).setVisibility(View.GONE);
        TextView header = (TextView) findViewById(R.id.route_details_header);
        header.setVisibility(View.VISIBLE);
        header.setText(activity.getActividad().getNombre());

        // Load information about the user
        BGUser owner = activity.getUser();

        if(owner != null) {
            // The 'authorField' view will be updated asynchronously when the
            // information about the user is loaded

            authorField = findViewById(R.id.routes_details_author_field);
            authorField.setVisibility(View.VISIBLE);

            Bundle b = new Bundle();
            b.putSerializable("param_nickname", owner.getUsername());
            b.putLong("params_userid",owner.getId());
            // The bundle carries both nickname and id for UsersLoader; restartLoader replaces any
            // earlier loader with this id, so these arguments apply.
            getSupportLoaderManager().restartLoader(USER_LOADER, b, this);
            loadersToLoad++;
        }

        gotoRoute = (Button)findViewById(R.id.boton_guardar);
        // Stays disabled until the route check returns a route.
        gotoRoute.setEnabled(false);

        // Three cases: no flag and a route means checking it with RouteCheckLoader; no flag and no
        // route means showing it as deleted at once; flag set means hiding the button entirely.
        if(!flag && route != null) {

            Bundle params = new Bundle();
            params.putLong("param_route_id", route.getId());

            getSupportLoaderManager().restartLoader(ROUTE_CHECK, params, this);
            loadersToLoad++;

        } else if (!flag) {

            setRouteDeleted();

        } else {

            gotoRoute.setVisibility(View.GONE);
        }

        displayRouteInfo();
    }

    /**
     * Formats with the default locale, at most one fraction digit and no grouping, so 1234.56 km
     * appears as 1234.6, or 1234,6 where the locale uses a decimal comma.
     */
    public void displayRouteInfo() {

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(false);

        BGRouteActivity act = activity.getActividad();

        // Distance is measured in meters, translate to kilometers
        double distKm = act.getDistancia() / 1000.0;

        texto_kcal_consumidas.setText("" + act.getCalorias());
        // m/s to km/h
        texto_vel_media.setText("" + nf.format(act.getVelocidad_media()
                * 3.6f));
        // Example: 12345 m becomes 12.345 km and is shown as 12.3; a speed of 5 m/s becomes 18
        // km/h.
        texto_km_recorridos.setText("" + nf.format(distKm));
        texto_tiempo_empleado.setText(Utils.getTimeStr(act.getDuration()));

    }

    /**
     * Called only from the user loader callback with the first user returned; a null owner leaves
     * the author field untouched.
     */
    private void displayUserInfo(final BGUser owner) {
        if (owner != null) {

            // Users whose id is 1 get no click listener, so tapping their author field does
            // nothing.
            if(owner.getId() != 1) {
                authorField.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Tapping the current user's own author field does nothing; any other user
                        // opens their profile with the full user object under "param_user".
                        if(!DataModel.get(ActivityDetailsActivity.this).getCurrentUser().equals(owner)) {
                            Intent i = new Intent ( ActivityDetailsActivity.this, ProfileActivity.class);
                            i.putExtra("param_user",owner);
                            startActivity(i);
                        }
                    }
                });
            }

            TextView username = (TextView) findViewById(R.id.routes_data_listview_author_nick);
            username.setText(owner.getUsername());

            TextView first_last = (TextView) findViewById(R.id.routes_data_listview_author_fullname);
            first_last.setText(owner.getNombre() + " " + owner.getApellidos());

            TextView province = (TextView) findViewById(R.id.routes_data_listview_author_province);
            province.setText(owner.getProvinciaString());

            ImageView avatar = (ImageView) findViewById(R.id.routes_data_listview_author_avatar);
            if(owner.getAvatar() != null
                    && owner.getAvatar().getThumb() != null
                    && owner.getAvatar().getThumb().getUrl() != null) {

                String url = DataModel.get(this).getServerFileUrl(owner.getAvatar().getThumb().getUrl());
                PhotosRenderer.PictureParams params = new PhotosRenderer.PictureParams(url, 50, 50);
                PhotosRenderer.get(this).renderView(avatar, params);

            } else {

                // Any pending render for this ImageView is dropped first so a late download cannot
                // overwrite the default picture.
                PhotosRenderer.get(this).discardTask(avatar);
                avatar.setImageDrawable(getResources().getDrawable(R.drawable.user_foto_mediano));
            }
        }
    }

    /**
     * Any id other than USER_LOADER yields a RouteCheckLoader.
     */
    public Loader onCreateLoader(int id, Bundle params) {
        if(id == USER_LOADER) {
            return new UsersLoader(this, params);
        } else {
            return new RouteCheckLoader(this, params);
        }
    }


    public void onLoadFinished(Loader loader, final Object data) {
        switch(loader.getId()) {

            case USER_LOADER:

                // Only the first user of the array is shown; a null or empty result leaves the
                // author field as it was but still counts as finished.
                if (data != null && ((BGUser[])data).length > 0) {
                    displayUserInfo(((BGUser[])data)[0]);
                }

                loadersToLoad--;
                break;

            case ROUTE_CHECK:

                // A non-null result is taken to be the route, which is handed to
                // RoutesDetailsActivity through RouteSingleton rather than the intent.
                if(data != null) {

                    gotoRoute.setVisibility(View.VISIBLE);
                    gotoRoute.setEnabled(true);

                    gotoRoute.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_ruta));
                            Intent i = new Intent(ActivityDetailsActivity.this, RoutesDetailsActivity.class);
                            RouteSingleton.getInstance().setFixedRoute((BGRoute)data);
                            startActivity(i);
                        }
                    });

                } else {

                    setRouteDeleted();
                }

                loadersToLoad--;
                break;
        }

        // Example: with both loaders started the counter goes 2, 1, 0, and the loading view hides
        // only after the second result.
        if(loadersToLoad == 0) {
            findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }


    public void onLoaderReset(Loader loader) {}


    public void setRouteDeleted() {

        gotoRoute.setText(getString(R.string.route_deleted));
        gotoRoute.setEnabled(false);
    }

}
