/*
 * Shows a paged, sortable and searchable list of routes, filled by a loader that fetches one page
 * per request. Pull-down refresh, pull-up for more, the sort tabs and the search button each reset
 * or advance mCurrentPage, update the shared params object, build a Bundle from the fragment
 * arguments plus params and keyword, and restart the routes loader. Its callback either replaces
 * or extends the adapter, or swaps in the no-connection or no-data view. Tapping a route opens its
 * details through RouteSingleton, and a long press lets the route's creator delete it through a
 * second loader whose result is removed from the adapter.
 */
package es.callarix.bikeandgo.routes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;

import es.callarix.bikeandgo.BikeAndGoActivity.MainSections;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.model.WServerResult;
import es.callarix.bikeandgo.routes.adapter.RoutesAdapter;
import es.callarix.bikeandgo.routes.loader.DeleteRouteLoader;
import es.callarix.bikeandgo.routes.loader.RoutesLoader;
import es.callarix.bikeandgo.widgets.PullableListView;
import es.callarix.bikeandgo.widgets.UploadRouteAdapter;

public class RoutesListFragment extends ITabbedFragment implements OnItemClickListener, OnItemLongClickListener {
	public static final MainSections SECTION = MainSections.ROUTES_LIST;
	/**
	 * Loader ids: LOADER_ROUTES fetches pages of routes and DELETE_ROUTE runs a deletion; both
	 * share this fragment's LoaderManager.
	 */
	public static final int LOADER_ROUTES = 0;
	protected static final int DELETE_ROUTE = 1;
	protected PullableListView mList;
	public RoutesAdapter mAdapter;
	/**
	 * One-based page of the last request; page 1 replaces the list contents, any higher page
	 * appends to them.
	 */
	protected int mCurrentPage = 1;
	/**
	 * Mutable paging and sort state shared by every trigger; each one sets the page (and the tabs
	 * set the sort) on this same object before putting it in the request Bundle.
	 */
	protected ListingParams params = new ListingParams();

	public static RoutesListFragment newInstance(Bundle p) {
		RoutesListFragment fragment = new RoutesListFragment();
		fragment.setArguments(p);
		return fragment;
	}

	private LoaderCallbacks<WServerResult<BGRoute[]>> mRoutesLoaderCallback = new LoaderCallbacks<WServerResult<BGRoute[]>>() {

		@Override
		public Loader<WServerResult<BGRoute[]>> onCreateLoader(int id, Bundle args) {
			return new RoutesLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<WServerResult<BGRoute[]>> loader, WServerResult<BGRoute[]> data) {
			mList.onRefreshComplete();
			// Success is a non-empty page, or an empty page when mCurrentPage > 1, which marks the
			// end of the list; e.g. page 3 returning 0 routes reaches refreshListAdapter, which
			// neither clears nor adds, so the rows already loaded stay.
			if (data != null && data instanceof WServerResult
					&& (data.getResponseData() != null && (data.getResponseData().length > 0 || mCurrentPage > 1))) {
				mNoConnectionView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.GONE);
				BGRoute[] routes = data.getResponseData();
				refreshListAdapter(routes);
			} else if (data != null && data instanceof WServerResult && data.getErrors() != null) {
				try {
					// error "666" means there is no connection
					if (data.getErrors().getAsJsonObject().get("error").getAsString().equals("666")) {
						mAdapter.clear();
						mAdapter.notifyDataSetChanged();
						mNoConnectionView.setVisibility(View.VISIBLE);
						mNoDataView.setVisibility(View.GONE);
					}
				} catch (Exception e) {
				}
			} else {
				// Null data, or an empty first page without errors, empties the list and shows the
				// no-data view.
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
				mNoConnectionView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoaderReset(Loader<WServerResult<BGRoute[]>> loader) {
		}
	};

	@Override
	public MainSections getSection() {
		return SECTION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.routes_list_layout, container, false);
		// Cached here because every listener below and onActivityCreated copy these arguments into
		// their request bundles.
		arguments = getArguments();
		mNoConnectionView = view.findViewById(R.id.no_connection_view);
		mNoDataView = view.findViewById(R.id.no_data_view);
		mNoConnectionView.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.GONE);
		mList = (PullableListView) view.findViewById(R.id.routes_list_listview);
		mList.setDisableScrollingWhileRefreshing(true);
		mList.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				mNoConnectionView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.GONE);
				// A pull-down always restarts from page 1 but keeps the current sort and the last
				// submitted keyword.
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				if (arguments != null)
					b.putAll(arguments);
				// Every request copies the fragment arguments (user, filter) and adds the current
				// paging and sort parameters and the search's keyword.
				b.putSerializable("param_listing_params", params);
				b.putString("param_keyword", searchString);
				restartLoader(b);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				mNoConnectionView.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.GONE);
				// A pull-up requests the next page with the same sort and keyword; the result is
				// appended by refreshListAdapter.
				mCurrentPage++;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				if (arguments != null)
					b.putAll(arguments);
				b.putSerializable("param_listing_params", params);
				b.putString("param_keyword", searchString);
				restartLoader(b);
			}
		});
		group = (RadioGroup) view.findViewById(R.id.radio_group);
		op1 = (RadioButton) view.findViewById(R.id.routes_list_button_tab1);
		op2 = (RadioButton) view.findViewById(R.id.routes_list_button_tab2);
		op3 = (RadioButton) view.findViewById(R.id.routes_list_button_tab3);
		search = (ImageButton) view.findViewById(R.id.searchView1);
		searchText = (EditText) view.findViewById(R.id.editText1);
		searchText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Send and Done on the keyboard route through the search button, so both paths
				// share one request builder.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
					search.performClick();
					handled = true;
				}
				return handled;
			}
		});
		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar));
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// With no focused view there is no window token to hide the keyboard from, so the
				// call is skipped.
				if(inputManager != null && getActivity().getCurrentFocus() != null){
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);	
				}
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				// The trimmed text becomes searchString, which later pull-down and pull-up
				// requests reuse until the next search or tab change.
				searchString = searchText.getText().toString().trim();
				Bundle b = new Bundle();
				if (arguments != null)
					b.putAll(arguments);
				b.putSerializable("param_listing_params", params);
				b.putString("param_keyword", searchString);
				// The adapter is cleared and the spinner shown before the loader restarts, so
				// stale rows of the old query don't linger while the new first page loads.
				mAdapter.clear();
				mList.setRefreshing();
				restartLoader(b);
			}
		});
		// The listed user also gates deletion in onItemLongClick; without "param_user" no route
		// can be deleted here.
		mUser = arguments != null ? (BGUser) arguments.get("param_user") : null;
		if (arguments != null && arguments.containsKey("param_route_filter")) {
			mFilter = (FilterRoute) arguments.get("param_route_filter");
			String filterText = "";
			if (mUser != null) {
				boolean my_page;
				// The case-insensitive username match decides whether the filter title is phrased
				// for the signed-in user's own page.
				if (mUser.getUsername().compareToIgnoreCase(
						DataModel.get(getActivity()).getCurrentUser().getUsername()) == 0) {
					my_page = true;
				} else {
					my_page = false;
				}
				filterText = mFilter.getFormattedStringFromCurrentFilter(getActivity(), mUser.getUsername(), my_page);
			}
			if (!TextUtils.isEmpty(filterText)) {
				((TextView) view.findViewById(R.id.routes_list_title)).setText(filterText);
			} else {
				// When no user-specific title was built, only the users filter gets a fixed title;
				// other filters keep the layout's default text.
				if (mFilter.getCurrentFilter() == FilterRoute.FILTER_USERS) {
					((TextView) view.findViewById(R.id.routes_list_title)).setText(R.string.routes_users_filter_string);
				}
			}
		}
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab maps to one sort key (SORT_TAB1..3) and restarts from page 1.
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				if (checkedId == op1.getId()) {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_ultimas));
					params.setSort(SORT_TAB1);
				} else if (checkedId == op2.getId()) {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_cercania));
					params.setSort(SORT_TAB2);
				} else if (checkedId == op3.getId()) {
					FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_popularidad));
					params.setSort(SORT_TAB3);
				}
				mAdapter.clear();
				mList.setRefreshing();
				Bundle b = new Bundle();
				if (arguments != null)
					b.putAll(arguments);
				b.putSerializable("param_listing_params", params);
				// The field is re-read here, so text typed but not submitted becomes the active
				// keyword; unlike the other triggers, an empty keyword is left out of the Bundle.
				searchString = searchText.getText().toString().trim();
				if (!searchString.equals(""))
					b.putString("param_keyword", searchString);
				Log.d("goose", "loader restart");
				restartLoader(b);
			}
		});
		// Created after the listeners are attached; they read mAdapter only when they fire, by
		// which point it is set.
		mAdapter = new RoutesAdapter(getActivity());
		ListView lv = mList.getRefreshableView();
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("DEBUG", "created routesList arguments=" + arguments);
		// Checks the first tab in code before the first load is requested.
		op1.setChecked(true);
		mCurrentPage = 1;
		params.setPage(String.valueOf(mCurrentPage));
		Bundle b = new Bundle();
		if (arguments != null)
			b.putAll(arguments);
		b.putSerializable("param_listing_params", params);
		// initLoader, unlike restartLoader, reuses an existing loader and its last result when the
		// fragment is recreated, so the list is not fetched again.
		getLoaderManager().initLoader(LOADER_ROUTES, b, mRoutesLoaderCallback);
		// The delete loader is registered with null arguments; a real deletion goes through
		// restartLoader with a Bundle.
		getLoaderManager().initLoader(DELETE_ROUTE, null, mDeleteRoutesLoaderCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard when the fragment leaves the screen, using the same focus guard
		// as the search button.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if(inputManager != null && getActivity().getCurrentFocus() != null){
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Redraws rows on return, e.g. from the details screen, in case shown route data
			// changed meanwhile.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Merges one page into the adapter. Change notifications are off during clear and addAll so
	 * the list is redrawn once at the end. The first visible position is read before the change
	 * and restored after layout via post, 10 px off the top, so appending page 2 keeps the user
	 * where they were instead of jumping.
	 */
	protected void refreshListAdapter(BGRoute[] data) {
		mAdapter.setNotifyOnChange(false);
		final int currentPos = mList.getRefreshableView().getFirstVisiblePosition();
		if (mCurrentPage == 1) {
			mAdapter.clear();
		}
		if (data != null && data.length > 0) {
			mAdapter.addAll(data);
			mList.post(new Runnable() {

				@Override
				public void run() {
					mList.getRefreshableView().setSelectionFromTop(currentPos, -10);

				}
			});
		}
		mAdapter.setNotifyOnChange(true);
		mAdapter.notifyDataSetChanged();
		mList.onRefreshComplete();
	}

	/**
	 * Destroying first drops any load still in flight, so its result can't reach the callback
	 * after the new request with Bundle b is started.
	 */
	protected void restartLoader(Bundle b) {
		LoaderManager manager = getLoaderManager();
		manager.destroyLoader(LOADER_ROUTES);
		manager.restartLoader(LOADER_ROUTES, b, mRoutesLoaderCallback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final BGRoute item = (BGRoute) parent.getItemAtPosition(position);
		// Upload-job rows share the list but are not routes to open, so taps on them are ignored.
		boolean jobView = (parent.getAdapter().getItemViewType(position) == UploadRouteAdapter.ROUTE_JOB_VIEW);
		if (item != null && !jobView) {
			FlurryHelper.get().FlurryTrack(getString(R.string.flurry_rutas_mis_rutas_buscar_ruta));
			Intent intent = new Intent(getActivity(), RoutesDetailsActivity.class);
			// The route is handed to the details screen through RouteSingleton rather than intent
			// extras; request code 1337 is matched in onActivityResult.
			RouteSingleton.getInstance().setFixedRoute(item);
			startActivityForResult(intent, 1337);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final BGRoute route = (BGRoute) parent.getItemAtPosition(position);
		boolean jobView = (parent.getAdapter().getItemViewType(position) == UploadRouteAdapter.ROUTE_JOB_VIEW);
		if (!jobView) {
			// Only the signed-in creator of a route gets the delete dialog. Without a user
			// argument, or signed out, nothing can be deleted.
			BGUser me = DataModel.get(getActivity()).getCurrentUser();
			if (mUser != null && me != null && me.getId() == route.getCreator_id()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getText(R.string.route_delete)).setCancelable(true)
						.setPositiveButton(getText(R.string.text_accept), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								mList.setRefreshing();
								Bundle b = new Bundle();
								// The Bundle carries only a flag; the route to delete itself
								// travels through RouteSingleton, set just before the restart.
								b.putBoolean("param_route_id", true);
								RouteSingleton.getInstance().setFixedRoute(route);
								// restartLoader rather than initLoader so each confirmation runs a
								// fresh delete even after an earlier one finished.
								getLoaderManager().restartLoader(DELETE_ROUTE, b, mDeleteRoutesLoaderCallback);
							}
						}).setNegativeButton(getText(R.string.text_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the details screen is passed on to the host activity, which then
		// closes.
		if (requestCode == 1337) {
			if (resultCode == Activity.RESULT_OK) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		}
	}

	/**
	 * Handles the delete result: a returned route is removed from the adapter and the list is
	 * rebound to it, while null means the deletion failed and only a toast is shown.
	 */
	protected final LoaderCallbacks<BGRoute> mDeleteRoutesLoaderCallback = new LoaderCallbacks<BGRoute>() {

		@Override
		public Loader<BGRoute> onCreateLoader(int id, Bundle args) {
			return new DeleteRouteLoader(getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<BGRoute> loader, BGRoute data) {
			mList.onRefreshComplete();
			if (data != null) {
				mAdapter.remove(data);
				mAdapter.notifyDataSetChanged();
				mList.getRefreshableView().setAdapter(mAdapter);
			} else {
				Toast.makeText(getActivity(), "Error al eliminar la ruta", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onLoaderReset(Loader<BGRoute> loader) {
		}
	};
	/**
	 * Filter from "param_route_filter", used only to pick the list title.
	 */
	private FilterRoute mFilter;
	protected Bundle arguments;
	protected View mNoConnectionView;
	protected View mNoDataView;
	/**
	 * Sort values put into params by tabs 1 to 3 in the order they appear.
	 */
	protected static final String SORT_TAB1 = "updated_at";
	protected static final String SORT_TAB2 = "distance";
	protected static final String SORT_TAB3 = "fans_count";
	private RadioGroup group;
	protected RadioButton op1;
	protected RadioButton op2;
	protected RadioButton op3;
	protected ImageButton search;
	protected EditText searchText;
	/**
	 * Null until a search or tab change sets it; until then, refresh requests carry a null
	 * "param_keyword".
	 */
	protected String searchString;
	/**
	 * User whose routes are listed, read from "param_user"; null when the arguments carry none.
	 */
	private BGUser mUser;
}
