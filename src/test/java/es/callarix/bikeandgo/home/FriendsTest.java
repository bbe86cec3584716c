/*
 * Covers friendships on the home screen and the friends screen. The home notification bar counts
 * pending requests, and its rows accept or reject them. The request adapter reuses a row for a
 * request whose sender is null. The friends screen shows a grid or a list, shows ten of eleven
 * friends first, appends the rest when the list is pulled up at its end, opens a friend's profile,
 * and reloads from the first page when it comes back. All users share one DataModel: each
 * signUpAndLogIn leaves that user logged in, so requests go from the latest one, and the test logs
 * in as the receiver before reading them.
 */
package es.callarix.bikeandgo.home;

import static es.callarix.bikeandgo.home.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.stream.Collectors;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.adapter.FriendshipRequestAdapter;
import es.callarix.bikeandgo.model.BGFriendShip;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.widgets.PullableGridView;
import es.callarix.bikeandgo.widgets.PullableListView;

public class FriendsTest extends AppTest {

	/** The row of the list whose view id shows text, or null. */
	static View row(ViewGroup list, int id, String text) {
		// Only the rows currently laid out are searched, so a row scrolled out of view is not
		// found. Rows without that view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null && text.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void requestsBarAcceptsAndRejects() throws Exception {
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		BGUser me = signUpAndLogIn(uniqueName("destino"));
		BGUser ana = signUpAndLogIn(uniqueName("ana"));
		// Each sendFriendship goes from whoever signed up last, so me gets two requests: one from
		// ana, then one from bea.
		dm.sendFriendship(me.getId());
		BGUser bea = signUpAndLogIn(uniqueName("bea"));
		dm.sendFriendship(me.getId());
		// Logging back in as me makes the requests and the home screen belong to the receiver.
		// pending is kept for the adapter check at the end.
		dm.login(RuntimeEnvironment.getApplication(), me.getUsername(), PASSWORD);
		BGFriendShip[] pending = dm.getFriendshipRequests();

		final BikeAndGoActivity home = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		final View bar = home.findViewById(R.id.main_top_bar_notifications);
		// The bar shows only after home has loaded the requests. Its text then counts both of
		// them.
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		assertEquals("Tienes 2 solicitudes de amistad", text(home, R.id.text_frequests));
		bar.performClick();
		final ListView list = (ListView) home.findViewById(R.id.requests_list);
		// Rows arrive asynchronously, so each row is awaited by nick before its button is pressed.
		// Accepting ana lowers the request count to 1 and raises the friends count to 1.
		waitFor(() -> row(list, R.id.friendship_request_row_nick, ana.getUsername()) != null);
		row(list, R.id.friendship_request_row_nick, ana.getUsername()).findViewById(R.id.friendship_request_row_add).performClick();
		waitFor(() -> text(home, R.id.text_frequests).equals("Tienes 1 solicitudes de amistad"));
		waitFor(() -> text(home, R.id.amigos).equals("1"));
		waitFor(() -> row(list, R.id.friendship_request_row_nick, bea.getUsername()) != null);
		row(list, R.id.friendship_request_row_nick, bea.getUsername()).findViewById(R.id.friendship_request_row_reject).performClick();
		// Rejecting the last request hides the bar entirely.
		waitFor(() -> bar.getVisibility() == View.GONE);

		// The server must agree with the screen: no requests left, and ana as the only friend.
		assertEquals(0, dm.getFriendshipRequests().length);
		BGUser[] friends = dm.getFriends(null, me.getId());
		assertEquals(1, friends.length);
		assertEquals(ana.getId(), friends[0].getId());
		// The profile's refresh with the current user goes to this app's receivers only.
		assertEquals(Collections.singletonList(home.getPackageName()), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().filter(i -> "refresh".equals(i.getAction())).map(Intent::getPackage).distinct().collect(Collectors.toList()));

		// A recycled row given a request whose sender could not be read keeps nothing of the one
		// it showed.
		long[] accepted = new long[1];
		// A separate adapter outside the screen, whose listener records the accepted id.
		FriendshipRequestAdapter rows = new FriendshipRequestAdapter(home, new FriendshipRequestAdapter.FriendshipsListener() {
			public void onReject(long id) {}
			public void onAccept(long id) { accepted[0] = id; }
		});
		ana.setNombre("Ana");
		pending[0].setFromUser(ana);
		rows.add(pending[0]);
		// The first getView inflates a row for a request with a named sender. The second call
		// passes that same row back as convertView, for a request whose sender is null.
		View row = rows.getView(0, null, list);
		pending[1].setFromUser(null);
		rows.clear();
		rows.add(pending[1]);
		rows.getView(0, row, list);
		// The name field must be emptied rather than keep the earlier sender's name. Accept must
		// report the second request's id, so the row acts on its current item.
		assertEquals("", ((TextView) row.findViewById(R.id.friendship_request_row_name)).getText().toString());
		row.findViewById(R.id.friendship_request_row_add).performClick();
		assertEquals(pending[1].getId(), accepted[0]);
	}

	/** A finger pulling the view's content up from its bottom. */
	static void pullUp(View v) {
		// Starts 5 px above the bottom edge. Ten moves, 10 ms apart, climb 60 px each, and the
		// finger lifts 600 px higher after 200 ms.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() - 5;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
	}

	@Test
	public void friendsListAsGridAndListPagesAndOpensProfiles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataModel dm = DataModel.get(app);
		BGUser me = signUpAndLogIn(uniqueName("popular"));
		// Eleven users each send me a request, one more than the ten shown at first, so a second
		// page exists.
		for (int i = 0; i < 11; i++) {
			signUpAndLogIn(uniqueName("amigo" + i));
			dm.sendFriendship(me.getId());
		}
		dm.login(app, me.getUsername(), PASSWORD);
		// Requests are read in pages. Accepting every one on a page makes the next call return the
		// rest, and the loop stops at an empty page.
		for (BGFriendShip[] page; (page = dm.getFriendshipRequests()).length > 0;)
			for (BGFriendShip f : page)
				dm.manageFriendship(f.getId(), true);

		BikeAndGoActivity home = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		waitFor(() -> text(home, R.id.amigos).equals("11"));
		home.findViewById(R.id.amigos_layout).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		ActivityController<FriendsActivity> screen = Robolectric.buildActivity(FriendsActivity.class, open).setup();
		FriendsActivity friends = screen.get();
		// The pullable wrapper holds the real GridView. Its adapter count is how many friends have
		// loaded.
		final GridView grid = ((PullableGridView) friends.findViewById(R.id.cuadricula_amigos)).getRefreshableView();
		waitFor(() -> grid.getAdapter().getCount() == 10);

		// The list button switches to the list view, which must be visible once the looper runs.
		friends.findViewById(R.id.lista).performClick();
		final PullableListView list = (PullableListView) friends.findViewById(R.id.lista_amigos);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, list.getVisibility());
		// Selecting position 10 scrolls to the end of the list, so the pull starts there.
		list.getRefreshableView().setSelection(10);
		ShadowLooper.idleMainLooper();
		pullUp(list);
		// Header and footer views are subtracted so only friends are counted. Eleven means the
		// second page's single friend was appended.
		waitFor(() -> list.getRefreshableView().getAdapter().getCount() - list.getRefreshableView().getHeaderViewsCount()
				- list.getRefreshableView().getFooterViewsCount() == 11);

		ListView lv = list.getRefreshableView();
		int first = lv.getHeaderViewsCount();
		// Positions include headers, so the first friend sits at the header count.
		BGUser tapped = (BGUser) lv.getItemAtPosition(first);
		lv.performItemClick(null, first, 0);
		Intent profile = shadowOf(friends).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(tapped.getId(), ((BGUser) profile.getSerializableExtra("param_user")).getId());

		// Back from the profile the list loads again from its first page, with no friend twice.
		screen.pause().stop().restart().start().resume();
		// Ten friends after the refresh ends shows that the reload replaced the eleven instead of
		// adding the first page to them.
		waitFor(() -> !list.isRefreshing());
		assertEquals(10, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}
}
