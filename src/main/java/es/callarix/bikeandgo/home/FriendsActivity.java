/*
 * Shows a paged list of a user's friends, loaded by a UsersLoader, in either a grid or a list that
 * the user switches between with two buttons. The intent must carry the user whose friends are
 * shown as param_user. When params_user_self is not true, the search button is hidden and the
 * title names that user. Every load goes through restartLoader with a bundle holding the listing
 * params and the user id, whether it comes from resume, pull-down or pull-up. Each result is added
 * to both adapters, so either view can be shown without reloading.
 */
package es.callarix.bikeandgo.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.adapter.UsersAdapter;
import es.callarix.bikeandgo.common.loader.UsersLoader;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.home.adapter.FriendsAdapter;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.widgets.PullableGridView;
import es.callarix.bikeandgo.widgets.PullableListView;

public class FriendsActivity extends ContextualFragmentActivity implements 
													LoaderManager.LoaderCallbacks<BGUser[]>, 
													AdapterView.OnItemClickListener,
													View.OnClickListener {
	
	protected static final int LOADER_FRIENDS = 0;
	private UsersAdapter listAdapter;
	private FriendsAdapter gridAdapter;
	private View mProgressDialog;
	private ViewSwitcher submenu;	
	private PullableGridView mGrid;
	private PullableListView mList;
	
	protected ListingParams params = new ListingParams();
	/**
	 * Page number sent to the loader; 1 means the next result replaces the adapters' contents, and
	 * any higher value means it is appended.
	 */
	protected int mCurrentPage = 1;
	/**
	 * Whichever of mGrid or mList is on screen; it stays null until the switchView call in
	 * onCreate, and refreshListAdapter reads its scroll position.
	 */
	protected PullToRefreshAdapterViewBase<?> mCurrentView;
	protected BGUser mUserShown;
	private ImageButton listButton;
	private ImageButton gridButton;
								
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actividad_lista_amigos);
		View searchNewFriends = this.findViewById(R.id.wall_friend_list_search);
		mUserShown = (BGUser) this.getIntent().getExtras().get("param_user");
		if(!this.getIntent().getBooleanExtra("params_user_self",false)){
			searchNewFriends.setVisibility(View.GONE);
			((TextView)this.findViewById(R.id.titulo)).setText(this.getString(R.string.friends_of)+mUserShown.getUsername());
		}else{
			searchNewFriends.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					FlurryHelper.get().FlurryTrack(FriendsActivity.this.getString(R.string.flurry_mi_perfil_buscar_amigos));
					Intent i = new Intent(FriendsActivity.this, SettingsSearchActivity.class);
					FriendsActivity.this.startActivity(i);
				}
			});
		}
		
		// The first load is page 1, and onResume restarts the loader straight away with page 1.
		params.setPage(String.valueOf(mCurrentPage));
		Bundle b = new Bundle();
		b.putSerializable("param_listing_params", params);
		b.putLong("params_userid", mUserShown.getId());
		
		getSupportLoaderManager().initLoader(LOADER_FRIENDS, b, this);
			
		mProgressDialog = findViewById(R.id.routes_progress_dialog);
		
		submenu = (ViewSwitcher) findViewById(R.id.wall_friends_submenu);
		mProgressDialog.setVisibility(View.GONE);
		
		mGrid = (PullableGridView) submenu.findViewById(R.id.cuadricula_amigos);
    	mList = (PullableListView) submenu.findViewById(R.id.lista_amigos);

    	mGrid.setDisableScrollingWhileRefreshing(true);
		mGrid.setOnRefreshListener(refreshListener);
		(mGrid.getRefreshableView()).setOnItemClickListener(this);
		
		mList.setDisableScrollingWhileRefreshing(true);
		mList.setOnRefreshListener(refreshListener);
		(mList.getRefreshableView()).setOnItemClickListener(this);
		
		listAdapter = new UsersAdapter(this);
		gridAdapter = new FriendsAdapter(this);
		
		mList.getRefreshableView().setAdapter(listAdapter);
		mGrid.getRefreshableView().setAdapter(gridAdapter);
		
		// mCurrentView is still null here, so this first call picks the grid, which matches the
		// grid button being marked selected below.
		switchView();
		
		listButton = (ImageButton)this.findViewById(R.id.lista);
		gridButton = (ImageButton)this.findViewById(R.id.cuadro);
		
		listButton.setOnClickListener(this);
		gridButton.setOnClickListener(this);
		
		gridButton.setSelected(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BGUser user = (BGUser)parent.getItemAtPosition(position);
		// Null items and the user with id 1 are ignored; any other tap opens that user's profile.
		if (user != null && user.getId() != 1L){
			Intent i = new Intent(this, ProfileActivity.class);
			i.putExtra("param_user", user);
			startActivity(i);
		}
	}

	@Override
	public Loader<BGUser[]> onCreateLoader(int id, Bundle params) {
		return new UsersLoader(this,params);
	}


	@Override
	public void onLoadFinished(Loader<BGUser[]> loader, BGUser[] data) {
		// restartLoader set both views refreshing, so both are told the refresh is done even
		// though only one is visible.
		mList.onRefreshComplete();
		mGrid.onRefreshComplete();
		mProgressDialog.setVisibility(View.GONE);
		switch (loader.getId()){
		case LOADER_FRIENDS:
			refreshListAdapter(data);
			break;
		}
	}

	private void refreshListAdapter(BGUser[] data) {
		// Automatic change notifications are turned off while the adapters are cleared and filled,
		// then sent once at the end, so each view redraws once per result.
		listAdapter.setNotifyOnChange(false);
		gridAdapter.setNotifyOnChange(false);
		// Remembers the first visible row before the data changes so the posted runnable can
		// scroll back to it. For example, after pulling up from row 20 on page 2, the view returns
		// to row 20 with page 3 appended below.
		final int currentPos = ((AbsListView)(mCurrentView.getRefreshableView())).getFirstVisiblePosition();
		if (mCurrentPage == 1){
			listAdapter.clear();
			gridAdapter.clear();
		}
		// A null or empty page leaves the current contents as they are, except on page 1, where
		// they were just cleared.
		if (data != null && data.length > 0){
			listAdapter.addAll(data);
			gridAdapter.addAll(data);
			mCurrentView.post(new Runnable() {
				
						@Override
						public void run() {
							if (mCurrentView instanceof PullableListView)
								((ListView)(mCurrentView.getRefreshableView())).setSelectionFromTop(currentPos, -10);
							else
								((AbsListView)(mCurrentView.getRefreshableView())).setSelection(currentPos);
						}
					});
		}
		listAdapter.notifyDataSetChanged();
		gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<BGUser[]> loader) {
	}

	private void switchView() {
		// Toggles between the two views; any current value that is not the grid, including the
		// initial null, leads to the grid.
		if (mCurrentView instanceof PullableGridView){
			mCurrentView = mList;
		}else{
			mCurrentView = mGrid;
		}
		
	}

	protected void restartLoader(Bundle b) {
		LoaderManager manager = getSupportLoaderManager();
		// The refreshing indicator shows on both views until onLoadFinished calls
		// onRefreshComplete.
		mGrid.setRefreshing();
		mList.setRefreshing();
		// Destroying before restarting drops the old loader's cached result, so the new bundle
		// always causes a fresh load.
		manager.destroyLoader(LOADER_FRIENDS);
		manager.restartLoader(LOADER_FRIENDS, b, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from another screen the list loads again from page 1, which replaces its contents.
		mCurrentPage = 1;
		params.setPage(String.valueOf(mCurrentPage));
		Bundle b = new Bundle();
		// Intent extras are copied first, so the listing params and user id written after them
		// override any entries with the same name.
		if (getIntent().getExtras() != null)
			b.putAll(getIntent().getExtras());
		b.putSerializable("param_listing_params", params);
		b.putLong("params_userid", mUserShown.getId());
		restartLoader(b);
	}
	
	PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
		
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			mCurrentPage = 1;
			params.setPage(String.valueOf(mCurrentPage));
    		Bundle b = new Bundle();
    		if (getIntent().getExtras() != null)
    			b.putAll(getIntent().getExtras());
    		b.putSerializable("param_listing_params", params);
			b.putLong("params_userid", mUserShown.getId());
			restartLoader(b);
			
    	}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			// Pulling up asks for the next page; for example, from page 2 the loader is restarted
			// with page "3" and the result is appended.
			++mCurrentPage;
    		params.setPage(String.valueOf(mCurrentPage));
    		Bundle b = new Bundle();
    		if (getIntent().getExtras() != null)
    			b.putAll(getIntent().getExtras());
    		b.putSerializable("param_listing_params", params);
			b.putLong("params_userid", mUserShown.getId());
			restartLoader(b);
		}

	};

	@Override
	public void onClick(View v) {
		// Tapping the button that is already selected does nothing, so the button state,
		// mCurrentView and the switcher's shown child are only changed together.
		if (!v.isSelected()){
			switch(v.getId()){
			case R.id.lista:
				listButton.setSelected(true);
				gridButton.setSelected(false);
				break;
			case R.id.cuadro:
				listButton.setSelected(false);
				gridButton.setSelected(true);
				break;
			}
			switchView();
			// Called right after switchView on every change, so the shown child and mCurrentView
			// change in the same step.
			submenu.showNext();
		}
	}

}
