/*
 * Exercises the ranking choice screen and the ranking list. rider() signs up a user and records
 * one ride through the WallData helpers, so every total and rank in the list test is known in
 * advance. The list test reads rows through the fragment's adapter, switches filters with the
 * fragment's option views and waits for each reload. After recreating either screen, it checks
 * that the fragment container holds a single child.
 */
package es.callarix.bikeandgo.rankings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.home.ProfileActivity;
import es.callarix.bikeandgo.model.BGRanking;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.FilterRanking;
import es.callarix.bikeandgo.wall.WallData;

/** The ranking choice, the ranking list with its filters, own row and rows opening profiles. */
public class RankingTest extends WallData {

	/**
	 * Signs up a fresh user and records one ride of km kilometres, passed on as km * 1000 metres
	 * over 3600 s, daysAgo days back.
	 */
	private static BGUser rider(String prefix, double km, int daysAgo) {
		BGUser user = signUpAndLogIn(uniqueName(prefix));
		ride(route(uniqueName("Ruta")), km * 1000, 3600, daysAgo);
		return user;
	}

	@Test
	public void choiceOpensEachRanking() {
		ActivityController<RankingSeleccionActivity> screen = Robolectric.buildActivity(RankingSeleccionActivity.class).setup();
		RankingSeleccionActivity choice = screen.get();
		int[] buttons = { R.id.routes_layout_button_ranking_km, R.id.routes_layout_button_ranking_media, R.id.routes_layout_button_ranking_tiempo };
		// Button i must open the list with filter type i + 1, and each of the three with the
		// amigos and siempre defaults.
		for (int i = 0; i < buttons.length; i++) {
			choice.findViewById(buttons[i]).performClick();
			Intent list = shadowOf(choice).getNextStartedActivity();
			assertEquals(RankingListActivity.class.getName(), list.getComponent().getClassName());
			FilterRanking filter = (FilterRanking) list.getSerializableExtra("param_ranking_filter");
			assertEquals(i + 1, filter.getFiltro_tipo());
			assertEquals("amigos", filter.getFiltro_usuarios_servicio());
			assertEquals("siempre", filter.getFiltro_tiempo_servicio());
		}
		// After recreation, exactly one child in the container means the fragment shows once.
		screen.recreate();
		assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void listReloadsByFiltersHighlightsAndScrollsToOwnRowAndOpensProfiles() {
		// Twelve users with 90000 km or more rank above everyone created later.
		for (int i = 0; i < 12; i++) rider("lider", 90000 + i, 0);
		BGUser friend = rider("amigo", 3000, 0);
		// Still in the friend's session, this ride 40 days back raises the friend's overall total
		// to 3000 + 4000 = 7000 km.
		ride(route(uniqueName("Ruta")), 4000 * 1000, 3600, 40);
		BGUser me = rider("yo", 5000, 0);
		logIn(friend);
		// The friend and me are the only two rows of the friends ranking; 7000 km beats 5000 km,
		// so the friend comes first.
		befriend(me);

		// Filter (1, 1, 1) opens the kilometres ranking, as the title check confirms.
		Intent i = new Intent().putExtra("param_ranking_filter", new FilterRanking(1, 1, 1));
		ActivityController<RankingListActivity> shown = Robolectric.buildActivity(RankingListActivity.class, i).setup();
		RankingListActivity screen = shown.get();
		final RankingFragment list = (RankingFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals("Ranking por kilómetros recorridos", ((TextView) screen.findViewById(R.id.TextView1)).getText().toString());
		waitFor(() -> list.mAdapter.getCount() == 2);
		assertEquals(friend.getId(), list.mAdapter.getItem(0).getUser().getId());
		assertEquals("7000.0 km.", row(list, 0, R.id.valor).toString());
		// Row 0 carries a StyleSpan and row 1 a ForegroundColorSpan on the user name, checked at
		// its first character.
		assertTrue(row(list, 0, R.id.usuario).getSpans(0, 1, StyleSpan.class).length > 0);
		assertTrue(row(list, 1, R.id.usuario).getSpans(0, 1, ForegroundColorSpan.class).length > 0);

		list.opAll.performClick();
		waitFor(() -> list.mAdapter.getCount() > 2);
		// 14th: the page of rows 11 to 20, own row highlighted and scrolled to
		for (int r = 0; r < list.mAdapter.getCount(); r++)
			assertEquals(r + 11, (long) list.mAdapter.getItem(r).getPosicion());
		// The page starts at position 11, so me at position 14 is adapter item 14 - 11 = 3.
		assertEquals(me.getId(), list.mAdapter.getItem(3).getUser().getId());
		assertTrue(row(list, 3, R.id.usuario).getSpans(0, 1, ForegroundColorSpan.class).length > 0);
		// Runs 100 ms of queued main-looper work so that the delayed scroll happens before the
		// visible range is read.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ListView lv = list.mList.getRefreshableView();
		// ListView positions count header rows, while adapter indexes do not.
		int own = 3 + lv.getHeaderViewsCount();
		assertTrue(lv.getFirstVisiblePosition() <= own && own <= lv.getLastVisiblePosition());

		// With the monthly period, the ride 40 days old drops out, so row 3 must show the friend's
		// 7000 - 4000 = 3000 km.
		list.opTiempoMensual.performClick();
		waitFor(() -> list.mAdapter.getCount() > 2 && list.mAdapter.getItem(2).getUser().getId() == me.getId());
		BGRanking last = list.mAdapter.getItem(3);
		assertEquals("3000.0 km.", row(list, 3, R.id.valor).toString());
		// Tapping that row opens ProfileActivity for its user, matched by id.
		lv.performItemClick(null, 3 + lv.getHeaderViewsCount(), 0);
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(last.getUser().getId(), ((BGUser) profile.getSerializableExtra("param_user")).getId());
		shown.recreate();
		assertEquals(1, ((ViewGroup) shown.get().findViewById(R.id.fragment_container)).getChildCount());
	}

	/**
	 * Builds the view for row i with the list as parent and reads one field's text. The cast
	 * requires that text to be Spanned, as the highlight spans are.
	 */
	private static Spanned row(RankingFragment list, int i, int view) {
		return (Spanned) ((TextView) list.mAdapter.getView(i, null, list.mList.getRefreshableView()).findViewById(view)).getText();
	}
}
