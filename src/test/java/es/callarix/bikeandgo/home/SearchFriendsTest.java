/*
 * Drives the find-friends screen through its three sources (the address book, Facebook and
 * Twitter) and checks that each leads to a search screen listing exactly the expected user; a last
 * test covers a blank search. Each source test first creates users, then builds
 * SettingsSearchActivity, triggers a source and passes the intent it starts to results().
 * results() builds SearchFriendsActivity from that intent and waits for its rows. Facebook and
 * Twitter accounts come from JSON put in system properties, and the address book is the
 * AddressBook provider registered under the contacts authority. clearSettings() resets the
 * properties and the Facebook token after each test.
 */
package es.callarix.bikeandgo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.share.ShareUtils;
import es.callarix.bikeandgo.widgets.PullableListView;

public class SearchFriendsTest extends AppTest {

	/** The phone's address book: emails of contacts. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Emails the provider returns, one row each. A test assigns it before registering the
		 * provider; being static, the assignment outlives that test.
		 */
		static String[] emails = {};
		public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, selection, arguments and order. Each row holds a single value, so the
		 * caller's projection must have exactly one column, otherwise MatrixCursor.addRow throws
		 * IllegalArgumentException. An empty emails array gives an empty cursor.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String e : emails)
				c.addRow(new Object[] { e });
			return c;
		}
		public String getType(Uri uri) { return null; }
		/**
		 * Writes are not supported here: inserts return null, and delete and update report zero
		 * rows.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void clearSettings() {
		// Runs after every test so that the accounts set through these properties, and any
		// Facebook token a login left behind, do not carry into the next test.
		System.clearProperty("bikeandgo.facebook");
		System.clearProperty("bikeandgo.twitter");
		AccessToken.setCurrentAccessToken(null);
	}

	/** Opens the search screen the find-friends screen started and waits for its results. */
	static ListView results(Intent started, int count) throws Exception {
		// Fails at once if the find screen started anything other than the search screen.
		assertEquals(SearchFriendsActivity.class.getName(), started.getComponent().getClassName());
		// The search screen is built from the very intent the find screen sent, so that intent's
		// extras decide what gets searched.
		SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class, started).setup().get();
		final ListView lv = ((PullableListView) search.findViewById(R.id.search_friends_listview)).getRefreshableView();
		// Counts only data rows: an adapter count of 3 with one header and one footer is 1 result.
		// It waits for an exact match, not for at least count rows.
		waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == count);
		return lv;
	}

	@Test
	public void addressBookFindsFriendsWhoseProfilesOpen() throws Exception {
		BGUser found = signUpAndLogIn(uniqueName("contacto"));
		BGUser me = signUpAndLogIn(uniqueName("agenda"));
		// The searcher's own email and an unknown address are in the book too, yet one row is
		// expected, so neither of them may produce a result.
		AddressBook.emails = new String[] { found.getEmail(), "nadie@example.com", me.getEmail() };
		// Registers the provider under ContactsContract.AUTHORITY so that contact queries in the
		// app reach AddressBook.query.
		Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
		SettingsSearchActivity find = Robolectric.buildActivity(SettingsSearchActivity.class).setup().get();
		find.findViewById(R.id.settings_search_agenda).performClick();
		// Lets the click's queued work run so that the confirmation dialog exists before its
		// positive button is pressed.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search screen starts asynchronously; peeking waits for it without consuming it, and
		// the next line takes it.
		waitFor(() -> shadowOf(find).peekNextStartedActivity() != null);
		ListView lv = results(shadowOf(find).getNextStartedActivity(), 1);
		// A position equal to the header count is the first data row.
		lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
		// The profile start is recorded on the search activity, which is reached through the
		// list's context.
		Intent profile = shadowOf((Activity) lv.getContext()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(found.getId(), ((BGUser) profile.getSerializableExtra("param_user")).getId());
	}

	@Test
	public void facebookFriendsAfterTheFacebookLogin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DataModel dm = DataModel.get(app);
		signUpAndLogIn(uniqueName("fbuser"));
		String friendId = uniqueName("fb");
		// The first account, named Eva with id friendId, is logged in to Facebook through the data
		// model, so that friendId is linked to a user before anyone searches.
		System.setProperty("bikeandgo.facebook", "{\"token\":\"T" + friendId + "\",\"id\":\"" + friendId + "\",\"name\":\"Eva\"}");
		dm.Facebooklogin(app, "T" + friendId, 1, 28);
		// The searching account has a different id and lists only friendId as a friend, so exactly
		// one result, Eva, is expected.
		System.setProperty("bikeandgo.facebook", "{\"token\":\"T2\",\"id\":\"x" + friendId + "\",\"name\":\"Yo\",\"friends\":[\"" + friendId + "\"]}");
		SettingsSearchActivity find = Robolectric.buildActivity(SettingsSearchActivity.class).setup().get();
		find.findViewById(R.id.settings_search_facebook).performClick();
		// Tapping Facebook first starts a login screen for a result. Returning RESULT_OK to the
		// find screen, then running the main looper, makes it go on to the search.
		ShadowActivity.IntentForResult login = shadowOf(find).getNextStartedActivityForResult();
		shadowOf(find).receiveResult(login.intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		ListView lv = results(shadowOf(find).getNextStartedActivity(), 1);
		assertEquals("Eva", ((BGUser) lv.getItemAtPosition(lv.getHeaderViewsCount())).getNombre());
		// Renders the first data row through the adapter to check the text of its fecha_lugar
		// field.
		assertEquals("Madrid", ((TextView) lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.fecha_lugar)).getText().toString());
	}

	@Test
	public void twitterFriendsOnceTwitterIsAuthorized() throws Exception {
		DataModel dm = DataModel.get(RuntimeEnvironment.getApplication());
		BGUser tuitero = signUpAndLogIn(uniqueName("tuitero"));
		String twId = uniqueName("tw");
		// Links twId to the first user and saves it, so a Twitter friend list containing twId must
		// map back to this user.
		tuitero.setTwitter(twId);
		dm.updateUser(tuitero);
		signUpAndLogIn(uniqueName("seguidor"));
		System.setProperty("bikeandgo.twitter", "{\"token\":\"TW\",\"screen_name\":\"yo\",\"friends\":[\"" + twId + "\"]}");
		ActivityController<SettingsSearchActivity> screen = Robolectric.buildActivity(SettingsSearchActivity.class).setup();
		SettingsSearchActivity find = screen.get();
		// The first tap only authorizes Twitter. The test waits until ShareUtils reports
		// authorization, and only the second tap starts the search.
		find.findViewById(R.id.settings_search_twitter).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> ShareUtils.isTwitterAuthorized(find));
		find.findViewById(R.id.settings_search_twitter).performClick();
		waitFor(() -> shadowOf(find).peekNextStartedActivity() != null);
		ListView lv = results(shadowOf(find).getNextStartedActivity(), 1);
		assertEquals(tuitero.getId(), ((BGUser) lv.getItemAtPosition(lv.getHeaderViewsCount())).getId());

		// Turned after the search, the screen neither fails nor opens the search again.
		SettingsSearchActivity turned = screen.recreate().get();
		// Lets any work queued by the recreated screen run before checking that nothing new was
		// started.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(turned).getNextStartedActivity());
	}

	@Test
	public void aBlankSearchEndsItsRefresh() {
		SearchFriendsActivity search = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
		((TextView) search.findViewById(R.id.search_friends_text)).setText("  ");
		// Text made only of spaces counts as blank, and pressing search with it must leave the
		// list's refresh indicator off.
		search.findViewById(R.id.search_friends_button).performClick();
		assertFalse(((PullableListView) search.findViewById(R.id.search_friends_listview)).isRefreshing());
	}

}
