/*
 * Drives the watch screen (MainActivity) and the phone's ride screen side by side. The first test
 * follows the watch from its waiting layout through the route, countdown and running layouts, and
 * checks that its count, pause, play and stop buttons act on the phone's ride. It also checks that
 * a settings toggle opened from the watch is stored. The second test reads the accessory peer
 * agent's received messages for a started route, then sends a pause action back through it and
 * checks that the ride clock stops. Each test begins with the data layer's listener list emptied.
 */
package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.wearable.Wearable;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import es.callarix.bikeandgo.BikeandgoSamsungService;
import es.callarix.bikeandgo.MainActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.SettingsActivity;

/** The watch screen mirrors the phone's ride and drives it. */
public class WatchTest extends GoTest {

	/** The data layer outlives a test: the rides that earlier tests left would answer the watch. */
	@Before
	public void noEarlierRides() {
		((List<?>) ReflectionHelpers.getField(Wearable.DataApi, "listeners")).clear();
	}

	/**
	 * True only when the view is VISIBLE, so INVISIBLE and GONE both count as not shown. A missing
	 * id throws instead of returning false.
	 */
	private static boolean shows(MainActivity watch, int layout) {
		return watch.findViewById(layout).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theWatchFollowsTheRideAndItsButtonsActOnIt() {
		// setup() runs the watch through create, start and resume before any ride exists. With no
		// ride yet it must show the waiting layout.
		MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
		seconds(1);
		assertTrue(shows(watch, R.id.lyWaiting));
		// The options button only records an intent. The test builds SettingsActivity from that
		// intent, because Robolectric does not start it by itself.
		watch.findViewById(R.id.btnOpciones).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(watch).getNextStartedActivity()).setup().get();
		((CheckBox) settings.findViewById(R.id.chkVibrateEveryKm)).performClick();
		// One click turns the setting off. The value is read with a default of true, so a missing
		// key would also fail the assertion.
		assertFalse(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("vibrate_every_km", true));

		// Once the phone's ride screen exists, the watch moves to the route layout. Its count
		// button stays disabled until a GPS fix arrives.
		RunningActivity ride = startRide(openGoTab());
		seconds(1);
		assertTrue(shows(watch, R.id.lyRoute));
		assertFalse(watch.findViewById(R.id.btnCount).isEnabled());
		assertEquals("Buscando señal GPS", text(watch, R.id.lblEstadoRuta));
		fix(40.4168, -3.7038, 650);
		assertTrue(watch.findViewById(R.id.btnCount).isEnabled());

		// Count down from the watch (3 s, the rider's setting), then ride.
		watch.findViewById(R.id.btnCount).performClick();
		seconds(0);
		assertTrue(shows(watch, R.id.lyCount));
		assertEquals("3", text(watch, R.id.txtCountDown));
		seconds(3);
		ride(3);
		assertTrue(shows(watch, R.id.lyRunning));
		// Exactly one layout is visible: the running one replaces the waiting, route and countdown
		// layouts rather than stacking on them.
		assertFalse(shows(watch, R.id.lyWaiting) || shows(watch, R.id.lyRoute) || shows(watch, R.id.lyCount));
		// The ride sends its time from a thread of its own, which may post it after the last tick.
		waitFor(() -> text(watch, R.id.txtTimer).equals(text(ride, R.id.tiempo)));
		// Speed is compared as shown text, so the watch must format it exactly as the phone does.
		assertEquals(text(ride, R.id.route_layout_text_speed), text(watch, R.id.txtSpeed));

		// The clock is read only after the pause has been handled. It must then stay the same over
		// the next three seconds.
		watch.findViewById(R.id.btnPause).performClick();
		seconds(0);
		String clock = text(ride, R.id.tiempo);
		seconds(3);
		assertEquals(clock, text(ride, R.id.tiempo));
		assertEquals(View.VISIBLE, watch.findViewById(R.id.btnPlay).getVisibility());
		// Play resumes the same ride. After two more ride steps the phone's clock must differ from
		// the value frozen at the pause.
		watch.findViewById(R.id.btnPlay).performClick();
		seconds(0);
		ride(2);
		assertNotEquals(clock, text(ride, R.id.tiempo));

		// Stop first asks for confirmation on the watch. Only the confirm button ends the ride,
		// after which the phone opens FinishRouteActivity for a result.
		watch.findViewById(R.id.btnStop).performClick();
		seconds(0);
		assertTrue(shows(watch, R.id.lyConfirmarFinalizar));
		watch.findViewById(R.id.btnConfirmarSalir).performClick();
		seconds(0);
		assertEquals(FinishRouteActivity.class.getName(),
				shadowOf(ride).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aSamsungWatchGetsTheRideAndItsPauseActsOnIt() throws Exception {
		// The service is only created, not started. The finally block destroys it so it does not
		// outlive this test even when an assertion fails.
		ServiceController<BikeandgoSamsungService> samsung = Robolectric.buildService(BikeandgoSamsungService.class).create();
		try {
			RunningActivity ride = startRide(openGoTab());
			fix(40.4168, -3.7038, 650);
			// Here the ride starts from the phone's own start button, not from the watch.
			ride.findViewById(R.id.route_layout_button_start).performClick();
			ride(2);
			boolean started = false;
			// Each received message is parsed as UTF-8 JSON with a path and an object. optString
			// gives an empty string when there is no status, so other messages don't throw. The
			// ride counts as announced if any /route message has the status started, whatever its
			// position.
			for (byte[] message : SAPeerAgent.getWatch().getReceived()) {
				JSONObject json = new JSONObject(new String(message, "UTF-8"));
				started |= json.getString("path").equals("/route") && json.getJSONObject("object").optString("status").equals("started");
			}
			assertTrue(started);

			// The watch side answers on the service's channel, using the same path and object
			// shape, with a pause action under /route_actions.
			SAPeerAgent.getWatch().send(BikeandgoSamsungService.CHANNEL_ID,
					"{\"path\":\"/route_actions\",\"object\":{\"action\":\"pause\"}}".getBytes("UTF-8"));
			seconds(0);
			String clock = text(ride, R.id.tiempo);
			seconds(3);
			assertEquals(clock, text(ride, R.id.tiempo));
		} finally {
			samsung.destroy();
		}
	}
}
