/*
 * Checks the upload path from ShareRouteActivity into UploadPool, and back into the go tab's list.
 * `share` sets a recorded route as current and opens its share screen. `newRide` gets a ride
 * intent whose OK result is later handed back to the go tab so it refreshes. The server is set up
 * with Line variants that hold or drop requests, to see progress, errors and retries. `jobRow`,
 * `rows` and `routesNamed` read the tab's visible rows and the rider's routes on the server.
 * Account properties set by a test are cleared after each one.
 */
package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.RouteSingleton;
import es.callarix.bikeandgo.model.BGHito;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGRouteActivity;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.routes.FacebookCompartir;
import es.callarix.bikeandgo.utils.UploadPool;
import es.callarix.bikeandgo.utils.UploadRouteJob;
import standin.twitter.Twitter;

/** Saving a ride uploads it, shares it, and a failed upload is retried. */
public class UploadTest extends GoTest {

	/**
	 * Logs Facebook out and clears both account properties, so no later test starts with an
	 * account.
	 */
	@After
	public void noAccounts() {
		LoginManager.getInstance().logOut();
		System.clearProperty(LoginManager.SETTING);
		System.clearProperty(Twitter.SETTING);
	}

	/**
	 * Each call replaces the current route with a new recording before the screen is built.
	 */
	private ShareRouteActivity share(String name) throws Exception {
		RouteSingleton.getInstance().setCurrentRoute(recordedRoute(name));
		Intent i = new Intent(app, ShareRouteActivity.class).putExtra("ruta_tipo", "new")
				.putExtra("actividad", new BGRouteActivity());
		return Robolectric.buildActivity(ShareRouteActivity.class, i).setup().get();
	}

	/** The ride screen's intent from the go tab's "new route"; the ride itself is RideTest's. */
	private static Intent newRide(FragmentActivity goTab) {
		// The ride itself is never run; only its intent is kept, to answer the go tab with
		// RESULT_OK later.
		goTab.findViewById(R.id.go_layout_header_button_start_ubication).performClick();
		return shadowOf(goTab).getNextStartedActivityForResult().intent;
	}

	/** The go tab's row for an upload job. */
	private static GoRouteView jobRow(FragmentActivity goTab) {
		// Only laid-out children are checked; returns the first row holding a job, or null.
		ListView list = list(goTab);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof GoRouteView && ((GoRouteView) list.getChildAt(i)).getJob() != null)
				return (GoRouteView) list.getChildAt(i);
		return null;
	}

	private List<BGRoute> routesNamed(String name) {
		// Matches names exactly; uniqueName keeps other tests' routes out.
		List<BGRoute> named = new ArrayList<BGRoute>();
		for (BGRoute r : DataModel.get(app).getRoutes(rider.getId()).getResponseData())
			if (name.equals(r.getNombre()))
				named.add(r);
		return named;
	}

	@Test
	public void savingUploadsTheRideWithItsMilestoneAndSharesIt() throws Exception {
		// These properties give a logged-in Facebook and Twitter account for the share boxes.
		System.setProperty(LoginManager.SETTING, "{\"token\":\"FB7\",\"id\":\"7001\",\"name\":\"Ana\"}");
		System.setProperty(Twitter.SETTING, "{\"token\":\"TW7\",\"screen_name\":\"ana_rides\"}");
		app.getSharedPreferences("MisPreferencias", Activity.MODE_PRIVATE).edit().putString("twitter", "TW7").commit();
		String name = uniqueName("Vuelta ");
		FragmentActivity goTab = openGoTab();
		Intent ride = newRide(goTab);
		ShareRouteActivity share = share(name);
		ShadowActivity screen = shadowOf(share);
		share.findViewById(R.id.check_twitter).performClick();
		share.findViewById(R.id.check_facebook).performClick();
		// Checking Facebook starts a screen for a result; answering OK leaves the box checked.
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(((CheckBox) share.findViewById(R.id.check_facebook)).isChecked());

		// Requests wait on the held line until open is counted down, and answers wait until
		// answering is.
		Line slow = Line.held();
		server(slow);
		share.findViewById(R.id.boton_guardar).performClick();
		// Saving with Facebook checked first opens the comment screen, whose result is then passed
		// back by hand.
		Intent comment = screen.getNextStartedActivityForResult().intent;
		FacebookCompartir facebook = Robolectric.buildActivity(FacebookCompartir.class, comment).setup().get();
		((EditText) facebook.findViewById(R.id.txtComentarioFacebook)).setText("¡Qué vuelta!");
		facebook.findViewById(R.id.boton_publicar).performClick();
		screen.receiveResult(comment, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
		assertEquals(Activity.RESULT_OK, screen.getResultCode());

		// The ride's OK result makes the go tab reload and show the pending upload job.
		shadowOf(goTab).receiveResult(ride, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		GoRouteView row = jobRow(goTab);
		assertEquals(name, text(goTab, R.id.go_layout_routelist_route_text_title));
		// The GPX goes and its answer waits: the row shows the GPX's share, 629 of 1280 bytes.
		slow.open.countDown();
		waitFor(() -> text(goTab, R.id.go_layout_routelist_route_info_text).endsWith("%)"));
		// 629 × 100 / 1280 is about 49.1, shown as 49.
		assertEquals("Subiendo ruta (49%)", text(goTab, R.id.go_layout_routelist_route_info_text));
		slow.answering.countDown();
		UploadPool pool = UploadPool.get(app);
		waitFor(() -> pool.getRunningJobs().isEmpty());
		// Once the pool is empty the row's job is OK and its progress bar is gone.
		assertEquals(UploadPool.Job.Status.OK, row.getJob().getStatus());
		assertEquals(View.GONE, row.findViewById(R.id.go_layout_routelist_route_progressbar).getVisibility());

		List<BGRoute> uploaded = routesNamed(name);
		assertEquals(1, uploaded.size());
		assertNotNull(uploaded.get(0).getGpx().getUrl());
		BGHito[] milestones = DataModel.get(app).getHitos(uploaded.get(0).getId());
		assertEquals("Fuente", milestones[0].getTitulo());
		assertNotNull(milestones[0].getImagen().getUrl());
		BGRouteActivity[] rides = DataModel.get(app).getActividades(rider.getId(), new ListingParams());
		assertEquals(1, rides.length);
		assertEquals(uploaded.get(0).getId(), rides[0].getRuta_id());
		// Each tweet is recorded with the account's screen name in front.
		assertTrue(Twitter.getStatuses().contains("ana_rides: " + uploaded.get(0).getTw_text()));
		assertEquals("¡Qué vuelta!", GraphRequest.getPublished().get(GraphRequest.getPublished().size() - 1).getString("message"));

		// After a refresh the finished job no longer has a row, and the route shows as a ride
		// under its name.
		pull(goTab, true);
		waitFor(() -> jobRow(goTab) == null && text(goTab, R.id.go_layout_routelist_route_text_title).equals(name));
	}

	@Test
	public void aFailedUploadShowsAndItsRetryUploadsOnlyWhatIsMissing() throws Exception {
		String name = uniqueName("Vuelta ");
		FragmentActivity goTab = openGoTab();
		Intent ride = newRide(goTab);
		ShareRouteActivity share = share(name);
		// One exchange gets through before the server fails: the route exists afterwards, but the
		// job ends in error.
		server(Line.downAfter(1));
		share.findViewById(R.id.boton_guardar).performClick();
		UploadPool pool = UploadPool.get(app);
		waitFor(() -> !pool.getErrorJobs().isEmpty());
		shadowOf(goTab).receiveResult(ride, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Brings the server back before counting, so the retry below can succeed.
		assertEquals(1, routesWhenUp(name));

		GoRouteView row = jobRow(goTab);
		assertEquals(app.getString(R.string.text_uploading_error), text(goTab, R.id.go_layout_routelist_route_info_text));
		View retry = row.findViewById(R.id.go_layout_routelist_route_uploadcancel_icon);
		assertEquals(View.VISIBLE, retry.getVisibility());
		retry.performClick();
		waitFor(() -> pool.getRunningJobs().isEmpty() && pool.getErrorJobs().isEmpty());

		List<BGRoute> uploaded = routesNamed(name);
		// Exactly one route, milestone and ride after the retry means nothing already uploaded was
		// sent again.
		assertEquals(1, uploaded.size());
		assertEquals(1, DataModel.get(app).getHitos(uploaded.get(0).getId()).length);
		assertEquals(1, DataModel.get(app).getActividades(rider.getId(), new ListingParams()).length);
	}

	@Test
	public void theUploadedTrackIsTimedInUtc() throws Exception {
		// A zone away from UTC would make local times differ from UTC ones; the finally block
		// restores the default for other tests.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		try {
			DataModel model = DataModel.get(app);
			BGRoute route = recordedRoute(uniqueName("Hora "));
			// backgroundOperation runs the upload on this thread, so the route is on the server
			// when it returns.
			new UploadRouteJob(app, model, new RouteFile(route, new BGRouteActivity())).backgroundOperation();
			URL gpx = new URL(model.getServerFileUrl(model.getRoute(route.getId()).getGpx().getUrl()));
			// Instant prints UTC with a Z; dividing by 1000 drops milliseconds, matching
			// whole-second GPX times.
			String first = "<time>" + Instant.ofEpochSecond(route.getGpx().getFirstLocation().getTime() / 1000) + "</time>";
			try (InputStream in = gpx.openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(first));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The titles of the go tab's rows for upload jobs (jobs true) or for rides, top down. */
	private static List<String> rows(FragmentActivity goTab, boolean jobs) {
		// A row is taken when having a job equals jobs, so each row goes to exactly one of the two
		// lists.
		List<String> names = new ArrayList<String>();
		ListView list = list(goTab);
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof GoRouteView && (((GoRouteView) list.getChildAt(i)).getJob() != null) == jobs)
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.go_layout_routelist_route_text_title)).getText().toString());
		return names;
	}

	@Test
	public void eachJobRowShowsItsOwnJob() throws Exception {
		String first = uniqueName("Ida "), second = uniqueName("Vuelta ");
		FragmentActivity goTab = openGoTab();
		Intent ride = newRide(goTab);
		ShareRouteActivity[] shares = { share(first), share(second) };
		// Every upload fails at once; waiting for each error in turn keeps the first save ahead of
		// the second.
		server(Line.downAfter(0));
		UploadPool pool = UploadPool.get(app);
		for (int i = 0; i < shares.length; i++) {
			shares[i].findViewById(R.id.boton_guardar).performClick();
			int failed = i + 1;
			waitFor(() -> pool.getErrorJobs().size() == failed);
		}
		// The server is back before the go tab refreshes and retries.
		serverUp();
		shadowOf(goTab).receiveResult(ride, Activity.RESULT_OK, null);
		waitFor(() -> rows(goTab, true).size() == 2);
		assertEquals(Arrays.asList(first, second), rows(goTab, true));

		// The first job row is the first save's; retrying it succeeds and leaves only the second
		// save failed.
		jobRow(goTab).findViewById(R.id.go_layout_routelist_route_uploadcancel_icon).performClick();
		waitFor(() -> pool.getRunningJobs().isEmpty() && pool.getErrorJobs().size() == 1);
		// A route job whose file has no route yet waits before the failed one: it has no row.
		pool.getQueue().add(new UploadRouteJob(app, DataModel.get(app), new RouteFile(null, new BGRouteActivity())));
		pull(goTab, true);
		// The first save now appears as a ride, and only the second keeps a job row.
		waitFor(() -> rows(goTab, false).contains(first));
		assertEquals(Arrays.asList(second), rows(goTab, true));
	}

	/**
	 * Turns the server back on before counting the rider's routes with this name.
	 */
	private int routesWhenUp(String name) {
		serverUp();
		return routesNamed(name).size();
	}
}
