/*
 * Checks that each button on the main activity's routes tab opens the routes list with the
 * matching filter. The helper open taps a button, takes the next intent the activity started,
 * checks that it targets the list and reads the filter id from its extra. showRoutesTab brings the
 * routes tab up by switching tabs and idling the main looper. The test first runs with no login of
 * its own, when the liked, done and perico buttons are hidden, and then again after logging in and
 * uploading a perico route, when those buttons carry their own filters.
 */
package es.callarix.bikeandgo.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.FilterRoute;

/** The routes tab's categories open the route list with their filters. */
public class RoutesCategoriesTest extends RoutesTestBase {

	/**
	 * Built by the test before open or showRoutesTab is called.
	 */
	private BikeAndGoActivity host;

	/** Taps a category and returns the filter id the list was opened with (0: none). */
	private int open(int id) {
		host.findViewById(id).performClick();
		Intent list = shadowOf(host).getNextStartedActivity();
		assertEquals(RoutesListActivity.class.getName(), list.getComponent().getClassName());
		FilterRoute filter = (FilterRoute) list.getSerializableExtra("param_route_filter");
		// An intent with no filter extra gives 0; the all-routes button is expected to open the
		// list that way.
		return filter == null ? 0 : filter.getCurrentFilter();
	}

	private void showRoutesTab() {
		// Selects tab5 and then tab4, idling the looper after each. The test calls this again
		// after logging in, so the tab is shown afresh with the new user.
		host.findViewById(R.id.tab5).performClick();
		ShadowLooper.idleMainLooper();
		host.findViewById(R.id.tab4).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void categoriesOpenTheListWithTheirFilter() throws Exception {
		host = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		showRoutesTab();
		// No logIn has run yet in this test, so the user-specific buttons and the add-perico
		// button must be gone.
		for (int hidden : new int[] { R.id.routes_layout_button_liked, R.id.routes_layout_button_done,
				R.id.routes_layout_button_perico, R.id.add_perico_route })
			assertEquals(View.GONE, host.findViewById(hidden).getVisibility());
		assertEquals(0, open(R.id.routes_layout_all));
		assertEquals(FilterRoute.FILTER_BIKEANDGO, open(R.id.routes_layout_button_bg));
		assertEquals(FilterRoute.FILTER_USERS, open(R.id.routes_layout_button_users));

		// a user who uploaded a perico route is a perico user
		BGUser me = logIn(uniqueName("cat"));
		BGRoute route = upload(uniqueName("Ruta"), 40.1, -3.5);
		model().uploadPericoRoute(route.getGpx().getUrl(), "Perico", "", 2, 2, 2);
		// The model logs in again with only the application before the tab is shown again.
		model().login(RuntimeEnvironment.getApplication());
		showRoutesTab();
		assertEquals(FilterRoute.FILTER_LIKE, open(R.id.routes_layout_button_liked));
		assertEquals(FilterRoute.FILTER_DONE, open(R.id.routes_layout_button_done));
		// The perico button is tapped directly rather than through open, because its intent also
		// carries the user, which is checked below.
		host.findViewById(R.id.routes_layout_button_perico).performClick();
		Intent perico = shadowOf(host).getNextStartedActivity();
		assertEquals(FilterRoute.FILTER_PERICO, ((FilterRoute) perico.getSerializableExtra("param_route_filter")).getCurrentFilter());
		assertEquals(me.getId(), ((BGUser) perico.getSerializableExtra("param_user")).getId());
		assertTrue(host.findViewById(R.id.add_perico_route).isShown());
		// The user's own perico list is opened without from_user_key.
		assertFalse(perico.hasExtra("from_user_key"));
	}
}
