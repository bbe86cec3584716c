/*
 * Shows the wall as a paged, pull-to-refresh list of BGActividad items, filtered by three radio
 * buttons, and lets the user open or delete entries. Every reload writes the page number into
 * params and the filter into mFilter, copies the fragment arguments plus both objects into a
 * bundle, and restarts the wall loader. onLoadFinished then either replaces the adapter for page 1
 * or appends the next page. Tapping an entry picks a details or profile screen by item type, and
 * long-pressing one's own entry starts the delete loader, whose result removes it from the list.
 */
package es.callarix.bikeandgo.wall;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterActividad;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.routes.RoutesDetailsActivity;
import es.callarix.bikeandgo.wall.adapter.WallAdapter;
import es.callarix.bikeandgo.wall.adapter.WallFriendsAdapter;
import es.callarix.bikeandgo.wall.loader.DeleteActivityLoader;
import es.callarix.bikeandgo.wall.loader.WallLoader;
import es.callarix.bikeandgo.widgets.PullableListView;

public class WallFragment extends ITabbedFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.WALL;
    private static final int LOADER_WALL = 0;
    /**
     * Holds the actual ListView (getRefreshableView) plus the pull gestures that drive paging.
     */
    protected PullableListView mList;
    private View mProgressDialog;
    private static final int DELETE_WALL = 1;

    /**
     * Shared mutable paging state; the same object is put into every loader bundle after its page
     * is updated.
     */
    protected ListingParams params = new ListingParams();
    /**
     * Replaced on each first-page result with a type that depends on the filter.
     */
    protected FilteredArrayAdapter<BGActividad> mAdapter;
    /**
     * Page number starting at 1: reset to 1 on start, pull-down and filter change, and raised by
     * one on each pull-up.
     */
    protected int mCurrentPage;
	protected RadioGroup group;
    
	protected FilterActividad mFilter = new FilterActividad(0);
	protected RadioButton opMe, opFriends, opAll;

    public static WallFragment newInstance(Bundle params) {
        WallFragment fragment = new WallFragment();
        fragment.setArguments(params);
        return fragment;
    }

    private BGUser mCurrUser;
    
  
    public BikeAndGoActivity.MainSections getSection(){
    	return SECTION ;
    }
    
    /**
     * Posiciones del submenú de filtros
     */
    
    public enum SUBMENU{
    	/**
    	 * Ordinals 0, 1 and 2 are stored in mFilter as the filter value, so reordering these
    	 * constants changes what is requested.
    	 */
    	ME,FRIENDS,ALL
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.actividad_list, container, false);
        TextView txtGestionaTusRutas = (TextView) view.findViewById(R.id.txtGestionaTusRutas);
        
        txtGestionaTusRutas.setText(Html.fromHtml("Gestiona tus rutas en <font color='#4C923A'>www.rutasenbici.example</font>"));

        
        // Cached once per view creation and compared with item owners on click and long click.
        mCurrUser = DataModel.get(getActivity()).getCurrentUser();
        mProgressDialog = view.findViewById(R.id.routes_progress_dialog);
        mProgressDialog.setVisibility(View.GONE);
        mList = (PullableListView) view.findViewById(R.id.routes_list_listview);
		mList.setDisableScrollingWhileRefreshing(true);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Pull-down restarts from the first page, so refreshListAdapter swaps in a fresh
				// adapter rather than appending.
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
		        
				Bundle b = new Bundle();
				// Fragment arguments are copied first, so the listing params and filter keys added
				// next override any arguments with the same names.
				if(getArguments() != null) b.putAll(getArguments());
                b.putSerializable("param_listing_params", params);
                b.putSerializable("param_route_filter", mFilter);
                
                restartLoader (b) ;
				
			}
			
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Pull-up asks for the next page; its results are appended to the current adapter.
				mCurrentPage++;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				
				if(getArguments() != null) b.putAll(getArguments());
                b.putSerializable("param_listing_params", params);
                b.putSerializable("param_route_filter", mFilter);
                
				restartLoader (b) ;
			}
		});
        
    	this.group = (RadioGroup)view.findViewById(R.id.radio_group);
    	this.opMe = (RadioButton)view.findViewById(R.id.wall_button_me);
    	this.opFriends = (RadioButton)view.findViewById(R.id.wall_button_friends);
    	this.opAll = (RadioButton)view.findViewById(R.id.wall_button_all);
		
		mAdapter = new WallAdapter(getActivity());
		ListView lv = mList.getRefreshableView();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
        
        
    	this.group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			public void onCheckedChanged(RadioGroup group, int checkedId) {
         	   
				// Changing the filter always starts over at page 1 and clears the visible list
				// before the new load.
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				
	             if (checkedId == opMe.getId()){

	            	 FlurryHelper.get().FlurryTrack( getString(R.string.flurry_actividad_yo) );
	            	 mFilter.setCurrentFilter(SUBMENU.ME.ordinal());
	             }else if (checkedId == opFriends.getId()){

	            	 FlurryHelper.get().FlurryTrack( getString(R.string.flurry_actividad_amigos) );
	            	 mFilter.setCurrentFilter(SUBMENU.FRIENDS.ordinal());
	             }else if (checkedId == opAll.getId()){

	            	 FlurryHelper.get().FlurryTrack( getString(R.string.flurry_actividad_todos) );
	            	 mFilter.setCurrentFilter(SUBMENU.ALL.ordinal());
	             }
	             
	             mAdapter.clear();
	             // Shows the refresh indicator; onLoadFinished calls onRefreshComplete to hide it.
	             mList.setRefreshing();
	             
	             Bundle b = new Bundle();
	             if(getArguments() != null) b.putAll(getArguments());
	             b.putSerializable("param_listing_params", params);
	             b.putSerializable("param_route_filter", mFilter);
	             
	             restartLoader (b) ;
			}
    		
    		
    	});

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checking this button can fire the group listener above, which already restarts the wall
        // loader; initLoader then reuses an existing loader with that id instead of building a new
        // one.
        opMe.setChecked(true);
        mCurrentPage = 1; // Pagina Arrancamos con la primera

        params.setPage(String.valueOf(mCurrentPage));
        
        Bundle b = new Bundle();
        if(getArguments() != null) b.putAll(getArguments());
        b.putSerializable("param_listing_params", params);
        b.putSerializable("param_route_filter", mFilter);

        getLoaderManager().initLoader(LOADER_WALL, b, this);
        // Registers the delete loader with no arguments; a deletion later restarts it with the
        // activity's id and object.
        getLoaderManager().initLoader(DELETE_WALL, null, this);
    }
    
	public Loader onCreateLoader(int id, Bundle b) {
        // Ids other than the two handled below return null.
        GenericsLoader loader = null;

        switch(id) {
            case LOADER_WALL:
                loader = new WallLoader(getActivity(), b);
                break;
            case DELETE_WALL:
            	loader = new DeleteActivityLoader(getActivity(), b);
            	break; 
        }
        return loader;
    }

	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object data) {
		// Runs for both loaders, so any finished load ends the pull-to-refresh indicator.
		mList.onRefreshComplete();
		switch (loader.getId()) {
		case LOADER_WALL:
			if(data != null){
				// A null result leaves the list unchanged but still hides the progress view.
				refreshListAdapter((BGActividad[])data);
			}
			mProgressDialog.setVisibility(View.GONE);
			break;
		case DELETE_WALL:
			if(data != null){
				// Removes the item returned by the delete loader, then reattaches the adapter so
				// the ListView redraws.
				mAdapter.remove((BGActividad)data);
				mAdapter.notifyDataSetChanged();
				mList.getRefreshableView().setAdapter(mAdapter);
			} else {
				 Toast.makeText(getActivity(), "Error al eliminar la actividad", Toast.LENGTH_SHORT).show();				
			}
			break;
		}
	}

	/**
	 * Page 1 gets a brand-new adapter: WallAdapter for FILTER_MINE, WallFriendsAdapter otherwise,
	 * and later pages add to it. Example: with the friends filter, page 1 creates a
	 * WallFriendsAdapter holding the first results, and a pull-up appends the page 2 items to that
	 * same adapter.
	 */
	private void refreshListAdapter(BGActividad[] data) {
		
		if(mCurrentPage == 1) {

            if(mFilter.getCurrentFilter() == FilterActividad.FILTER_MINE) {
                mAdapter = new WallAdapter(getActivity());
                mList.getRefreshableView().setAdapter(mAdapter);
            } else {
                mAdapter = new WallFriendsAdapter(getActivity());
                mList.getRefreshableView().setAdapter(mAdapter);
            }
            mAdapter.clear();
        }
        // The first visible row is captured before adding items and restored after layout, 10 px
        // above the top, so appending a page keeps the user near the same row.
        final int currentPos = mList.getRefreshableView().getFirstVisiblePosition();

        if(data != null && data.length >0){
            // Notifications are off while adding, so addAll triggers one refresh at the end
            // instead of one per item.
            mAdapter.setNotifyOnChange(false);
            mAdapter.addAll(data);
            mList.post(new Runnable() {
                public void run() {
                    mList.getRefreshableView().setSelectionFromTop(currentPos, -10);
                }
            });

        }
        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();
    }

	@SuppressWarnings("rawtypes")
	public void onLoaderReset(Loader loader) {	}
	
	/**
	 * Destroying before restarting discards the old WallLoader, so the new one is built from the
	 * fresh bundle.
	 */
	protected void restartLoader(Bundle b){
    	LoaderManager manager = getLoaderManager();
    	manager.destroyLoader(LOADER_WALL);
    	manager.restartLoader(LOADER_WALL, b, this);
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        BGActividad actividad = (BGActividad) parent.getItemAtPosition(position);

        if (actividad != null) {
            // Route and favourite-route entries open the route screen through RouteSingleton.
            // Entries of type actividad open ActivityDetailsActivity with the item under the
            // "actividad" key it reads. All other types open a profile.
            if ((actividad.getItem_type().equalsIgnoreCase(BGActividad.ITEM_TYPE.ruta.name())) || (actividad.getItem_type().equalsIgnoreCase(BGActividad.ITEM_TYPE.rutafavorita.name()))) {

                Intent i = new Intent(getActivity(), RoutesDetailsActivity.class);
                RouteSingleton.getInstance().setFixedRoute(actividad.getRuta());
                startActivity(i);

            } else if (actividad.getItem_type().equalsIgnoreCase(BGActividad.ITEM_TYPE.actividad.name())) {
                 Intent i = new Intent(getActivity(), ActivityDetailsActivity.class);
                 i.putExtra("actividad", actividad);
                 startActivity(i);

            } else {
                // Entries whose user id is 1 do nothing; entries without friendship data show a
                // toast instead of a profile.
                if (actividad.getUser().getId() != 1) {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    if (actividad.getFriendship() == null) {
                        Toast.makeText(getActivity(), "No es posible visualizar el contenido seleccionado.", Toast.LENGTH_LONG).show();
                    } else {
                        // For the current user's own entries the profile gets the friendship's
                        // user_id under "params_userid", otherwise the full user object under
                        // "param_user".
                        if(mCurrUser.equals(actividad.getUser())) {

                            i.putExtra("params_userid", actividad.getFriendship().getUser_id());

                        } else {
                            i.putExtra("param_user", actividad.getUser());
                        }

                        startActivity(i);
                    }
                }
            }
        }

	}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true in every case, so a long press never also triggers onItemClick; entries of
        // other users get no dialog.
        final BGActividad actividad = (BGActividad) parent.getItemAtPosition(position);
        // Solo se podra eliminar alguna actividad que sea propia
        if(mCurrUser.equals(actividad.getUser())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getText(R.string.activity_delete))
                    .setCancelable(true)
                    .setPositiveButton(getText(R.string.text_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                    dialog.cancel();

                                    // The refresh indicator stays until the delete loader reports
                                    // back in onLoadFinished.
                                    mList.setRefreshing();

                                    Long actividadId = actividad.getId();
                                    Bundle b = new Bundle();
                                    b.putLong("activity_id", actividadId);
                                    b.putSerializable("actividad", actividad);
                                    b.putSerializable("isFeed", true);

                                    // The loader already exists from onActivityCreated, so
                                    // restartLoader is needed to run it with this deletion's
                                    // bundle.
                                    getLoaderManager().restartLoader(DELETE_WALL, b, WallFragment.this);
                                }
                            })
                    .setNegativeButton(getText(R.string.text_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return true;

    }
}
