/*
 * End-to-end Robolectric tests of the wall tab, run against the app's DataModel. Each test first
 * builds users, routes, rides and friendships through the WallData helpers, then opens
 * BikeAndGoActivity as one user. It waits for the wall's adapter to fill, then drives taps, long
 * presses, filter buttons and finger pulls. Checks read the started intents, dialogs, toasts and
 * row views. The activity field is set by openWall or by the details test and is read by next()
 * and text(); feed() fills me, friend, friend2 and mine and must run before openWall(me).
 */
package es.callarix.bikeandgo.wall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.model.BGActividad;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.FilterActividad;
import es.callarix.bikeandgo.routes.RoutesDetailsActivity;
import es.callarix.bikeandgo.wall.adapter.WallFriendsAdapter;
import es.callarix.bikeandgo.widgets.PullableListView;

/** The wall tab, its entries, deleting own entries and an activity's details. */
public class WallTest extends WallData {

	/**
	 * The screen under test: next() and text() read whichever activity was stored here last.
	 */
	private FragmentActivity activity;

	/** Starts the app on its join screen, signs in as user (as the login screen does) and taps the wall tab. */
	private WallFragment openWall(BGUser user) {
		// Signing out first makes the app open on its join screen rather than on a session left by
		// an earlier step.
		model().logout(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		logIn(user);
		activity.findViewById(R.id.tab2).performClick();
		// Runs the work the tab click posted, so the fragment transaction has committed before the
		// container is looked up.
		ShadowLooper.idleMainLooper();
		return (WallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragments_container);
	}

	/** A finger drags the list down (pull down) or up (pull up) and lets go. */
	private static void pull(PullableListView list, boolean down) {
		// Each step moves the finger 60 px. Counting from ACTION_DOWN at index 0, the ACTION_UP at
		// index 4 lands 240 px below (or above) the start, with events 20 ms apart.
		float x = list.getWidth() / 2f, y = list.getHeight() / 2f, d = down ? 60 : -60;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, actions[i], x, y + d * i, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private static int icon(WallFragment wall, int i) {
		ListView lv = wall.mList.getRefreshableView();
		View row = wall.mAdapter.getView(i, null, lv);
		// The row is built fresh with no view to reuse. The Robolectric shadow gives the resource
		// id the icon drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.actividad_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void wallShowsFeedByFilterWithKindsAndPaging() {
		BGUser friend = signUpAndLogIn(uniqueName("amigo"));
		BGRoute friendRoute = route(uniqueName("Ruta del amigo"));
		BGUser me = signUpAndLogIn(uniqueName("yo"));
		// Together with the like, the ride and friend's accepted request below, these routes give
		// me twelve own entries. That is more than the first page of ten the test waits for.
		for (int i = 0; i < 8; i++) route("Ruta " + i);
		BGRoute mine = route(uniqueName("Mi ruta"));
		model().likeRoute(friendRoute.getId(), true);
		ride(mine, 12345, 3600, 0);
		logIn(friend);
		befriend(me);
		signUpAndLogIn(uniqueName("otro"));
		BGRoute strangers = route(uniqueName("Ruta de otro"));

		final WallFragment wall = openWall(me);
		waitFor(() -> wall.mAdapter.getCount() == 10);
		Map<String, Integer> icons = new HashMap<>();
		// Keyed by item type, so the four kinds can be checked whatever their order among the
		// first rows.
		for (int i = 0; i < 4; i++) icons.put(wall.mAdapter.getItem(i).getItem_type(), icon(wall, i));
		assertEquals(R.drawable.icono_amistad, (int) icons.get("Friendship"));
		assertEquals(R.drawable.tick_white_unselected, (int) icons.get("Actividad"));
		assertEquals(R.drawable.like_white, (int) icons.get("RutaFavorita"));
		assertEquals(R.drawable.ruta, (int) icons.get("Ruta"));

		ListView lv = wall.mList.getRefreshableView();
		// Scrolls to the end of the list, where a pull up asks for the next page. The 100 ms idle
		// lets the scroll settle before the touch events.
		lv.setSelection(lv.getCount() - 2);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		pull(wall.mList, false);
		// The next page adds the two remaining own entries, 10 + 2.
		waitFor(() -> wall.mAdapter.getCount() == 12);
		lv.setSelection(0);
		ShadowLooper.idleMainLooper();
		pull(wall.mList, true);
		// A pull down at the top reloads the wall, so only the first page of ten remains.
		waitFor(() -> wall.mAdapter.getCount() == 10);

		wall.opFriends.performClick();
		// Waiting on the adapter's class too, since switching filter replaces the adapter and an
		// old one could still report a count of 1.
		waitFor(() -> wall.mAdapter instanceof WallFriendsAdapter && wall.mAdapter.getCount() == 1);
		assertEquals(friendRoute.getId(), wall.mAdapter.getItem(0).getRuta().getId());
		wall.opAll.performClick();
		waitFor(() -> wall.mAdapter.getCount() == 10);
		assertEquals(strangers.getId(), wall.mAdapter.getItem(0).getRuta().getId());
		View row = wall.mAdapter.getView(0, null, lv);
		assertEquals("Ha creado la ruta " + strangers.getNombre(), ((TextView) row.findViewById(R.id.descripcion)).getText().toString());
	}

	/**
	 * A user whose own feed holds, newest first, a friendship (friend asked), a ride and a route;
	 * friend2 accepted a request from the user, so friend2's feed holds a friendship too.
	 */
	private BGUser me, friend, friend2;
	private BGRoute mine;

	/**
	 * Order matters. befriend(friend2) leaves friend2 signed in, so me signs in again before
	 * making the route. friend's request to me comes last, making its friendship the newest row
	 * and leaving me signed in.
	 */
	private void feed() {
		friend = signUpAndLogIn(uniqueName("amigo"));
		friend2 = signUpAndLogIn(uniqueName("amiga"));
		me = signUpAndLogIn(uniqueName("yo"));
		befriend(friend2);
		logIn(me);
		mine = route(uniqueName("Mi ruta"));
		ride(mine, 12345, 3600, 0);
		logIn(friend);
		befriend(me);
	}

	private static void tap(WallFragment wall, int i) {
		ListView lv = wall.mList.getRefreshableView();
		// ListView positions count header views, so the adapter index is shifted past them.
		lv.performItemClick(null, i + lv.getHeaderViewsCount(), 0);
	}

	private Intent next() {
		// Robolectric hands back the oldest started intent not yet read and removes it, so each
		// tap is followed by exactly one next().
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void tappingEntriesOpensTheirRouteActivityOrProfile() {
		feed();
		final WallFragment wall = openWall(me);
		waitFor(() -> wall.mAdapter.getCount() == 3);
		tap(wall, 0);
		Intent profile = next();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(friend.getId(), profile.getLongExtra("params_userid", 0));
		tap(wall, 1);
		Intent details = next();
		assertEquals(ActivityDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(mine.getId(), ((BGActividad) details.getSerializableExtra("actividad")).getRuta().getId());
		tap(wall, 2);
		assertEquals(RoutesDetailsActivity.class.getName(), next().getComponent().getClassName());
		// Opening a route's details passes the route through RouteSingleton, not through the
		// intent.
		assertEquals(mine.getId(), RouteSingleton.getInstance().getFixedRoute().getId());

		wall.opFriends.performClick();
		waitFor(() -> wall.mAdapter.getCount() == 1);
		tap(wall, 0);
		// Under the friends filter the only entry is friend2's friendship. Tapping it opens a
		// profile with the whole user as "param_user".
		assertEquals(friend2.getId(), ((BGUser) next().getSerializableExtra("param_user")).getId());
	}

	private static AlertDialog longPress(WallFragment wall, int i) {
		ListView lv = wall.mList.getRefreshableView();
		// Calls the listener directly instead of simulating a long touch, passing the same
		// header-shifted position as tap().
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i + lv.getHeaderViewsCount(), 0);
		ShadowLooper.idleMainLooper();
		// Null when no dialog has been shown since the last ShadowDialog.reset.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void longPressAndYesDeletesOwnEntryOnServerAndWall() {
		feed();
		final WallFragment wall = openWall(me);
		waitFor(() -> wall.mAdapter.getCount() == 3);
		final BGActividad ride = wall.mAdapter.getItem(1);
		longPress(wall, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> wall.mAdapter.getCount() == 2);
		// getPosition gives -1 once the entry is no longer in the adapter.
		assertEquals(-1, wall.mAdapter.getPosition(ride));
		for (BGActividad a : model().getFeeds(new FilterActividad(FilterActividad.FILTER_MINE), null))
			assertNotEquals(ride.getId(), a.getId());
	}

	@Test
	public void deletingRefusesOthersEntriesAndReportsServerFailure() {
		feed();
		final WallFragment wall = openWall(me);
		waitFor(() -> wall.mAdapter.getCount() == 3);
		// The route entry is deleted on the server behind the wall's back. Confirming its deletion
		// then fails, which gives the error toast while the three rows stay.
		model().deleteFeed(wall.mAdapter.getItem(2).getId());
		longPress(wall, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Error al eliminar la actividad".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, wall.mAdapter.getCount());

		wall.opFriends.performClick();
		waitFor(() -> wall.mAdapter.getCount() == 1);
		ShadowDialog.reset();
		// The reset clears the dialog from the earlier long press, so null here means no dialog
		// opened for friend2's entry.
		assertNull(longPress(wall, 0));
	}

	@Test
	public void activityDetailsShowFiguresAuthorAndRouteOrDeletedRoute() {
		feed();
		logIn(friend);
		BGRoute theirs = route(uniqueName("Su ruta"));
		ride(theirs, 12345, 3600, 0);
		logIn(me);
		// The newest entry under the friends filter is friend's ride on "Su ruta", made just
		// above.
		BGActividad entry = model().getFeeds(new FilterActividad(FilterActividad.FILTER_FRIENDS), null)[0];
		Intent i = new Intent().putExtra("actividad", entry);
		final ActivityDetailsActivity details = Robolectric.buildActivity(ActivityDetailsActivity.class, i).setup().get();
		activity = details;
		assertEquals(theirs.getNombre(), text(R.id.route_details_header));
		assertEquals("12.3", text(R.id.texto_km_recorridos));
		assertEquals("12.3", text(R.id.texto_vel_media));
		assertEquals("321", text(R.id.texto_kcal_consumidas));
		assertEquals("01:00:00", text(R.id.texto_tiempo_empleado));
		// The author is fetched after the screen opens; its loading view goes away once that is
		// done.
		waitFor(() -> details.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals(friend.getUsername(), text(R.id.routes_data_listview_author_nick));
		details.findViewById(R.id.routes_details_author_field).performClick();
		assertEquals(friend.getId(), ((BGUser) next().getSerializableExtra("param_user")).getId());
		details.findViewById(R.id.boton_guardar).performClick();
		assertEquals(RoutesDetailsActivity.class.getName(), next().getComponent().getClassName());
		assertEquals(theirs.getId(), RouteSingleton.getInstance().getFixedRoute().getId());

		logIn(friend);
		model().deleteRoute(theirs.getId());
		logIn(me);
		// The same intent still names the route that was just deleted, so the screen finds no
		// route to open. Its button then shows the deleted text and is disabled.
		final ActivityDetailsActivity gone = Robolectric.buildActivity(ActivityDetailsActivity.class, i).setup().get();
		waitFor(() -> gone.findViewById(R.id.loading).getVisibility() == View.GONE);
		Button button = (Button) gone.findViewById(R.id.boton_guardar);
		assertEquals(gone.getString(R.string.route_deleted), button.getText().toString());
		assertFalse(button.isEnabled());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
