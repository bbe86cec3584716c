package es.callarix.bikeandgo.routes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.widgets.PullableListView;

/** Jobs 2 and 3: a route list's sorts, search, paging, offline fallback and deleting. */
public class RoutesListTest extends RoutesTestBase {

	private RoutesListActivity list(Bundle extras) {
		return Robolectric.buildActivity(RoutesListActivity.class, new Intent().putExtras(extras)).setup().get();
	}

	private static PullableListView pullable(RoutesListActivity act) {
		return (PullableListView) act.findViewById(R.id.routes_list_listview);
	}

	private static RoutesListFragment fragment(RoutesListActivity act) {
		return (RoutesListFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Waits for the list to settle and gives its rows' route names. */
	private static String[] names(RoutesListActivity act) {
		waitFor(() -> !pullable(act).isRefreshing());
		RoutesListFragment f = fragment(act);
		String[] names = new String[f.mAdapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = f.mAdapter.getItem(i).getNombre();
		return names;
	}

	/** Drags the list down from its top or up from its bottom, as a finger would. */
	private static void pull(PullableListView list, boolean down) {
		ListView rows = list.getRefreshableView();
		// the first or the last route, beside the loading header and footer
		rows.setSelection(down ? 0 : rows.getCount() - 2);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = down ? 10 : list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 40; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (down ? 15 : -15) * i, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + (down ? 600 : -600), 0));
	}

	/** Presses and holds on the row of the named route. */
	private static void longPress(RoutesListActivity act, String name) {
		ListView rows = pullable(act).getRefreshableView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row.getTag() != null && ((TextView) row.findViewById(R.id.go_layout_routelist_route_text_title)).getText().toString().equals(name)) {
				long t = SystemClock.uptimeMillis();
				float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
				rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(name + " not shown");
	}

	@Test
	public void longPressDeletesOwnRoutesOnly() throws Exception {
		logIn(uniqueName("ajeno"));
		BGRoute theirs = upload(uniqueName("Ajena"), 42, -1);
		BGUser me = logIn(uniqueName("borra"));
		BGRoute mine = upload(uniqueName("Propia"), 42, -2);
		model().likeRoute(theirs.getId(), true);
		model().likeRoute(mine.getId(), true);
		Bundle liked = new Bundle();
		liked.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_LIKE));
		liked.putSerializable("param_user", me);
		RoutesListActivity act = list(liked);
		assertArrayEquals(new String[] { mine.getNombre(), theirs.getNombre() }, names(act));

		longPress(act, theirs.getNombre());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		longPress(act, mine.getNombre());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> names(act).length == 1);
		assertEquals(theirs.getNombre(), names(act)[0]);
		assertNull(model().getRoute(mine.getId()));
	}

	@Test
	public void sortsSearchesAndLoadsPages() throws Exception {
		logIn(uniqueName("lista"));
		String word = uniqueName("Sierra");
		BGRoute[] routes = new BGRoute[11];
		for (int i = 0; i < routes.length; i++)
			routes[i] = upload(word + " " + i, -45 - i * 0.1, 170);
		model().likeRoute(routes[3].getId(), true);

		RoutesListActivity act = list(new Bundle());
		names(act);
		((EditText) act.findViewById(R.id.editText1)).setText(word);
		act.findViewById(R.id.searchView1).performClick();
		String[] page = names(act);
		assertEquals(10, page.length);
		assertEquals(word + " 10", page[0]);
		pull(pullable(act), false);
		assertEquals(word + " 0", names(act)[10]);
		pull(pullable(act), true);
		assertEquals(10, names(act).length);

		act.findViewById(R.id.routes_list_button_tab3).performClick();
		assertEquals(word + " 3", names(act)[0]);

		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(-44.5);
			here.setLongitude(170);
			shadowOf(lm).simulateLocation(here);
		}
		act.findViewById(R.id.routes_list_button_tab2).performClick();
		assertEquals(word + " 0", names(act)[0]);
	}

	@Test
	public void offlineShowsTheCachedListElseTheNoConnectionView() throws Exception {
		logIn(uniqueName("sinred"));
		String name = uniqueName("Cacheada");
		upload(name, 41, -4);
		assertEquals(name, names(list(new Bundle()))[0]);

		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		RoutesListActivity cached = list(new Bundle());
		assertEquals(name, names(cached)[0]);
		assertEquals(View.GONE, cached.findViewById(R.id.no_connection_view).getVisibility());
		Bundle users = new Bundle();
		users.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_USERS));
		RoutesListActivity none = list(users);
		assertEquals(0, names(none).length);
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_connection_view).getVisibility());
	}
}
