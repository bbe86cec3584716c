/*
 * Shows a single route's details in a swipeable set of pages. The route comes from RouteSingleton,
 * and while RouteDetailsLoader fetches the full details, a one-page placeholder with a loading
 * view is shown. On success, the loaded route replaces the shared one and a fragment pager of six
 * or seven pages is built. The same rebuild runs after an edit made in FinishRouteActivity. Unless
 * finishNoClear was used, destroying the activity clears the shared route, but not when it is
 * recreated for a configuration change.
 */
package es.callarix.bikeandgo.routes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.PageIndicator;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.go.FinishRouteActivity;
import es.callarix.bikeandgo.interfaces.ITabbedFragment;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.routes.loader.RouteDetailsLoader;

public class RoutesDetailsActivity extends ContextualFragmentActivity
		implements LoaderManager.LoaderCallbacks<BGRoute> {

	public static final BikeAndGoActivity.MainSections SECTION = BikeAndGoActivity.MainSections.ROUTES_DETAILS;

	/**
	 * Loader ids and activity request codes are separate namespaces, so this 0 does not clash with
	 * REQUEST_UPDATE.
	 */
	private static final int LOADER_GPX = 0;
	protected PageIndicator mIndicator;
	protected ViewPager mPager;
	protected FragmentStatePagerAdapter mPagesAdapter;
	protected BGRoute mCurrentRoute;
	/**
	 * Starts true, so a normal finish or destroy clears the shared route; a recreation for a
	 * configuration change keeps it. Only finishNoClear turns it off.
	 */
	private boolean clearRoute = true;

	private static final int REQUEST_UPDATE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_layout);

		// is the activity launched to show a specific route?
		mCurrentRoute = RouteSingleton.getInstance().getFixedRoute();
		// With no route in the singleton the screen closes at once, and the pager and loader are
		// never set up.
		if (mCurrentRoute == null) {
			// problem, finish
			Toast.makeText(this, getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			TextView title = (TextView) findViewById(R.id.go_layout_header_button_start_route);
			title.setText(mCurrentRoute.getNombre());

			// Boolean.TRUE.equals treats a null flag as false. Perico takes precedence over
			// destacada when both are set.
			if (Boolean.TRUE.equals(mCurrentRoute.getPerico())) {
				title.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ruta_bike_go_perico, 0, 0, 0);
			} else if (Boolean.TRUE.equals(mCurrentRoute.getDestacada())) {
				title.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ruta_bike_go, 0, 0, 0);
			} else {
				title.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ruta, 0, 0, 0);
			}

			mPager = (ViewPager) findViewById(R.id.route_details_pager);
			mIndicator = (PageIndicator) findViewById(R.id.pager_indicator);

			// initially we show a loading everywhere
			mPager.setAdapter(new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object page) {
					return view.equals(page);
				}

				@Override
				public Object instantiateItem(View container, int position) {
					View page = LayoutInflater.from(container.getContext())
							.inflate(R.layout.loading_big, (ViewGroup) container,
									false);
					((ViewPager) container).addView(page);
					return page;
				}

				@Override
				public void destroyItem(View container, int position,
						Object object) {
					((ViewPager) container).removeView((View) object);
				}

				@Override
				public int getCount() {
					return 1;
				}
			});

			// The loader ignores the null bundle and reads mCurrentRoute in onCreateLoader, so
			// this call must come after that field is set.
			getSupportLoaderManager().initLoader(LOADER_GPX, null, this);
		}
	}

	/**
	 * onDestroy runs only after this method returns, so setting the flag after finish still keeps
	 * the shared route alive.
	 */
	public void finishNoClear() {
		super.finish();
		clearRoute = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (clearRoute && !isChangingConfigurations()) {
			RouteSingleton.getInstance().setFixedRoute(null);
		}
	}

	private void setupPager() {
		// the real adapter is set from the pager's message queue
		Log.d("goose", "Fragment Tercero setupPager");
		final RoutesDetailsActivity activity = this;
		// Posting defers the adapter swap out of the calling callback, such as onLoadFinished,
		// where fragment transactions like those made by FragmentStatePagerAdapter are not
		// allowed.
		mPager.post(new Runnable() {
			@Override
			public void run() {
				mPagesAdapter = new FragmentStatePagerAdapter(
						getSupportFragmentManager()) {
					@Override
					public int getCount() {
						// With an empty description there are six pages: resume, data, slope,
						// hitos, historic, competiciones. A description inserts its own page at
						// position 4, shifting historic to 5 and competiciones to 6, for seven
						// pages.
						return TextUtils.isEmpty(mCurrentRoute.getDescripcion()) ? 6
								: 7;
					}

					@Override
					public Fragment getItem(int position) {
						ITabbedFragment item = null;
						Bundle params = new Bundle();
						switch (position) {
						case 0:
							item = new RoutesPagesResumeFragment(activity);
							break;
						case 1:
							item = new RoutesPagesDataFragment();
							break;
						case 2:
							item = new RoutesPagesSlopeFragment();
							break;
						case 3:
							item = new RoutesPagesHitosFragment();
							break;
						case 4:
							// Position 4 means the description when it exists and historic
							// otherwise. Position 5 follows the same shift.
							if (getCount() == 7) {
								params.putString("param_description",
										mCurrentRoute.getDescripcion());
								item = RoutesPagesDescriptionFragment
										.newInstance(params);
							} else {
								params.putSerializable("param_route_id",
										mCurrentRoute.getId());
								item = RoutesPagesHistoricFragment
										.newInstance(params);
							}
							break;
						case 5:
							if (getCount() == 7) {
								params.putSerializable("param_route_id",
										mCurrentRoute.getId());
								item = RoutesPagesHistoricFragment
										.newInstance(params);
							} else {
								params.putSerializable("param_route_id",
										mCurrentRoute.getId());
								item = RoutesPagesCompeticionesFragment
										.newInstance(params);
							}

							break;
						// Reached only when the count is 7. Any other unmatched position would
						// return null.
						case 6:
							params.putSerializable("param_route_id",
									mCurrentRoute.getId());
							item = RoutesPagesCompeticionesFragment
									.newInstance(params);
							break;
						}
						return item;
					}

				};
				mPager.setAdapter(mPagesAdapter);
				mIndicator.setViewPager(mPager);

			}
		});

	}

	// METODOS CON LOADERS
	@Override
	public Loader<BGRoute> onCreateLoader(int id, Bundle params) {
		return new RouteDetailsLoader(this, mCurrentRoute);
	}

	@Override
	public void onLoadFinished(Loader<BGRoute> loader, BGRoute routeDetails) {
		// Details without a GPX count as a failed load, handled the same way as a missing route in
		// onCreate.
		if (routeDetails == null || routeDetails.getGpx() == null) {
			Toast.makeText(this, getString(R.string.text_no_connection),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The shared singleton and the local field both take the loaded details before the
			// pages are built from them.
			RouteSingleton.getInstance().setFixedRoute(routeDetails);
			mCurrentRoute = routeDetails;
			setupPager();
		}
	}

	@Override
	public void onLoaderReset(Loader<BGRoute> loader) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		DataModel dm = DataModel.get(this);

		// The edit item is shown only for a logged-in current user whose id equals the route's
		// creator_id, and only when the route has an owner and is not perico. Otherwise its
		// visibility is left as the menu defines it.
		if (dm.isLoggedIn() && dm.getCurrentUser() != null
				&& mCurrentRoute.getOwner() != null) {
			if (dm.getCurrentUser().getId() == mCurrentRoute.getCreator_id().longValue()) {
				// ruta perico no se puede editar ni borrar
				if (!Boolean.TRUE.equals(mCurrentRoute.getPerico())) {
					menu.findItem(R.id.menu_edit).setVisible(true);
				}
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_edit:
			// The route is put back into the singleton, and the edit screen is opened with both
			// new_route and edit set to true.
			Intent i = new Intent(this, FinishRouteActivity.class);
			RouteSingleton.getInstance().setFixedRoute(mCurrentRoute);
			i.putExtra("new_route", true);
			i.putExtra("edit", true);
			startActivityForResult(i, REQUEST_UPDATE);
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		// True is returned even for items passed to the superclass, so the selection always counts
		// as handled.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_UPDATE:
			// After a successful edit, the route is re-read from the singleton and the pager is
			// rebuilt. A cancelled edit or an empty singleton leaves the current pages as they
			// are.
			if (resultCode == RESULT_OK
					&& RouteSingleton.getInstance().getFixedRoute() != null) {
				mCurrentRoute = RouteSingleton.getInstance().getFixedRoute();
				setupPager();
			}
			break;

		default:
			break;
		}
	}
}
