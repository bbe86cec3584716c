/*
 * Shows a paged, pull-to-refresh list of past BGActividad entries fetched by HistoricoLoader;
 * tapping one opens ActivityDetailsActivity for it. Every load gets a Bundle with the cached
 * arguments plus the shared ListingParams carrying the page number. onActivityCreated starts the
 * first load, pull-down reloads page 1 and pull-up requests the next page. onLoadFinished clears
 * rows only for page 1, appends later pages, and moves mCurrentPage back when a later page comes
 * back empty.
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
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.routes.adapter.HistoricoAdapter;
import es.callarix.bikeandgo.routes.loader.HistoricoLoader;
import es.callarix.bikeandgo.wall.ActivityDetailsActivity;
import es.callarix.bikeandgo.widgets.PullableListView;

public class RoutesPagesHistoricFragment extends ITabbedFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<BGActividad[]> {

	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES_DETAILS;

	public static final int LOADER_HISTORICO = 0;
	private HistoricoAdapter mAdapter;
	protected PullableListView mList;
	/**
	 * Shared, mutable paging object; each reload sets its page and puts it into a new Bundle.
	 */
	protected ListingParams params = new ListingParams();
	/**
	 * 1-based page last requested; decides in onLoadFinished whether rows are replaced or
	 * appended.
	 */
	protected int mCurrentPage = 1;

	/**
	 * Argumentos del fragment cacheados en onCreateView
	 */
	protected Bundle arguments;

	public static RoutesPagesHistoricFragment newInstance(Bundle params) {
		RoutesPagesHistoricFragment f = new RoutesPagesHistoricFragment();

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
		View view = inflater.inflate(R.layout.route_inner_6, container, false);

		mList = (PullableListView) view.findViewById(R.id.lista_historico);
		ListView lv = mList.getRefreshableView();
		mAdapter = new HistoricoAdapter(getActivity());
		lv.setAdapter(mAdapter);
		// Replaced by the anonymous listener set below on the same ListView, so this class's empty
		// onItemClick does not run.
		lv.setOnItemClickListener(this);
		mList.setDisableScrollingWhileRefreshing(true);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));

				Bundle b = new Bundle();
				// With no cached arguments, only the listing params reach the loader.
				if (arguments != null)
					b.putAll(arguments);
				b.putSerializable("param_listing_params", params);

				restartLoader(b);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

				// The page counter is bumped before loading; onLoadFinished takes it back on an
				// empty or failed page.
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
						
						BGActividad actividad = (BGActividad)parent.getAdapter().getItem(position);
						Intent i = new Intent(getActivity(),ActivityDetailsActivity.class);
						// The whole BGActividad goes in as an extra, so its type must be
						// serializable or parcelable for putExtra to accept it.
						i.putExtra("actividad", actividad);
						i.putExtra("flags", true);
						startActivity(i);
						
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

		// An existing loader with this id is reused rather than rebuilt from b.
		getLoaderManager().initLoader(LOADER_HISTORICO, b, this);

		// The indicator stays on until onLoadFinished calls onRefreshComplete.
		mList.setRefreshing();
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryHelper
				.get()
				.FlurryTrack(
						getString(R.string.flurry_rutas_mis_rutas_buscar_ruta_historico));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public Loader<BGActividad[]> onCreateLoader(int loader, Bundle params) {
		return new HistoricoLoader(getActivity(), params);
	}

	@Override
	public void onLoadFinished(Loader<BGActividad[]> loader, BGActividad[] data) {
		mList.onRefreshComplete();
		// Change notifications are paused so clear and addAll cause only the single redraw at the
		// end.
		mAdapter.setNotifyOnChange(false);

		// Captured before the adapter changes so the scroll position can be restored after new
		// rows are appended.
		final int currentPos = mList.getRefreshableView()
				.getFirstVisiblePosition();

		if (mCurrentPage == 1) {
			mAdapter.clear();
		}

		// Example: if page 4 comes back empty or null, mCurrentPage drops to 3 and the shown rows
		// stay. An empty page 1 leaves the list cleared.
		if (data != null && data.length > 0) {
			mAdapter.addAll(data);
			// Run after layout so the saved row is found; the -10 offset puts its top 10 pixels
			// above the list's top edge.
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
	public void onLoaderReset(Loader<BGActividad[]> loader) {

	}

	/**
	 * Recargar la informacion del loader
	 * 
	 * @param b
	 *            Parametros adicionales para pasar
	 */
	protected void restartLoader(Bundle b) {
		LoaderManager manager = getLoaderManager();

		// Destroying first throws away the old loader and its cached result, so onCreateLoader
		// creates a new loader from b.
		manager.destroyLoader(LOADER_HISTORICO);
		manager.restartLoader(LOADER_HISTORICO, b, this);
	}

}
