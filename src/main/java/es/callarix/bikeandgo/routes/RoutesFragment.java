/*
 * Shows the routes tab as a menu of route categories and hides the entries the current user can't
 * use. Tapping an entry opens RoutesListActivity with a bundle that holds a FilterRoute and, for
 * some entries, the user. A separate button starts a QR-code scan, and a successful scan's text
 * goes to PericoUploadRouteActivity. That activity's result codes show toasts and can start a
 * background profile refresh that reveals the perico entry. When a route list returns RESULT_OK, a
 * flag is set and then read in onResume to switch the host to the GO section, because the
 * framework delivers activity results before resuming the fragment.
 */
package es.callarix.bikeandgo.routes;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.perico.PericoUploadRouteActivity;

public class RoutesFragment extends ITabbedFragment implements View.OnClickListener {
    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES;
    /**
     * Set by a RESULT_OK from the route list and cleared in onResume when the switch to GO
     * happens, so each result causes at most one switch.
     */
    private boolean swapToGo;

    /**
     * The bundle is stored as the fragment's arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static RoutesFragment newInstance(final Bundle args) {
        final RoutesFragment fragment = new RoutesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Runs on every view creation, so an analytics event is recorded each time the tab's view
        // is rebuilt, not just once per fragment.
        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas));
        final View view = inflater.inflate(R.layout.routes_layout, container, false);
        final View all = view.findViewById(R.id.routes_layout_all);
        all.setOnClickListener(this);

        TextView txtGestionaTusRutas = (TextView) view.findViewById(R.id.txtGestionaTusRutas);
        txtGestionaTusRutas.setText(Html.fromHtml("Gestiona tus rutas en <font color='#4C923A'>www.rutasenbici.example</font>"));
        final View bikeandgo = view.findViewById(R.id.routes_layout_button_bg);
        bikeandgo.setOnClickListener(this);

        // Kept in a field rather than a local because the background profile refresh in
        // onActivityResult makes it visible later.
        perico = view.findViewById(R.id.routes_layout_button_perico);
        perico.setOnClickListener(this);
        DataModel model = DataModel.get(getActivity());
        BGUser user = model.getCurrentUser();
        // The perico entry stays visible only when the user's perico flag is exactly Boolean.TRUE;
        // a null flag hides it just like false does, and so does having no current user.
        if (user != null) {
            if (!(Boolean.TRUE.equals(user.getPerico()))) {
                perico.setVisibility(View.GONE);
            }
        } else {
            perico.setVisibility(View.GONE);
        }

        final View users = view.findViewById(R.id.routes_layout_button_users);
        users.setOnClickListener(this);
        final View liked = view.findViewById(R.id.routes_layout_button_liked);
        final View done = view.findViewById(R.id.routes_layout_button_done);
        // Liked and done lists need a logged-in user, so without one they are hidden and get no
        // listener; onClick checks login again as well.
        if (!DataModel.get(getActivity()).isLoggedIn()) {
            liked.setVisibility(View.GONE);
            done.setVisibility(View.GONE);
        } else {
            liked.setOnClickListener(this);
            done.setOnClickListener(this);
        }
        final View uploadPericoRoute = view.findViewById(R.id.add_perico_route);
        uploadPericoRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 4321 routes the scan result back to onActivityResult, which
                // forwards the scanned text to the upload screen.
                Intent intent = new Intent("com.google.zxing.client.android.BGSCAN");
                intent.putExtra("com.google.zxing.client.android.BGSCAN.SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, 4321);
            }
        });
        // The upload button is hidden when getCurrentUser returns null, which is a different check
        // from the isLoggedIn test used for the liked and done entries.
        if (user == null) {
            uploadPericoRoute.setVisibility(View.GONE);
        }
        return view;
    }

    protected View perico;

    @Override
    public void onClick(View v) {
        // Every known entry opens the list unless it needs a login and there is none; an unknown
        // view id opens nothing.
        boolean openActivity = true;
        DataModel model = DataModel.get(getActivity());
        BGUser user = model.getCurrentUser();
        Bundle b = new Bundle();
        // Each case records its analytics event and fills the bundle. The all entry adds nothing,
        // so the list gets an empty bundle, and the users entry sends a filter but no user.
        switch (v.getId()) {
            case R.id.routes_layout_all:
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_todas_las_rutas));
                break;
            case R.id.routes_layout_button_bg:
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_bike_and_go));
                b.putSerializable("param_route_filter", new FilterRoute(1));
                b.putSerializable("param_user", user);
                break;
            case R.id.routes_layout_button_perico:
                FlurryHelper.get().FlurryTrack("Rutas de Perico");
                b.putSerializable("param_route_filter", new FilterRoute(5));
                b.putSerializable("param_user", user);
                break;
            case R.id.routes_layout_button_users:
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_usuarios));
                b.putSerializable("param_route_filter", new FilterRoute(2));
                break;
            case R.id.routes_layout_button_liked:
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_me_gustan));
                // Login is checked at click time, so a logout after the view was built still keeps
                // these lists from opening.
                if (model.isLoggedIn()) {
                    b.putSerializable("param_route_filter", new FilterRoute(3));
                    b.putSerializable("param_user", user);
                    b.putSerializable("from_user_key", true);
                } else
                    openActivity = false;
                break;
            case R.id.routes_layout_button_done:
                FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas));
                if (model.isLoggedIn()) {
                    b.putSerializable("param_route_filter", new FilterRoute(4));
                    b.putSerializable("param_user", user);
                    b.putSerializable("from_user_key", true);
                } else
                    openActivity = false;
                break;
            default:
                openActivity = false;
                break;
        }
        if (openActivity) {
            Intent i = new Intent(getActivity(), RoutesListActivity.class);
            i.putExtras(b);
            // Request code 1337 is what onActivityResult matches to set swapToGo.
            startActivityForResult(i, 1337);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list's RESULT_OK only sets the flag here; the section switch waits for onResume,
        // once the fragment is active again.
        if (requestCode == 1337 && resultCode == Activity.RESULT_OK) {
            swapToGo = true;
        }
        switch (requestCode) {
            case 5432:
                // Codes 999 and 1000 come back from the upload screen, started with request code
                // 5432, and select the failure or success toast.
                if (resultCode == 999) {
                    Toast.makeText(getActivity().getApplicationContext(), "No se ha podido descargar la ruta.", Toast.LENGTH_SHORT).show();
                }
                if (resultCode == 1000) {
                    Toast.makeText(getActivity().getApplicationContext(), "La ruta se ha subido correctamente, puedes acceder a ella en Mis Rutas.", Toast.LENGTH_SHORT).show();
                    // updateUser runs off the main thread on AsyncTask's shared executor, and its
                    // result is posted to the main looper because views may only be changed there.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Handler mainHandler = new Handler(getActivity().getMainLooper());
                            DataModel dm = DataModel.get(getActivity());
                            BGUser user = null;
                            try {
                                user = dm.updateUser();
                            } catch (Exception e) {
                                // updateUser lets a failed request through; the button stays as it is.
                                e.printStackTrace();
                            }
                            final BGUser profile = user;
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (profile != null && Boolean.TRUE.equals(profile.getPerico())) {
                                        perico.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    });
                }
            case 4321:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text goes to the upload screen as its URL extra; its result
                    // comes back under request code 5432.
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");

                    Intent intent = new Intent(getActivity(), PericoUploadRouteActivity.class);
                    intent.putExtra("URL", contents);
                    startActivityForResult(intent, 5432);
                    Log.i("xZing", "contents: " + contents + " format: " + format); // Handle successful scan
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // Handle cancel
                    Log.i("xZing", "Cancelled");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (swapToGo) {
            // The flag is cleared before swapping, so a later resume of this fragment does not
            // switch again.
            swapToGo = false;
            swapFragments(BikeAndGoActivity.MainSections.GO, null);
        }
    }

}
