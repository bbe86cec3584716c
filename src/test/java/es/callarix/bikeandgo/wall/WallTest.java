package es.callarix.bikeandgo.wall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.wall.adapter.WallFriendsAdapter;
import es.callarix.bikeandgo.widgets.PullableListView;

/** Issue 6: the wall tab, its entries, deleting own entries and an activity's details. */
public class WallTest extends WallData {

	private BikeAndGoActivity activity;

	/** Starts the app on its join screen, signs in as user (as the login screen does) and taps the wall tab. */
	private WallFragment openWall(BGUser user) {
		model().logout(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		logIn(user);
		activity.findViewById(R.id.tab2).performClick();
		ShadowLooper.idleMainLooper();
		return (WallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragments_container);
	}

	/** A finger drags the list down (pull down) or up (pull up) and lets go. */
	private static void pull(PullableListView list, boolean down) {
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
		return shadowOf(((ImageView) row.findViewById(R.id.actividad_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void wallShowsFeedByFilterWithKindsAndPaging() {
		BGUser friend = signUpAndLogIn(uniqueName("amigo"));
		BGRoute friendRoute = route(uniqueName("Ruta del amigo"));
		BGUser me = signUpAndLogIn(uniqueName("yo"));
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
		for (int i = 0; i < 4; i++) icons.put(wall.mAdapter.getItem(i).getItem_type(), icon(wall, i));
		assertEquals(R.drawable.icono_amistad, (int) icons.get("Friendship"));
		assertEquals(R.drawable.tick_white_unselected, (int) icons.get("Actividad"));
		assertEquals(R.drawable.like_white, (int) icons.get("RutaFavorita"));
		assertEquals(R.drawable.ruta, (int) icons.get("Ruta"));

		ListView lv = wall.mList.getRefreshableView();
		lv.setSelection(lv.getCount() - 2);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		pull(wall.mList, false);
		waitFor(() -> wall.mAdapter.getCount() == 12);
		lv.setSelection(0);
		ShadowLooper.idleMainLooper();
		pull(wall.mList, true);
		waitFor(() -> wall.mAdapter.getCount() == 10);

		wall.opFriends.performClick();
		waitFor(() -> wall.mAdapter instanceof WallFriendsAdapter && wall.mAdapter.getCount() == 1);
		assertEquals(friendRoute.getId(), wall.mAdapter.getItem(0).getRuta().getId());
		wall.opAll.performClick();
		waitFor(() -> wall.mAdapter.getCount() == 10);
		assertEquals(strangers.getId(), wall.mAdapter.getItem(0).getRuta().getId());
		View row = wall.mAdapter.getView(0, null, lv);
		assertEquals("Ha creado la ruta " + strangers.getNombre(), ((TextView) row.findViewById(R.id.descripcion)).getText().toString());
	}
}
