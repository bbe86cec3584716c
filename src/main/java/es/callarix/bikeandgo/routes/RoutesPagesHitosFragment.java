/*
 * Shows the route's milestones as a list sorted by kilometre point, and opens a detail screen when
 * one is tapped. The route comes from RouteSingleton, which prefers the fixed route and falls back
 * to the current one. It is read both when the activity is created and whenever an "update_hitos"
 * broadcast arrives, and each path ends in updateHitos, which refills the adapter and hides the
 * loading view. The receiver is registered only between onCreateView and onDestroyView. The
 * route's creator opens the detail for editing, and a confirmed edit closes the host activity.
 */
package es.callarix.bikeandgo.routes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.routes.adapter.HitosAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RoutesPagesHitosFragment extends ITabbedFragment implements AdapterView.OnItemClickListener {
    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES_DETAILS;

    /**
     * Request code for the editable detail screen; onActivityResult acts only on this code.
     */
    private static final int REQUEST_EDIT = 0;

    /**
     * Last tapped milestone, taken from the adapter at the tapped position.
     */
    private BGHito tmpHito;
    private HitosAdapter mAdapter;
    protected View mLoadingView;
    protected BGRoute mCurrentRoute;
    private ListView mList;
    private View mEmpty;
    private View mEmpty2;

    /**
     * Runs only while registered, from onCreateView to onDestroyView, so the loading view and
     * adapter it touches exist. It shows the loading view first, and updateHitos hides it again.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLoadingView.setVisibility(View.VISIBLE);
            mCurrentRoute = RouteSingleton.getInstance().getFixedRoute();
            // Needs at least one of the two routes to be set, since getHitos is called on the
            // result.
            if (mCurrentRoute == null) mCurrentRoute = RouteSingleton.getInstance().getCurrentRoute();
            // With a null list updateHitos is skipped, so the loading view shown above stays
            // visible.
            if (mCurrentRoute.getHitos() != null)
            	updateHitos(mCurrentRoute.getHitos());
        }
    };

    @Override
    public BikeAndGoActivity.MainSections getSection() {
        return SECTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.running_inner_4, container, false);
		// Paired with unregisterReceiver in onDestroyView, so each rebuilt view registers the
		// receiver once and removes it once.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("update_hitos"));
        mLoadingView = view.findViewById(R.id.loading);
        mEmpty = view.findViewById(R.id.texto_sinhitos);
        mEmpty2 = view.findViewById(R.id.emptyHitos2);
        mList = (ListView)view.findViewById(R.id.lista);
   		mAdapter = new HitosAdapter(getActivity());
   		mList.setAdapter(mAdapter);
   		mList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCurrentRoute = RouteSingleton.getInstance().getFixedRoute();
        if (mCurrentRoute == null) mCurrentRoute = RouteSingleton.getInstance().getCurrentRoute();

        if (mCurrentRoute.getHitos() != null)
        	updateHitos(mCurrentRoute.getHitos());
        
        // A route without an id gets the first empty text and a route with an id gets the second.
        // The other empty view is hidden so only one of them can appear.
        if(mCurrentRoute.getId() == null){
        	// ruta propia nueva
        	mList.setEmptyView(mEmpty);
        	mEmpty2.setVisibility(View.GONE);
        }else {
        	// ruta propia existente
        	mList.setEmptyView(mEmpty2);
        	mEmpty.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Sent on every resume, not only the first showing.
        FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta_mapa_hitos));
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(getActivity(), RoutesHitoDetailActivity.class);
		
		tmpHito = mAdapter.getItem(position);
		// The detail screen receives the milestone under the key "param_hito".
		i.putExtra("param_hito", tmpHito);
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_hitos_hito));

		// si el usuario está logado y mCurrentRoute es su ruta, permitimos editar
		DataModel dm = DataModel.get(getActivity());
		// Editing is offered only when a user is logged in, the route has an owner and the user's
		// id equals the route's creator_id. Only in that case is a result expected back.
		if (dm.isLoggedIn() && dm.getCurrentUser() != null && mCurrentRoute.getOwner() != null &&
            dm.getCurrentUser().getId() == mCurrentRoute.getCreator_id()) {
            i.putExtra("edit", true);
			startActivityForResult(i, REQUEST_EDIT);
		} else {
			startActivity(i);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case REQUEST_EDIT:
				// A confirmed edit finishes the host activity rather than refreshing this list;
				// any other result code leaves the screen as it is.
				if (resultCode == Activity.RESULT_OK) {
					getActivity().finish();
				}
				break;
		}
	}

    /**
     * Sorts the given list in place, so the route's own list is reordered too. Notifications are
     * off while the adapter is cleared and refilled, so the list redraws once, on the explicit
     * notifyDataSetChanged. A null or empty list leaves the previous rows. Either way the loading
     * view is hidden.
     */
    protected void updateHitos(ArrayList<BGHito> hitos) {
        if(hitos != null && hitos.size() > 0) {
        	Collections.sort(hitos, new HitosKmComparator());
    		mAdapter.setNotifyOnChange(false);
    		mAdapter.clear();
            mAdapter.addAll(hitos);
            mAdapter.notifyDataSetChanged();
        }
        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * Orders by ascending kilometre point; milestones without one go last, and equal points keep
     * their order.
     */
    private static class HitosKmComparator implements Comparator<BGHito> {public int compare(BGHito lhs, BGHito rhs) {
        // Example: points 5.0, null, 2.0 sort as 2.0, 5.0, null. Two nulls give 1 - 1 = 0 and
        // compare equal.
        if (lhs.getPunto_km() == null ||
            rhs.getPunto_km() == null) return (lhs.getPunto_km() == null ? 1 : 0) - (rhs.getPunto_km() == null ? 1 : 0);
        return Double.compare(lhs.getPunto_km(), rhs.getPunto_km());
    }}
}
