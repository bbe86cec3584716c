/*
 * Drives the routes list activity through long-press deletion, search, the sorting tabs, paging
 * with pull gestures, sorting by position and the offline fallback. Routes are uploaded under
 * fresh users with the base class's helpers. names waits for the list to stop refreshing before it
 * reads the adapter. press and pull send raw touch events, so the list's own gesture handling
 * runs. The sorting test places its routes in latitude steps at longitude 170 and then simulates a
 * position near the first of them.
 */
package es.callarix.bikeandgo.routes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.FilterRoute;
import es.callarix.bikeandgo.widgets.PullableListView;

/** A route list's sorts, search, paging, offline fallback and deleting. */
public class RoutesListTest extends RoutesTestBase {

	/** Drags the list down from its top or up from its bottom, as a finger would. */
	private static void pull(PullableListView list, boolean down) {
		ListView rows = list.getRefreshableView();
		// the first or the last route, beside the loading header and footer
		rows.setSelection(down ? 0 : rows.getCount() - 2);
		// Idling lets the selection take effect before the drag starts.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px inside the top or bottom edge.
		float x = list.getWidth() / 2f, y = down ? 10 : list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Forty moves of 15 px drag the list 600 px, the same distance at which the up event ends.
		for (int i = 1; i <= 40; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (down ? 15 : -15) * i, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + (down ? 600 : -600), 0));
	}

	@Test
	public void longPressDeletesOwnRoutesOnly() throws Exception {
		BGUser author = logIn(uniqueName("ajeno"));
		BGRoute theirs = upload(uniqueName("Ajena"), 42, -1);
		BGUser me = logIn(uniqueName("borra"));
		BGRoute mine = upload(uniqueName("Propia"), 42, -2);
		model().likeRoute(theirs.getId(), true);
		model().likeRoute(mine.getId(), true);
		Bundle liked = new Bundle();
		liked.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_LIKE));
		liked.putSerializable("param_user", me);
		RoutesListActivity act = list(liked);
		// mine, uploaded and liked after theirs, is listed first.
		assertArrayEquals(new String[] { mine.getNombre(), theirs.getNombre() }, names(act));

		// A 1000 ms hold is a long press; on another user's route it opens no dialog.
		press(act, 1000, theirs.getNombre());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		press(act, 1000, mine.getNombre());
		// Confirms the deletion of the user's own route.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> names(act).length == 1);
		assertEquals(theirs.getNombre(), names(act)[0]);
		// The route is gone from the model as well, not only from the list.
		assertNull(model().getRoute(mine.getId()));

		Bundle authors = new Bundle();
		// The author's done list, opened while the deleting user is still logged in, shows the
		// author's route.
		authors.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_DONE));
		authors.putSerializable("param_user", author);
		RoutesListActivity others = list(authors);
		assertArrayEquals(new String[] { theirs.getNombre() }, names(others));
		// reset clears the earlier dialog, so the null check below only sees dialogs from this
		// press.
		ShadowAlertDialog.reset();
		press(others, 1000, theirs.getNombre());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sortsSearchesAndLoadsPages() throws Exception {
		logIn(uniqueName("lista"));
		String word = uniqueName("Sierra");
		BGRoute[] routes = new BGRoute[11];
		// Route i is at latitude -45 - 0.1i, so route 0 is at -45 and route 10 at -46.
		for (int i = 0; i < routes.length; i++)
			routes[i] = upload(word + " " + i, -45 - i * 0.1, 170);
		// A route with a different name, which the search must leave out.
		upload(uniqueName("Otra"), -47, 170);
		model().likeRoute(routes[3].getId(), true);

		RoutesListActivity act = list(new Bundle());
		names(act);
		((EditText) act.findViewById(R.id.editText1)).setText(word);
		act.findViewById(R.id.searchView1).performClick();
		String[] page = names(act);
		// A page holds 10 of the 11 matches, and route 10, the last uploaded, comes first.
		assertEquals(10, page.length);
		assertEquals(word + " 10", page[0]);
		// Province 28, set by upload, is shown in the row as en Madrid.
		assertEquals("en Madrid", ((TextView) fragment(act).mAdapter.getView(0, null, null).findViewById(R.id.route_city)).getText().toString());
		// Pulling up at the bottom loads the next page, which holds only route 0.
		pull(pullable(act), false);
		assertEquals(11, names(act).length);
		assertEquals(word + " 0", names(act)[10]);
		// Pulling down reloads from the start, back to the first page.
		pull(pullable(act), true);
		assertArrayEquals(page, names(act));

		act.findViewById(R.id.routes_list_button_tab3).performClick();
		// Only route 3 is liked, so it leads this tab.
		assertEquals(word + " 3", names(act)[0]);

		LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
		// no known position yet: the list waits for one
		act.findViewById(R.id.routes_list_button_tab2).performClick();
		// Each provider gets the same fix at -44.5, 170. Route 0 at -45 is 0.5 degrees away and is
		// the closest match.
		for (String provider : providers) {
			Location here = new Location(provider);
			here.setLatitude(-44.5);
			here.setLongitude(170);
			shadowOf(lm).simulateLocation(here);
		}
		assertEquals(word + " 0", names(act)[0]);
		// Once a fix has arrived, no location updates remain requested.
		for (String provider : providers)
			assertEquals(0, shadowOf(lm).getLocationRequests(provider).size());
	}

	@Test
	public void loggedOutListOfflineShowsTheCachedListElseTheNoConnectionView() throws Exception {
		logIn(uniqueName("sinred"));
		String name = uniqueName("Cacheada");
		upload(name, 41, -4);
		model().logout(RuntimeEnvironment.getApplication());
		assertEquals(name, names(list(new Bundle()))[0]);
		ActivityController<RoutesListActivity> rotated = Robolectric.buildActivity(RoutesListActivity.class).setup();
		// recreate stands in for a rotation; afterwards the container holds one fragment view, not
		// two.
		rotated.recreate();
		assertEquals(1, ((ViewGroup) rotated.get().findViewById(R.id.fragment_container)).getChildCount());

		// From here on there is no active network.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		RoutesListActivity cached = list(new Bundle());
		assertEquals(name, names(cached)[0]);
		// While a cached list is shown, the no-connection view stays hidden.
		assertEquals(View.GONE, cached.findViewById(R.id.no_connection_view).getVisibility());
		Bundle users = new Bundle();
		users.putSerializable("param_route_filter", new FilterRoute(FilterRoute.FILTER_USERS));
		// The users filter has nothing cached in this test, so it shows no rows and shows the
		// no-connection view.
		RoutesListActivity none = list(users);
		assertEquals(0, names(none).length);
		assertEquals(View.VISIBLE, none.findViewById(R.id.no_connection_view).getVisibility());
	}
}
