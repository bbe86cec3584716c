/*
 * Shows a paged list of user rankings fetched by RankingLoader. The header, first load and filter
 * come from the optional "param_ranking_filter" argument. Every load builds a bundle that copies
 * the fragment arguments and adds the shared ListingParams and FilterRanking under
 * "param_listing_params" and "param_route_filter". Changing either radio group, or a pull gesture,
 * updates mCurrentPage and mFilter and restarts the loader. onLoadFinished fills the adapter and
 * scrolls to the current user's row. Tapping a row opens that user's profile.
 */
package es.callarix.bikeandgo.rankings;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGRanking;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterRanking;
import es.callarix.bikeandgo.model.FilteredArrayAdapter;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.rankings.adapter.RankingAdapter;
import es.callarix.bikeandgo.rankings.loader.RankingLoader;
import es.callarix.bikeandgo.widgets.PullableListView;

public class RankingFragment extends ITabbedFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Returned by getSection to identify the section this fragment belongs to.
	 */
	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.RANKING; 
	
	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////
	private static final int LOADER_RANKING = 0;
	/**
	 * Second loader id; onCreateLoader creates no loader for it, and onLoadFinished does nothing
	 * for it.
	 */
	private static final int DELETE_WALL = 1;

	///////////////////////////////////////////////////////////////////////////
	// Fragment variables
	///////////////////////////////////////////////////////////////////////////
	protected PullableListView mList;
	protected FilteredArrayAdapter<BGRanking> mAdapter;
	protected Bundle arguments;
	private View mProgressDialog;
    /**
     * Compared with each row's user in refreshListAdapter to find the row to scroll to.
     */
    private BGUser mCurrUser;
	protected RadioButton opFriends, opAll;
	protected RadioButton opTiempoMensual, opTiempoSemanal, opTiempoAnual, opTiempoAll;
	protected RadioGroup group, groupTiempo;
	// Pagination
	protected ListingParams params = new ListingParams();
	/**
	 * 1-based page sent to the loader as a string through params.setPage; every filter change and
	 * the pull-down gesture set it back to 1.
	 */
	protected int mCurrentPage;
	
	/**
	 * Default filter, used unless the arguments carry "param_ranking_filter"; the radio listeners
	 * change it in place, so later loads see the new values.
	 */
	protected FilterRanking mFilter = new FilterRanking(2,1,1);

	public RankingFragment() {
	}

	public static RankingFragment newInstance(Bundle params) {
		RankingFragment fragment = new RankingFragment();
		fragment.setArguments(params);
		return fragment;
	}

	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ranking_list, container, false);

        // Read once per view creation; a user change after this point is not seen by
        // refreshListAdapter.
        mCurrUser = DataModel.get(getActivity()).getCurrentUser();
		// Progress Dialog
		mProgressDialog = view.findViewById(R.id.ranking_progress_dialog);
		mProgressDialog.setVisibility(View.GONE);
		mList = (PullableListView) view.findViewById(R.id.ranking_list_listview);
		mList.setDisableScrollingWhileRefreshing(true);
		// Pull gestures are switched off here, so the refresh listener below only runs if pulling
		// is enabled again.
		mList.setPullToRefreshEnabled(false);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Pulling down reloads from page 1.
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				if (getArguments() != null)
					b.putAll(getArguments());
				b.putSerializable("param_listing_params", params);
				b.putSerializable("param_route_filter", mFilter);
				restartLoader(b);
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Pulling up asks for the next page. refreshListAdapter only fills the list when
				// mCurrentPage is 1, so a page 2 result leaves the list unchanged.
				mCurrentPage++;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				if (getArguments() != null)
					b.putAll(getArguments());
				b.putSerializable("param_listing_params", params);
				b.putSerializable("param_route_filter", mFilter);
				restartLoader(b);
			}
		});
		
		//Groups of radio buttons and radio buttons
		group =  (RadioGroup)view.findViewById(R.id.radio_group);
		opFriends = (RadioButton)view.findViewById(R.id.wall_button_friends);
		opAll = (RadioButton)view.findViewById(R.id.wall_button_all);
		// Checked before the group listeners are attached below, so these defaults do not trigger
		// a load.
		opFriends.setChecked(true);
		
		groupTiempo =  (RadioGroup)view.findViewById(R.id.radio_group_tiempo);
		opTiempoAll = (RadioButton)view.findViewById(R.id.wall_button_tiempo_todo);
		opTiempoAnual = (RadioButton)view.findViewById(R.id.wall_button_tiempo_anual);
		opTiempoMensual = (RadioButton)view.findViewById(R.id.wall_button_tiempo_mensual);
		opTiempoSemanal = (RadioButton)view.findViewById(R.id.wall_button_tiempo_semanal);
		opTiempoAll.setChecked(true);
		
		mAdapter = new RankingAdapter(getActivity());
		ListView lv = mList.getRefreshableView();
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		
		arguments = getArguments();

		
		// Only a filter passed in the arguments sets the header and starts a load here. Without
		// one, the first load comes from initLoader in onActivityCreated, using the default
		// mFilter.
		if(arguments != null && arguments.containsKey("param_ranking_filter")){
			mCurrentPage = 1;
			params.setPage(String.valueOf(mCurrentPage));
			mFilter = (FilterRanking)arguments.get("param_ranking_filter");
			TextView LabelCabecera = (TextView)view.findViewById(R.id.TextView1);
			
			Integer tipoFiltro = mFilter.getFiltro_tipo();
			
			// The type maps to a header and an analytics event: 1 is kilometres, 2 is average
			// speed and 3 is time. Any other value leaves the header and tracking untouched, but
			// the list still loads.
			if(tipoFiltro.equals(1)){
				LabelCabecera.setText("Ranking por kilómetros recorridos");
				FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_kilometros_recorridos));
			}else if(tipoFiltro.equals(2)){
				LabelCabecera.setText("Ranking por velocidad media");
				FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_velocidad_media));
			}
			else if(tipoFiltro.equals(3)){
				LabelCabecera.setText("Ranking por tiempo dedicado");
				FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_tiempo_dedicado));
			}
			// Emptying the list and showing the refresh state first means stale rows are not shown
			// while the new filter loads.
			mAdapter.clear();
			mList.setRefreshing();
			
			Bundle b = new Bundle();
			if (getArguments() != null)
				b.putAll(getArguments());
			b.putSerializable("param_listing_params", params);
			b.putSerializable("param_route_filter", mFilter);
			restartLoader(b);
		
		}
		
		
        //Filtro de usuarios
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	          public void onCheckedChanged(RadioGroup group, int checkedId) {
	
	        	mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				
	        	//Filtro para que muestre solo los amigos del usuario
	            if (checkedId == opFriends.getId()) {
	            	FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_amigos));
	            	// The friends button sets the user filter to 1 and the all-users button sets
	            	// it to 2. An unmatched id keeps the previous value, but the list still
	            	// reloads.
	            	mFilter.setFiltro_usuarios(1);
	            } 
	            
	            //Filtro para que muestre todos los usuarios
	            else if (checkedId == opAll.getId()) {
	            	FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_todos));
	            	mFilter.setFiltro_usuarios(2);
	            }
	            
	    		mAdapter.clear();
	    		mList.setRefreshing();
	    		
	    		Bundle b = new Bundle();
	    		if (getArguments() != null)
					b.putAll(getArguments());
	    		b.putSerializable("param_listing_params", params);
	    		b.putSerializable("param_route_filter", mFilter);
				restartLoader(b);
	          }
	      });
		
		
		//Filtro por tiempo
				groupTiempo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			          public void onCheckedChanged(RadioGroup groupTiempo, int checkedId) {

			        	// A time change also restarts paging, so the list is never a mix of pages
			        	// from two filters.
			        	mCurrentPage = 1;
						params.setPage(String.valueOf(mCurrentPage));
						
			        	//Tiempo
			            if (checkedId == opTiempoAll.getId()) {
			            	FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_todo_el_tiempo));
			            	// The time buttons map to 1 all time, 2 yearly, 3 monthly and 4
			            	// weekly.
			            	mFilter.setFiltro_tiempo(1);
			            } 
			            
			            else if (checkedId == opTiempoAnual.getId()) {
			            	FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_anual));
			            	mFilter.setFiltro_tiempo(2);
			            }
			            else if (checkedId == opTiempoMensual.getId()) {
			            	FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_mensual));
			            	mFilter.setFiltro_tiempo(3);
			            }
			            else if (checkedId == opTiempoSemanal.getId()) {
			            	FlurryHelper.get().FlurryTrack (getString(R.string.flurry_ranking_semanal));
			            	mFilter.setFiltro_tiempo(4);
			            }
			            
			            
			    		mAdapter.clear();
			    		mList.setRefreshing();
			    		
			    		Bundle b = new Bundle();
			    		if (getArguments() != null)
							b.putAll(getArguments());
			    		b.putSerializable("param_listing_params", params);
			    		b.putSerializable("param_route_filter", mFilter);
						restartLoader(b);
			          }
			      });
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Inicializar el loader con id_loader_ranking
		mCurrentPage = 1;
		params.setPage(String.valueOf(mCurrentPage));
		Bundle b = new Bundle();
		if (getArguments() != null)
			b.putAll(getArguments());
		b.putSerializable("param_listing_params", params);
		b.putSerializable("param_route_filter", mFilter);
		getLoaderManager().initLoader(LOADER_RANKING, b, this);
		getLoaderManager().initLoader(DELETE_WALL, null, this);
	}

	/**
	 * Only LOADER_RANKING gets a real loader; every other id returns null.
	 */
	public Loader onCreateLoader(int id, Bundle b) {
		Loader loader = null;
		switch (id) {
		case LOADER_RANKING: loader = new RankingLoader(getActivity(), b); break;
		case DELETE_WALL: break;
		}
		return loader;
	}

	public void onLoadFinished(Loader loader, Object data) {
		// Clears the refresh indicator for any loader id before the per-id handling.
		mList.onRefreshComplete();
		switch (loader.getId()) {
		case LOADER_RANKING: {
			// A null result keeps the current rows but still hides the progress view.
			if (data != null) {
				refreshListAdapter((BGRanking[]) data);
			}
			mProgressDialog.setVisibility(View.GONE);
			break;
		}
		case DELETE_WALL: break;
		}
	}

	@SuppressLint("NewApi")
	private void refreshListAdapter(BGRanking[] data) {
		// Holds the last index whose user equals mCurrUser; it stays 0 when the current user is
		// absent. Example: users [A, B, C] with current user B gives 1.
		int posicionUsuario = 0;
        for(int i = 0; i < data.length; i++){	        		  
      	  if(data[i].getUser().equals(mCurrUser)){
      		  posicionUsuario = i;        		  
      	  }
      	   
        }
       final int posicionUsuarioFinal = posicionUsuario; 
		if (mCurrentPage == 1) {
			// A new adapter is attached for each first page, so rows from an earlier filter never
			// remain.
			mAdapter = new RankingAdapter(getActivity());
			mList.getRefreshableView().setAdapter(mAdapter);
			mAdapter.clear();
			mList.getRefreshableView().getFirstVisiblePosition();
			
			if (data != null && data.length > 0) {
				// Notifications are off during addAll so the list redraws once, from the
				// notifyDataSetChanged call below.
				mAdapter.setNotifyOnChange(false);
				mAdapter.addAll(data);
				
				// Posted so the selection runs after the list has taken in the new rows. It places
				// the user's row 120 pixels below the top of the list.
				mList.post(new Runnable() {
				    @Override
				    public void run() {
				        mList.getRefreshableView().setSelectionFromTop(posicionUsuarioFinal, 120); // 120 (más menos cabecera)
				    }
				});
			}
				
			mAdapter.setNotifyOnChange(true);	
			mAdapter.notifyDataSetChanged();
		}
	}

	public void onLoaderReset(Loader loader) {
	}

	protected void restartLoader(Bundle b) {
		LoaderManager manager = getLoaderManager();
		// Destroying first drops the running loader and any result it has not yet delivered.
		// restartLoader then has onCreateLoader build a new RankingLoader from b.
		manager.destroyLoader(LOADER_RANKING);
		manager.restartLoader(LOADER_RANKING, b, this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BGRanking ranking = (BGRanking) parent.getItemAtPosition(position);
		Intent i = new Intent(getActivity(), ProfileActivity.class);
		// The profile screen receives the tapped row's user under "param_user".
		i.putExtra("param_user", ranking.getUser());					
		startActivity(i);		
	}
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true consumes the long press, so no further long-click handling happens.
		return true;
	}

}
