/*
 * Shows a paged, pull-to-refresh list of BGRouteActivity entries fetched by CompeticionesLoader.
 * Tapping an entry starts RunningActivity in competition mode. Each load gets a Bundle with the
 * fragment's arguments plus the shared ListingParams holding the page number. onActivityCreated
 * starts the first load. Pull-down and ActualizarListado reload page 1, and pull-up asks for the
 * next page. onLoadFinished replaces the rows on page 1, appends them on later pages, and keeps
 * mCurrentPage on the last page that returned data.
 */
package es.callarix.bikeandgo.routes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.go.RunningActivity;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.routes.adapter.CompeticionesAdapter;
import es.callarix.bikeandgo.routes.loader.CompeticionesLoader;
import es.callarix.bikeandgo.widgets.PullableListView;

public class RoutesPagesCompeticionesFragment extends ITabbedFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<BGRouteActivity[]> {

	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES_DETAILS;

	public static final int LOADER_COMPETICIONES = 0;
	private CompeticionesAdapter mAdapter;
	protected PullableListView mList;
	/**
	 * One object reused by every reload: its page is set in place, then it is put into a fresh
	 * Bundle under "param_listing_params".
	 */
	protected ListingParams params = new ListingParams();
	/**
	 * 1-based number of the page last requested; onLoadFinished reads it to choose between
	 * replacing and appending rows.
	 */
	protected int mCurrentPage = 1;
	/**
	 * Set in onResume to the most recently resumed fragment, so outside code can call
	 * ActualizarListado on it.
	 */
	public static RoutesPagesCompeticionesFragment instance = null;

	/**
	 * Argumentos del fragment cacheados en onCreateView
	 */
	protected Bundle arguments;

	public static RoutesPagesCompeticionesFragment newInstance(Bundle params) {
		RoutesPagesCompeticionesFragment f = new RoutesPagesCompeticionesFragment();

		// Fijamos los argumentos
		f.setArguments(params);

		return f;
	}

	@Override
	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Cacheamos los argumentos
		this.arguments = getArguments();

		/* inflate the layout */
		View view = inflater.inflate(R.layout.route_inner_7, container, false);

		mList = (PullableListView) view.findViewById(R.id.lista_competiciones);
		ListView lv = mList.getRefreshableView();
		mAdapter = new CompeticionesAdapter(getActivity());
		lv.setAdapter(mAdapter);
		// The anonymous listener set further down replaces this one on the same ListView, so this
		// class's empty onItemClick does not run.
		lv.setOnItemClickListener(this);
		mList.setDisableScrollingWhileRefreshing(true);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));

				Bundle b = new Bundle();
				// Without arguments the loader still gets the listing params, only without the
				// extra keys.
				if (arguments != null)
					b.putAll(arguments);
				b.putSerializable("param_listing_params", params);

				restartLoader(b);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

				// The page counter is bumped before the load; onLoadFinished rolls it back if the
				// load fails or returns nothing.
				mCurrentPage++;
				params.setPage(String.valueOf(mCurrentPage));

				Bundle b = new Bundle();
				if (arguments != null)
					b.putAll(arguments);
				b.putSerializable("param_listing_params", params);

				restartLoader(b);
			}
		});

		mList.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The adapter only holds BGRouteActivity items added in onLoadFinished, so
						// the cast matches.
						BGRouteActivity actividad = (BGRouteActivity) parent
								.getAdapter().getItem(position);
						
						BGRoute mCurrentRoute= RouteSingleton.getInstance().getFixedRoute();
						
						FlurryHelper
								.get()
								.FlurryTrack(
										getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_resumen_hacer_ruta));
						Intent i = new Intent(getActivity(),
								RunningActivity.class);
						// The fixed route is kept as it was. The singleton is switched to
						// competition mode and takes the tapped activity's GPX as the shadow track
						// and its duration as the competition time.
						RouteSingleton.getInstance().setFixedRoute(mCurrentRoute);
						RouteSingleton.getInstance().setEsCompeticion(true);
						RouteSingleton.getInstance().setGpxSombra(actividad.getGpx());
						RouteSingleton.getInstance().setTiempoCompeticion(actividad.getDuration());
						startActivityForResult(i, 1337);

					}
				});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Inicializamos el loader necesario para obtener los datos de la lista
		super.onActivityCreated(savedInstanceState);

		mCurrentPage = 1;
		params.setPage(String.valueOf(mCurrentPage));

		// Metemos el listado de parametros en un nuevo bundle
		Bundle b = new Bundle();
		b.putAll(getArguments());
		b.putSerializable("param_listing_params", params);

		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, instead of building a new one from b.
		getLoaderManager().initLoader(LOADER_COMPETICIONES, b, this);

		// The refresh indicator stays until onLoadFinished calls onRefreshComplete.
		mList.setRefreshing();
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
	}

	/**
	 * Reloads from page 1, the same as a pull-down; outside code can reach it through instance.
	 */
	public void ActualizarListado() {
		mCurrentPage = 1;
		params.setPage(String.valueOf(mCurrentPage));

		Bundle b = new Bundle();
		if (arguments != null)
			b.putAll(arguments);
		b.putSerializable("param_listing_params", params);

		restartLoader(b);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public Loader<BGRouteActivity[]> onCreateLoader(int loader, Bundle params) {
		return new CompeticionesLoader(getActivity(), params);
	}

	@Override
	public void onLoadFinished(Loader<BGRouteActivity[]> loader,
			BGRouteActivity[] data) {
		mList.onRefreshComplete();
		// Notifications are held back while rows are cleared and added, so the list is redrawn
		// once, at the notifyDataSetChanged below.
		mAdapter.setNotifyOnChange(false);

		// The first visible row is read before the adapter changes, so the list can be put back
		// there after appending instead of jumping.
		final int currentPos = mList.getRefreshableView()
				.getFirstVisiblePosition();

		if (mCurrentPage == 1) {
			mAdapter.clear();
		}

		// Example: a pull-up to page 3 that returns nothing sets mCurrentPage back to 2 and keeps
		// the rows already shown. An empty page 1 leaves the list empty because it was cleared
		// just above.
		if (data != null && data.length > 0) {
			mAdapter.addAll(data);
			// Posted so the position is restored after the list has laid out the new rows; -10
			// puts that row's top 10 pixels above the list's top edge.
			mList.post(new Runnable() {
				@Override
				public void run() {
					mList.getRefreshableView().setSelectionFromTop(currentPos,
							-10);
				}
			});
		} else if (mCurrentPage > 1) {
			// The next pull up asks for the failed or empty page again.
			mCurrentPage--;
		}

		mAdapter.setNotifyOnChange(true);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<BGRouteActivity[]> loader) {

	}

	/**
	 * Recargar la informacion del loader
	 * 
	 * @param b
	 *            Parametros adicionales para pasar
	 */
	protected void restartLoader(Bundle b) {
		LoaderManager manager = getLoaderManager();

		// Destroying first drops the current loader and its cached result, so onCreateLoader
		// builds a new loader from b.
		manager.destroyLoader(LOADER_COMPETICIONES);
		manager.restartLoader(LOADER_COMPETICIONES, b, this);
	}

}
