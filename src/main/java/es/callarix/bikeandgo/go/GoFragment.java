/*
 * Lists route activities in a pull-to-refresh list that is filled page by page through a loader.
 * From here the user can start a new recording, open a row's details, or delete a row on long
 * press. The fields mCurrentPage and params hold the paging state: a pull down resets it to page
 * 1, a pull up moves to the next page, and each request restarts LOADER_ROUTES with params in a
 * bundle. onLoadFinished passes each page to refreshListAdapter, which replaces the list on page 1
 * and appends on later pages. A long press either restarts DELETE_WALL for a route the current
 * user created, or deletes a pending upload job from UploadPool along with its files.
 */
package es.callarix.bikeandgo.go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.flurry.FlurryHelper;
import es.callarix.bikeandgo.go.adapter.RoutesDoneAdapter;
import es.callarix.bikeandgo.go.loader.GoRouteLoader;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.GenericsLoader;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.bikeandgo.utils.UploadRouteJob;
import es.callarix.bikeandgo.wall.ActivityDetailsActivity;
import es.callarix.bikeandgo.wall.loader.DeleteActivityLoader;
import es.callarix.bikeandgo.widgets.PullableListView;
import es.callarix.bikeandgo.widgets.UploadRouteAdapter;

import java.io.File;

public class GoFragment extends ITabbedFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Value returned by getSection for this tab.
	 */
	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.GO;

	/** obtener listado rutas */
	public static final int LOADER_ROUTES = 0;

	/**
	 * Loader id for deletions. It differs from LOADER_ROUTES so both loaders can live in this
	 * fragment's LoaderManager. It shares the value 1 with ROUTE, but loader ids and activity
	 * request codes are separate namespaces.
	 */
	private static final int DELETE_WALL = 1;

	/**
	 * Request code passed to startActivityForResult in onClick and matched in onActivityResult.
	 */
	private static final int ROUTE = 1;

	/**
	 * Rebuilt in onCreateView and again in onActivityResult; the list view is always pointed at
	 * the current instance.
	 */
	public RoutesDoneAdapter mAdapter;

	protected PullableListView mList;
	protected View mNoConnection;

	/**
	 * One-based page last requested. refreshListAdapter treats 1 as "replace the list" and any
	 * higher page as "append".
	 */
	protected int mCurrentPage = 1;

	/**
	 * One ListingParams object reused for every request. Only its page is changed here, and it is
	 * put in each bundle under "param_listing_params".
	 */
	protected ListingParams params = new ListingParams();

	/**
	 * Empty-state container, shown only when the adapter has no rows after a load.
	 */
	private LinearLayout textoSinRutas;

	/**
	 * Standard fragment factory: arguments set here survive fragment re-creation.
	 */
	public static GoFragment newInstance(Bundle params) {
		GoFragment fragment = new GoFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public BikeAndGoActivity.MainSections getSection() {
		return SECTION;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go));
		View view = inflater.inflate(R.layout.go_layout, container, false);

		textoSinRutas = (LinearLayout) view.findViewById(R.id.linearLayout_sinrutas);
		// Hidden until the first load result decides whether there are any rows.
		showNoRoutesMessage(false);

		mNoConnection = view.findViewById(R.id.no_connection_view);
		mNoConnection.setVisibility(View.GONE);

		view.findViewById(R.id.go_layout_header_button_start_ubication).setOnClickListener(this);

		mList = (PullableListView) view
				.findViewById(R.id.routes_list_listview);
		// Blocks scrolling while a page request is in flight, so the position saved in
		// refreshListAdapter stays meaningful.
		mList.setDisableScrollingWhileRefreshing(true);
		
		
		// restartLoader (not initLoader) is used so each pull discards the previous loader and
		// runs with the new page in the bundle.
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				b.putSerializable("param_listing_params", params);
				
				mNoConnection.setVisibility(View.GONE);
				getLoaderManager().restartLoader(LOADER_ROUTES, b, GoFragment.this);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Advanced before the request. If the load fails, onLoadFinished steps it back, so
				// the next pull asks for the same page again. Example: on page 2, pull up gives 3;
				// a failure returns it to 2.
				mCurrentPage++;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				b.putSerializable("param_listing_params", params);
				
				mNoConnection.setVisibility(View.GONE);
				getLoaderManager().restartLoader(LOADER_ROUTES, b, GoFragment.this);
			}
		});
		mAdapter = new RoutesDoneAdapter(getActivity());

               // Cargar lista de uploads
		ListView lv = mList.getRefreshableView();
		// The adapter is attached to the inner ListView, not to the pull-to-refresh wrapper.
		lv.setAdapter(mAdapter);
                lv.setOnItemClickListener(this);
                lv.setOnItemLongClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First load always starts at page 1. setRefreshing shows the indicator until
		// onLoadFinished calls onRefreshComplete.
		mCurrentPage = 1;
		params.setPage(String.valueOf(mCurrentPage));
		Bundle b = new Bundle();
		b.putSerializable("param_listing_params", params);
		mList.setRefreshing();
		mNoConnection.setVisibility(View.GONE);
		// initLoader reuses an existing loader with this id if one is already there, for example
		// after a configuration change.
		getLoaderManager().initLoader(LOADER_ROUTES, b, this);
		// Creates the delete loader up front with no arguments. Actual deletions arrive through
		// restartLoader with an activity bundle from onItemLongClick.
		getLoaderManager().initLoader(DELETE_WALL, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only ROUTE is handled, and only on RESULT_OK. Cancelled recordings leave the list as it
		// is.
		switch(requestCode) {
		case ROUTE:
			if (resultCode == Activity.RESULT_OK) {
                              // A fresh adapter is swapped into the list and page 1 is reloaded.
                              // The result goes through refreshListAdapter with mCurrentPage 1,
                              // which rebuilds the rows.
                              mAdapter = new RoutesDoneAdapter(getActivity());

	               // Cargar lista de uploads
		    ListView lv = mList.getRefreshableView();
		    lv.setAdapter(mAdapter);

                             mAdapter.notifyDataSetChanged();

				mCurrentPage = 1;
				params.setPage(String.valueOf(mCurrentPage));
				Bundle b = new Bundle();
				b.putSerializable("param_listing_params", params);

                              mNoConnection.setVisibility(View.GONE);
			     getLoaderManager().restartLoader(LOADER_ROUTES, b, GoFragment.this);
			}
		}
	}

        @Override
        public void onResume() {
            super.onResume();
            // Redraws the rows on return to the fragment. The null check covers a resume before
            // onCreateView has built the adapter.
            if (mAdapter != null)
               mAdapter.notifyDataSetChanged();
        }

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {

		// The recording screen is launched with no fixed route set through RouteSingleton.
		case R.id.go_layout_header_button_start_ubication:
			FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_nueva_ruta));
			
			// Iniciar actividad asociada
			RouteSingleton.getInstance().setFixedRoute(null);
                
			i = new Intent(getActivity(), RunningActivity.class);
			// The result returns to onActivityResult under ROUTE.
			startActivityForResult(i, ROUTE);


			break;
		default:
			break;
		}
	}

	@Override
	public android.support.v4.content.Loader onCreateLoader(int id, Bundle params) {
		// Unknown ids fall through and return null.
		GenericsLoader loader = null;
		switch (id) {
		case LOADER_ROUTES:
			loader = new GoRouteLoader(getActivity(), params);
			break;
		case DELETE_WALL:
			loader = new DeleteActivityLoader(getActivity(), params);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		// Ocultar textos de descargando
		mList.onRefreshComplete();
		// onRefreshComplete runs before this switch, so the indicator stops for a result from
		// either loader.
		switch (loader.getId()) {
		case LOADER_ROUTES:
			if (data != null) {
				// A non-null route result is an array of BGRouteActivity for the requested page.
				refreshListAdapter((BGRouteActivity[]) data);
			} else {
				// Only a failed first page drops the rows; a failed later page is asked for again
				// by the next pull.
				if (mCurrentPage == 1)
					mAdapter.clear();
				else
					mCurrentPage--;
                               mAdapter.notifyDataSetChanged();
				// Stays visible until the next request, since every request path hides it first.
				mNoConnection.setVisibility(View.VISIBLE);
			}
			break;

		case DELETE_WALL:
			if (data != null) {
				
				// The delete loader returns the BGActividad it was given. Its wrapped
				// BGRouteActivity is the adapter item that is removed.
				mAdapter.remove(((BGActividad)data).getActividad());
				mAdapter.notifyDataSetChanged();
				mList.getRefreshableView().setAdapter(mAdapter);
			
				
			} else {
				// A null delete result means the deletion failed; the row is left in place.
				Toast.makeText(getActivity(),
						"Error al eliminar la actividad", Toast.LENGTH_SHORT) //$NON-NLS-1$
						.show();
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {}

	/**
	 * Applies one page of results. Change notifications are switched off during clear and addAll,
	 * and a single notifyDataSetChanged at the end announces all changes. The first visible row is
	 * read before any change so the scroll position can be restored afterwards.
	 */
	private void refreshListAdapter(BGRouteActivity[] data) {
		// Deshabilitar las notificaciones mientras actualizamos el adapter
		mAdapter.setNotifyOnChange(false);
		// Guardar posición actual
		final int currentPos = mList.getRefreshableView().getFirstVisiblePosition();

		// Si es la primera página se reinicia la lista
		if (mCurrentPage == 1) {
			mAdapter.populateRouteList();
			mAdapter.clear();
		}

		// Si hay rutas
		if (data != null && data.length > 0) {
			// Each row is one BGRouteActivity.
			mAdapter.addAll(data);
			// Posting defers setSelectionFromTop until the list has taken in the new rows.
			// Example: if row 25 was on top before page 3 was appended, row 25 is put back 10 px
			// above the top edge.
			mList.post(new Runnable() {
				@Override
				public void run() {
					mList.getRefreshableView().setSelectionFromTop(currentPos, -10);
				}
			});
		}
		// Runs even when the page is empty, so a cleared page 1 is redrawn as empty.
		mAdapter.notifyDataSetChanged();

		// Example: page 1 returns an empty array, so the list is cleared, the count is 0, and the
		// empty-state view is shown.
		showNoRoutesMessage(mAdapter.getCount() <= 0);

	}

	private void showNoRoutesMessage(boolean show) {
		if(show) {
			textoSinRutas.setVisibility(View.VISIBLE);
		}else {
			textoSinRutas.setVisibility(View.GONE);
		}
		
	}
        
        
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Upload job rows are excluded through their view type; only done activities open details.
        BGRouteActivity routeActivity = (BGRouteActivity)parent.getItemAtPosition(position);

        boolean isJob = parent.getAdapter().getItemViewType(position) == UploadRouteAdapter.ROUTE_JOB_VIEW;

        if ((routeActivity != null) && !isJob) {

			 FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_rutas_realizadas));
		 
                 // Builds a BGActividad from the row's fields (activity id, name, author, and
                 // route id, name and owner). It is passed to ActivityDetailsActivity under the
                 // "actividad" extra.
                 BGActividad actividad = new BGActividad();
                 actividad.setId(routeActivity.getActivityId());
                 actividad.setTitulo(routeActivity.getNombre());
                 actividad.setActividad(routeActivity);

                 BGRoute route = new BGRoute();
                 route.setId(routeActivity.getRuta_id());
                 route.setNombre(routeActivity.getNombre());
                 route.setOwner(routeActivity.getAutor());
                 actividad.setUser(routeActivity.getAutor());
                 actividad.setRuta(route);

					 // A second tracking event is recorded for the summary view, in addition to
					 // the one above.
					 FlurryHelper.get().FlurryTrack(getString(R.string.flurry_go_resumen));
			 		
                 Intent intent = new Intent(getActivity(), ActivityDetailsActivity.class);
                 intent.putExtra("actividad", actividad);
                 startActivity(intent);  

        }

    } 

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id) {
            // A non-null row item is a done activity. A null item leads to the pending-upload
            // branch below.
            final BGRouteActivity routeActivity = (BGRouteActivity)parent.getItemAtPosition(position);

            if (routeActivity != null) {

                    final BGActividad actividad = new BGActividad();
                    actividad.setId(routeActivity.getActivityId());
                    actividad.setTitulo(routeActivity.getNombre());
                    actividad.setActividad(routeActivity);

                    BGRoute route = new BGRoute();
                    route.setId(routeActivity.getRuta_id());
                    route.setNombre(routeActivity.getNombre());
                    route.setOwner(routeActivity.getAutor());
                    // The creator id is taken from the author's id, so this path expects the row's
                    // author to be set.
                    route.setCreator_id(routeActivity.getAutor().getId());
                    actividad.setUser(routeActivity.getAutor());
                    actividad.setRuta(route);

                    boolean isJob = parent.getAdapter().getItemViewType(position) == UploadRouteAdapter.ROUTE_JOB_VIEW;
                    BGUser u = DataModel.get(getActivity()).getCurrentUser(); 
                    // Deletion is offered only for non-job rows when a current user exists and
                    // their id equals the route's creator id. In every other case the long press
                    // shows nothing.
                    if (!isJob && (u != null) && u.getId() == route.getCreator_id().longValue()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(
                                    getText(R.string.activity_delete))
                                    .setCancelable(true)
                                    .setPositiveButton(getText(R.string.text_yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();

                                                    // The indicator stays until the DELETE_WALL result
                                                    // reaches onLoadFinished, which calls
                                                    // onRefreshComplete.
                                                    mList.setRefreshing();

                                                    Long actividadId = actividad.getId();
                                                    Bundle b = new Bundle();
                                                    // The bundle carries both the id ("activity_id") and
                                                    // the whole object ("actividad"). The object comes
                                                    // back as the load result and identifies the row to
                                                    // remove.
                                                    b.putLong("activity_id", actividadId);
                                                    b.putSerializable("actividad", actividad);
                                                    // restartLoader starts a new delete on every
                                                    // confirmation, even when an earlier delete loader
                                                    // still exists.
                                                    getLoaderManager().restartLoader(DELETE_WALL, b, GoFragment.this);
                                            }
                                    })
                                    .setNegativeButton(getText(R.string.text_no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                            }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();

                    }
            } else if (view instanceof GoRouteView && ((GoRouteView)view).getJob() != null) {
                    // Reached when the row has no activity but its GoRouteView holds an upload
                    // job. After confirmation, the pending upload is dropped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(
                            getText(R.string.activity_noupload_delete))
                            .setCancelable(true)
                            .setPositiveButton(getText(R.string.text_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                            
                            
                                            UploadRouteJob j = ((GoRouteView)view).getJob();
                                    // The row and files are removed only if the pool reports the
                                    // job deleted. Then the job file, the activity's temporary
                                    // file and, when a route exists, its GPX temporary file are
                                    // each deleted if their path is set.
                                    if (UploadPool.get(getActivity()).delete(j)) {
                                            mAdapter.remove(j);
                                            mAdapter.notifyDataSetChanged();
                                            mList.getRefreshableView().setAdapter(mAdapter);


                                            RouteFile r = j.getFile();   				
                                            if (r.getJobFilePath() != null)                   			  		
                                                    (new File(r.getJobFilePath())).delete();   			  		
                                            if (r.getActivity().getTempFilePath() != null)   			  		
                                                    (new File(r.getActivity().getTempFilePath())).delete();   			  		
                                            if (r.getRoute() != null) {
                                                    if(r.getRoute().getGpx().getTempFilePath() != null)   			  		
                                                            (new File(r.getRoute().getGpx().getTempFilePath())).delete();   
                                            }             
                                            }
				    }
            })
            .setNegativeButton(getText(R.string.text_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                    }
            });
            AlertDialog alert = builder.create();
            alert.show();

    }

            // Returning true consumes the long press, so the ListView does not also fire
            // onItemClick for it.
            return true;
            }
}
