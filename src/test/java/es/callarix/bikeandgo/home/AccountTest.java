/*
 * Exercises the account flows against the backend through real activities. These are registration
 * with its terms step and its refusals, login from the home screen, a session kept after the
 * application's DataModel is dropped, logout from the options menu, the password reminder, the
 * three terms texts, and Facebook login. Small helpers fill and click views by id, wait for the
 * loading view to go away, and read the fragment in the main container after idling the main
 * looper. Facebook sign-in is supplied through the bikeandgo.facebook system property. The picture
 * comes from a stub server. forgetFacebook clears the property and the current access token after
 * every test.
 */
package es.callarix.bikeandgo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.BikeAndGoActivity;
import es.callarix.bikeandgo.BikeAndGoApplication;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.DataModel;
import stub.server.StubServer;

/** Register, log in, session across restarts, log out, password reminder, terms; Facebook. */
public class AccountTest extends AppTest {

	/**
	 * The Robolectric application that every activity built here shares. restart() clears its
	 * DataModel field.
	 */
	private final BikeAndGoApplication app = (BikeAndGoApplication) RuntimeEnvironment.getApplication();

	@After
	public void forgetFacebook() {
		System.clearProperty("bikeandgo.facebook");
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * Waits until the loading view is GONE. The tests take that as the end of the request before
	 * they read toasts or results.
	 */
	private static void waitLoaded(Activity act) throws InterruptedException {
		waitFor(() -> act.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	/**
	 * Cast to TextView, so EditText fields work as well.
	 */
	private static void fill(Activity act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	private static void click(Activity act, int id) {
		act.findViewById(id).performClick();
	}

	/**
	 * Compares only the latest toast with the resource's text, so an older toast with the right
	 * words does not pass once a newer one is shown.
	 */
	private void assertToast(int message) {
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static Fragment shown(FragmentActivity main) {
		// Idling first lets pending fragment transactions commit. Otherwise the container could
		// still hold the previous fragment.
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentById(R.id.main_fragments_container);
	}

	/** What a new process gives: a new application, whose DataModel reads the stored session again. */
	private void restart() throws Exception {
		// Nulling the private field by reflection makes the next DataModel.get build a new model.
		// sessionSurvivesARestart checks it is a different instance.
		Field model = BikeAndGoApplication.class.getDeclaredField("mDataModel");
		model.setAccessible(true);
		model.set(app, null);
	}

	private static Intent acceptTerms(RegisterActivity act) {
		// The checkbox opens TermsActivity for a result. Answering RESULT_OK by hand counts as
		// acceptance without building the terms screen.
		click(act, R.id.register_chkTerms);
		Intent terms = shadowOf(act).getNextStartedActivityForResult().intent;
		shadowOf(act).receiveResult(terms, Activity.RESULT_OK, null);
		return terms;
	}

	@Test
	public void registerAcceptsTermsAndCreatesTheAccount() throws Exception {
		// A unique nick keeps this registration from colliding with accounts made by other tests.
		String nick = uniqueName("reg");
		RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(act, R.id.register_login, nick);
		fill(act, R.id.register_email, nick + "@example.com");
		fill(act, R.id.register_password, PASSWORD);
		click(act, R.id.register_chkTerms);
		Intent terms = shadowOf(act).getNextStartedActivityForResult().intent;
		// Registration opens the conditions type through the TYPE_KEY extra. The default of 0
		// makes a missing extra fail.
		assertEquals(TermsActivity.TYPE_CONDITIONS, terms.getIntExtra(TermsActivity.TYPE_KEY, 0));
		TermsActivity termsAct = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
		click(termsAct, R.id.terms_button_accept);
		// The accept button's result code is handed back to the register screen as its activity
		// result.
		shadowOf(act).receiveResult(terms, shadowOf(termsAct).getResultCode(), null);

		// A successful save moves the pager to its login step. The login call then proves the
		// account exists with this password, and a second save closes the screen.
		click(act, R.id.register_button_save);
		ViewFlipper pages = act.findViewById(R.id.register_pager);
		waitFor(() -> pages.getDisplayedChild() == RegisterActivity.STEP_LOGIN);
		assertNotNull(DataModel.get(act).login(act, nick, PASSWORD));
		click(act, R.id.register_button_save);
		assertTrue(act.isFinishing());
	}

	@Test
	public void registerRefusesShortPasswordMissingTermsAndTakenNick() throws Exception {
		// Refusals are checked in order. First the five-character password "abc12", then, with a
		// valid password, the unaccepted terms, and last the nick that signUpAndLogIn already
		// registered.
		String taken = uniqueName("taken");
		signUpAndLogIn(taken);
		RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(act, R.id.register_login, uniqueName("short"));
		fill(act, R.id.register_email, uniqueName("short") + "@example.com");
		fill(act, R.id.register_password, "abc12");
		click(act, R.id.register_button_save);
		assertToast(R.string.pass_short);
		fill(act, R.id.register_password, PASSWORD);
		click(act, R.id.register_button_save);
		assertToast(R.string.fill_fields);

		acceptTerms(act);
		fill(act, R.id.register_login, taken);
		click(act, R.id.register_button_save);
		waitLoaded(act);
		assertToast(R.string.existent_account_error);
		// A taken nick keeps the user on the first registration step instead of advancing.
		assertEquals(RegisterActivity.STEP_REG_ONE, ((ViewFlipper) act.findViewById(R.id.register_pager)).getDisplayedChild());
	}

	@Test
	public void logInFromTheTabHostShowsTheProfile() throws Exception {
		String name = uniqueName("login");
		signUpAndLogIn(name);
		// Logging out makes home offer the access button instead of the profile.
		DataModel.get(app).logout(app);
		BikeAndGoActivity main = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		click(main, R.id.button_accesss_or_create);
		// The same intent is used to build the login screen and later to deliver its result back
		// to home.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class, login).setup().get();

		fill(act, R.id.signup_login, name);
		// A wrong password must toast the failure, leave the session logged out and keep the
		// screen open for another try.
		fill(act, R.id.signup_pass, "wrong99");
		click(act, R.id.button_login);
		waitLoaded(act);
		assertToast(R.string.text_login_ko);
		assertFalse(DataModel.get(app).isLoggedIn());
		assertFalse(act.isFinishing());

		fill(act, R.id.signup_pass, PASSWORD);
		click(act, R.id.button_login);
		waitFor(act::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The result is delivered to home by hand. After it, home must swap its container to
		// ProfileFragment.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		assertTrue(shown(main) instanceof ProfileFragment);
		assertEquals(name, DataModel.get(app).getCurrentUser().getUsername());
	}

	@Test
	public void sessionSurvivesARestart() throws Exception {
		String name = uniqueName("restart");
		signUpAndLogIn(name);
		DataModel before = DataModel.get(app);
		restart();
		assertNotSame(before, DataModel.get(app));
		assertEquals(name, DataModel.get(app).getCurrentUser().getUsername());
		BikeAndGoActivity main = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		assertTrue(shown(main) instanceof ProfileFragment);
		// The one-argument login must also give a non-null answer from the restored session.
		assertNotNull(DataModel.get(app).login(app));
	}

	@Test
	public void logOutFromTheMenuStaysLoggedOutAfterARestart() throws Exception {
		signUpAndLogIn(uniqueName("logout"));
		BikeAndGoActivity main = Robolectric.buildActivity(BikeAndGoActivity.class).setup().get();
		// A RoboMenu lets the test create and prepare the options menu without an action bar. The
		// logout item must be visible while logged in.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_logout).isVisible());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
		// Idling shows the confirm dialog. Its positive button confirms, and the next idle lets
		// the logout run.
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(DataModel.get(app).isLoggedIn());
		// Nor does the client still send the old login.
		assertNull(DataModel.get(app).getFriendshipRequests());
		// Logout finishes this home screen and starts a new BikeAndGoActivity. After a restart,
		// the activity built from that intent must show JoinFragment, not the profile.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BikeAndGoActivity.class.getName(), next.getComponent().getClassName());
		restart();
		assertFalse(DataModel.get(app).isLoggedIn());
		BikeAndGoActivity again = Robolectric.buildActivity(BikeAndGoActivity.class, next).setup().get();
		assertTrue(shown(again) instanceof JoinFragment);
	}

	@Test
	public void reminderFromTheLoginScreenSendsTheEmail() throws Exception {
		String name = uniqueName("remind");
		signUpAndLogIn(name);
		// Built without an intent. The recover link opens RegisterActivity, which must open on its
		// reminder page.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.recover_pass);
		RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(RegisterActivity.STEP_REMINDER, ((ViewFlipper) act.findViewById(R.id.register_pager)).getDisplayedChild());

		// An address that no account uses must toast the error and keep the screen open. The
		// registered user's address then closes the screen with the sent toast.
		fill(act, R.id.register_remind_password, uniqueName("nobody") + "@example.com");
		click(act, R.id.register_button_save);
		waitLoaded(act);
		assertToast(R.string.nonexistent_account_error);
		assertFalse(act.isFinishing());

		fill(act, R.id.register_remind_password, name + "@example.com");
		click(act, R.id.register_button_save);
		waitFor(act::isFinishing);
		assertToast(R.string.reminder_sent);
	}

	@Test
	public void termsShowTheirTextsAndAcceptReturns() throws Exception {
		// The array is indexed by type minus one, so the type constants must start at 1 and follow
		// this order of assets.
		String[] files = { "licencias_android.txt", "condiciones_uso.txt", "politica.txt" };
		TermsActivity act = null;
		for (int type = TermsActivity.TYPE_LICENSES; type <= TermsActivity.TYPE_PRIVACY; type++) {
			act = Robolectric.buildActivity(TermsActivity.class,
					new Intent(app, TermsActivity.class).putExtra(TermsActivity.TYPE_KEY, type)).setup().get();
			// The \A delimiter makes the Scanner return the whole asset as one token, which is
			// compared with the shown text exactly.
			String text = new Scanner(app.getAssets().open(files[type - 1]), "UTF-8").useDelimiter("\\A").next();
			assertEquals(text, ((TextView) act.findViewById(R.id.terms_text)).getText().toString());
			// Only the licenses type hides the cancel button; the conditions and privacy screens
			// keep it.
			assertEquals(type == TermsActivity.TYPE_LICENSES ? View.GONE : View.VISIBLE,
					act.findViewById(R.id.terms_button_cancel).getVisibility());
		}
		// After the loop, act is the last screen built, the privacy one. Accepting it must finish
		// with RESULT_OK.
		click(act, R.id.terms_button_accept);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
	}

	private LoginActivity logInWithFacebook(String id, String email) throws Exception {
		// The property carries the Facebook answer as JSON with token, id, name and email. The
		// token is the id prefixed with tk, so each id gets its own token.
		System.setProperty("bikeandgo.facebook", "{\"token\":\"tk" + id + "\",\"id\":\"" + id
				+ "\",\"name\":\"Ana Ruiz\",\"email\":\"" + email + "\"}");
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class,
				new Intent(app, LoginActivity.class).putExtra("flags", false)).setup().get();
		click(act, R.id.button_loginFacebook);
		// The started sign-in screen is answered with RESULT_OK. Idling then runs whatever the
		// login posts to the main looper.
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		return act;
	}

	@Test
	public void facebookLogInCreatesTheAccountWithItsPictureAndLogsIn() throws Exception {
		String nick = uniqueName("fb"), id = uniqueName("");
		// The stub server serves the Graph picture from its uploads folder at graph/<id>/picture.
		// The app is pointed at it through bikeandgo.facebook.graph.
		StubServer graph = StubServer.start(0);
		Path picture = graph.uploads().resolve("graph/" + id + "/picture");
		Files.createDirectories(picture.getParent());
		// The launcher icon is used as a real PNG for the app to download as the new account's
		// picture.
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), picture);
		System.setProperty("bikeandgo.facebook.graph", graph.baseUrl() + "/uploads/graph");
		LoginActivity act = logInWithFacebook(id, nick + "@example.com");
		waitFor(act::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(nick + "@example.com", DataModel.get(app).getCurrentUser().getEmail());
		assertNotNull(DataModel.get(app).getCurrentUser().getAvatar());
		graph.stop();
	}

	@Test
	public void facebookLogInWithAnEmailInUseShowsItsMessage() throws Exception {
		String name = uniqueName("fbtaken");
		signUpAndLogIn(name);
		DataModel.get(app).logout(app);
		LoginActivity act = logInWithFacebook(uniqueName(""), name + "@example.com");
		// The message is matched by its phrase "mismo email" rather than by a string resource.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("mismo email"));
		assertFalse(act.isFinishing());
		assertFalse(DataModel.get(app).isLoggedIn());
	}
}
