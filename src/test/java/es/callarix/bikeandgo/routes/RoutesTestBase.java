/*
 * Shared helpers for the route tests. logIn registers a fresh user through DataModel and logs that
 * user in. upload writes a four-point GPX file and sends a route through the same upload job the
 * app uses. list, names and press open, read and touch the routes list. The values upload sets
 * (3300 m, 3725 s, country 1, province 28, elevations from 100 to 250 m) are the numbers the tests
 * then check on screen. names polls until the pullable list stops refreshing, so tests call it
 * both to read rows and to wait for a load.
 */
package es.callarix.bikeandgo.routes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGRoute;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;
import es.callarix.bikeandgo.model.RouteFile;
import es.callarix.bikeandgo.utils.UploadRouteJob;
import es.callarix.bikeandgo.widgets.PullableListView;

/** Routes uploaded by the logged-in user through the app's own upload call, and waiting for the app. */
public abstract class RoutesTestBase extends AppTest {

	protected static DataModel model() {
		// Every helper reaches the data model through this call, with the test application.
		return DataModel.get(RuntimeEnvironment.getApplication());
	}

	/** Registers and logs in a user of Spain (country 1) through the app's DataModel. */
	protected static BGUser logIn(String username) {
		Context app = RuntimeEnvironment.getApplication();
		BGUser user = new BGUser();
		user.setUsername(username);
		user.setEmail(username + "@example.com");
		user.setPassword(PASSWORD);
		user.setPassword_confirmation(PASSWORD);
		user.setPaisId(1);
		// updateUser with the new user registers it, and login then makes it the model's current
		// user, which is returned.
		model().updateUser(user);
		model().login(app, username, PASSWORD);
		return model().getCurrentUser();
	}

	/**
	 * A route of Spain whose GPX track climbs 150 m over four points going north from lat, lon, a
	 * minute apart from 10:00 UTC on 1 May 2024.
	 */
	protected static BGRoute upload(String name, double lat, double lon) throws IOException {
		// Points are 60 s apart.
		return upload(name, lat, lon, 60);
	}

	/** The same, its points timed that many seconds apart. */
	protected static BGRoute upload(String name, double lat, double lon, int seconds) throws IOException {
		File gpx = File.createTempFile("track", ".gpx");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\"><trk><name>" + name + "</name><trkseg>");
		for (int i = 0; i < 4; i++) {
			// Point i is at lat + 0.01i with elevation 100 + 50i, giving 100, 150, 200 and 250 m:
			// a 150 m climb to a 250 m top. Locale.US keeps the decimal separator a dot in the
			// GPX. Times step by the given seconds from a fixed epoch second.
			xml.append(String.format(Locale.US, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%d</ele><time>%s</time></trkpt>", lat + i * 0.01, lon, 100 + 50 * i,
					Instant.ofEpochSecond(1714557600L + i * seconds)));
		}
		// try-with-resources closes the file before the upload job reads it.
		try (FileWriter out = new FileWriter(gpx)) {
			out.write(xml.append("</trkseg></trk></gpx>").toString());
		}
		BGRoute route = new BGRoute();
		route.setNombre(name);
		route.setDescripcion("Por el río " + name);
		route.setDistancia(3300d);
		// 3725 s is 1 h 2 m 5 s on the data page.
		route.setTiempo_estimado(3725L);
		route.setTipobici_id(2);
		route.setDificultad_tecnica_id(3);
		route.setDificultad_fisica_id(2);
		route.setPais_inicio_id(1);
		route.setProvincia_inicio_id(28);
		route.setLat((float) lat);
		route.setLong((float) lon);
		// The GPX is uploaded from its temp file path.
		route.getGpx().setTempFilePath(gpx.getPath());
		Context app = RuntimeEnvironment.getApplication();
		// Returns the route from the upload's response.
		return model().uploadRoute(new UploadRouteJob(app, model(), new RouteFile(route, null))).getResponseData();
	}

	protected static RoutesListActivity list(Bundle extras) {
		// The extras, such as the filter and the user, are copied into the intent that launches
		// the list.
		return Robolectric.buildActivity(RoutesListActivity.class, new Intent().putExtras(extras)).setup().get();
	}

	protected static PullableListView pullable(RoutesListActivity act) {
		return (PullableListView) act.findViewById(R.id.routes_list_listview);
	}

	protected static RoutesListFragment fragment(RoutesListActivity act) {
		// The list lives in a fragment inside fragment_container.
		return (RoutesListFragment) act.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Waits for the list to settle and gives its rows' route names. */
	protected static String[] names(RoutesListActivity act) {
		// Polls until the list is not refreshing, so rows read after a search or a pull come from
		// the finished load.
		waitFor(() -> !pullable(act).isRefreshing());
		RoutesListFragment f = fragment(act);
		String[] names = new String[f.mAdapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = f.mAdapter.getItem(i).getNombre();
		return names;
	}

	/** Touches the row of the named route for holdMs: a tap, or a long press. */
	protected static void press(RoutesListActivity act, long holdMs, String name) {
		ListView rows = pullable(act).getRefreshableView();
		// Only rows currently laid out as children are searched, so the route must be on screen.
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			TextView title = (TextView) row.findViewById(R.id.go_layout_routelist_route_text_title);
			if (title != null && title.getText().toString().equals(name)) {
				long t = SystemClock.uptimeMillis();
				float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
				rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				// Advancing the looper by holdMs between down and up decides between a tap and a
				// long press: these tests use 0 for a tap and 1000 for a long press.
				ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
				rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				// Lets the click or long-press handlers, and any dialog they open, run before
				// returning.
				ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
				return;
			}
		}
		// Fails the test when no visible row has that title.
		throw new AssertionError(name + " not shown");
	}
}
