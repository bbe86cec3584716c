/*
 * Drives the app's main tab activity under Robolectric and checks what each tab shows, where the
 * options menu and buttons lead, and how leaving the app asks first. Each test starts from a
 * freshly set-up activity with no rider logged in. Fragment changes are posted, so every check of
 * the shown screen first runs the main looper. Started activities are read back from the shadow's
 * queue of intents rather than launched.
 */
package es.callarix.bikeandgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import es.callarix.bikeandgo.home.JoinFragment;
import es.callarix.bikeandgo.home.LoginActivity;
import es.callarix.bikeandgo.home.RegisterActivity;
import es.callarix.bikeandgo.home.SettingsActivity;
import es.callarix.bikeandgo.routes.RoutesFragment;
import es.callarix.bikeandgo.team.TeamFragment;

/** The tab host starts logged out, its tabs, its options menu and leaving the app. */
public class ShellTest extends AppTest {

	private BikeAndGoActivity activity;

	@Before
	public void start() {
		// setup() runs create, start, post-create, resume and visible, so the tabs and the first
		// fragment exist before any test touches them.
		activity = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
	}

	private Fragment shown() {
		// Tab clicks commit their fragment transactions asynchronously. Idling the main looper
		// lets them land, so the container holds the new fragment and not the previous one.
		ShadowLooper.idleMainLooper();
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragments_container);
	}

	private void tab(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void startsLoggedOutOnTheHomeJoinScreen() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tabs).getVisibility());
		// Logged out, the first tab shows the join screen in its profile section, and its access
		// button must lead to the login screen.
		assertEquals(JoinFragment.SECTION_PROFILE, ((JoinFragment) shown()).getLoginSection());
		activity.findViewById(R.id.button_accesss_or_create).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachTabOpensItsScreen() {
		// Tabs two and three reuse the join screen with other sections, and tabs four and five
		// open their own fragments. The final step back to tab one checks that switching returns
		// the profile section.
		tab(R.id.tab2);
		assertEquals(JoinFragment.SECTION_ACTIVITY, ((JoinFragment) shown()).getLoginSection());
		tab(R.id.tab3);
		assertEquals(JoinFragment.SECTION_GO, ((JoinFragment) shown()).getLoginSection());
		tab(R.id.tab4);
		assertTrue(shown() instanceof RoutesFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.routes_layout_button_liked).getVisibility());
		tab(R.id.tab5);
		assertTrue(shown() instanceof TeamFragment);
		activity.findViewById(R.id.myteam_news_textview).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The team news link opens as a view intent on the URL kept in string resources, so
		// changing that resource changes this expectation.
		assertEquals(activity.getString(R.string.movistar_team_noticias_url), web.getDataString());
		tab(R.id.tab1);
		assertEquals(JoinFragment.SECTION_PROFILE, ((JoinFragment) shown()).getLoginSection());
	}

	@Test
	public void optionsMenuOpensLoginRegisterAndSettings() {
		Menu menu = new RoboMenu(activity);
		// Both callbacks are called by hand on a fake menu. The prepare step decides visibility,
		// and for a logged-out user it must hide logout.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_logout).isVisible());
		// items and screens are paired by index: each menu item must be visible and must start the
		// activity at the same position.
		int[] items = { R.id.menu_login, R.id.menu_register, R.id.menu_config };
		Class<?>[] screens = { LoginActivity.class, RegisterActivity.class, SettingsActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(menu.findItem(items[i]).isVisible());
			activity.onOptionsItemSelected(new RoboMenuItem(items[i]));
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backAsksAndYesCloses() {
		// Back does not finish at once. It shows a dialog, and only that dialog's positive button
		// finishes the activity.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theExitQuestionComesBackAfterTurningTheDevice() {
		// A separate controller is built because recreate() needs one. The question asked before
		// recreating must reappear after it with the same message and button. The @Before activity
		// is used here only to read strings.
		ActivityController<BikeAndGoActivity> screen = Robolectric.buildActivity(BikeAndGoActivity.class).setup();
		screen.get().onBackPressed();
		ShadowLooper.idleMainLooper();
		screen.recreate();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exit_hint), shadowOf(dialog).getMessage());
		assertEquals(activity.getString(R.string.text_yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}
}
