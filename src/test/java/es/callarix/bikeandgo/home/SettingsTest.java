/*
 * Checks the settings screen end to end: the stored choices for GPS precision, countdown, wheel
 * size and heart-rate sensor, the Facebook and Twitter links, and the logged-out layout. Screens
 * that settings start for a result are driven by answer(). answer() builds the started activity
 * from its intent, lets a lambda act on it, then passes its result code and intent back, so the
 * result handling in settings runs as on a device. The tests confirm what each screen saved by
 * reading the app's SharedPreferences files directly through prefs().
 */
package es.callarix.bikeandgo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

import es.callarix.bikeandgo.AppTest;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.utils.Utils;

/** The settings of a logged-in user, its sensors and social links; logged out. */
public class SettingsTest extends AppTest {

	/**
	 * Opens the named preferences file of the application in private mode, the same file the app
	 * itself reads and writes under that name.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Runs the screen the settings started for a result, lets the user act on it, hands its result back. */
	private static <T extends Activity> void answer(Activity settings, Class<T> screen, Consumer<T> user) {
		// Takes the oldest unconsumed for-result start, so calls to answer() must follow the order
		// in which settings started its screens.
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// The sub-screen receives the same intent that settings sent, extras included.
		T act = Robolectric.buildActivity(screen, started.intent).setup().get();
		user.accept(act);
		// Passes back whatever result the lambda left. If none was set, the shadow reports
		// RESULT_CANCELED and a null intent.
		shadowOf(settings).receiveResult(started.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
	}

	/**
	 * Consumes the next plain start and returns its class name; if nothing was started, this
	 * throws NullPointerException.
	 */
	private static String nextStarted(Activity act) {
		return shadowOf(act).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void gpsCountdownWheelAndLegalTextsAreStored() {
		signUpAndLogIn(uniqueName("ajustes"));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView gps = (TextView) settings.findViewById(R.id.settings_gps);
		// Medium precision is the default for a fresh user.
		assertEquals("Precisión GPS: media", gps.getText().toString());
		gps.performClick();
		// Choosing high in the GPS screen and returning updates the existing label without
		// rebuilding settings.
		answer(settings, SettingsGpsActivity.class, g -> g.findViewById(R.id.settings_gps_high).performClick());
		assertEquals("Precisión GPS: alta", gps.getText().toString());
		// The GPS service now wants fixes within 50 m.
		assertTrue(Utils.calculateAccuracy(60f, settings) < 0);

		Spinner count = (Spinner) settings.findViewById(R.id.settings_count);
		// The countdown defaults to 10 s; item 2 corresponds to 15, which is written as
		// running_count in user_prefs.
		assertEquals("10 s", count.getSelectedItem().toString());
		count.setSelection(2);
		// Spinner selection callbacks are posted, so the looper must run before the preference is
		// read.
		ShadowLooper.idleMainLooper();
		assertEquals(15, prefs("user_prefs").getInt("running_count", 10));

		// Wheel size shows only with a speed sensor.
		prefs("MisPreferencias").edit().putString("bluetooth_speed", "00:11:22:33:44:66").commit();
		// A fresh screen is built so that it starts with the speed-sensor address already stored;
		// the earlier instance was created without it.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView wheel = (TextView) settings.findViewById(R.id.wheel_size);
		assertTrue(wheel.isShown());
		wheel.performClick();
		answer(settings, WheelSizeSelectorActivity.class, w -> {
			((NumberPicker) w.findViewById(R.id.numWheelSize)).setValue(2100);
			w.findViewById(R.id.btnAceptar).performClick();
		});
		// Accepting stores the picker value as the string "2100", and the label shows it in
		// millimetres.
		assertEquals("2100", prefs("MisPreferencias").getString("wheel_size", null));
		assertEquals("Tamaño de la rueda: 2100 mm", wheel.getText().toString());

		// settings_pp opens TermsActivity.
		settings.findViewById(R.id.settings_pp).performClick();
		assertEquals(TermsActivity.class.getName(), nextStarted(settings));
	}

	@Test
	public void aScanFindsTheHeartRateSensorToChoose() {
		signUpAndLogIn(uniqueName("pulso"));
		Context app = RuntimeEnvironment.getApplication();
		// Declares BLE support so that settings take the sensor path; the adapter starts disabled,
		// which triggers the enable request below.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckedTextView heart = (CheckedTextView) settings.findViewById(R.id.settings_heartrate);
		heart.performClick();
		// Bluetooth is off: the user turns it on, then chooses the sensor.
		ShadowActivity.IntentForResult enable = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// Bluetooth is enabled before the result arrives, so settings find it on when they go on
		// to the device list.
		shadowOf(adapter).setEnabled(true);
		shadowOf(settings).receiveResult(enable.intent, Activity.RESULT_OK, null);
		answer(settings, BluetoothDeviceSelectionActivity.class, b -> {
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
			shadowOf(device).setName("Pulsometro H7");
			// Feeds one scan hit to the callback the selection screen registered.
			// getSingleLeScanCallback requires exactly one registered callback.
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
			ListView list = (ListView) b.findViewById(R.id.lstBluetoothDevices);
			assertEquals("Pulsometro H7", list.getAdapter().getItem(0));
			// Choosing row 0 returns that device's address, which settings store as
			// bluetooth_heartrate before marking the entry checked.
			list.performItemClick(null, 0, 0);
		});
		assertEquals("00:11:22:33:44:55", prefs("MisPreferencias").getString("bluetooth_heartrate", null));
		assertTrue(heart.isChecked());

		// A second touch forgets the sensor.
		heart.performClick();
		assertFalse(heart.isChecked());
		assertFalse(prefs("MisPreferencias").contains("bluetooth_heartrate"));
	}

	@Test
	public void facebookAndTwitterConnectThroughTheirServices() throws InterruptedException {
		signUpAndLogIn(uniqueName("social"));
		// Both accounts report empty friend lists, because only the stored token and the checked
		// state matter here.
		System.setProperty("bikeandgo.facebook", "{\"token\":\"FB9\",\"id\":\"9\",\"name\":\"Ana\",\"email\":\"ana9@example.com\",\"friends\":[]}");
		System.setProperty("bikeandgo.twitter", "{\"token\":\"TW9\",\"screen_name\":\"ana\",\"friends\":[]}");
		// The properties are cleared in finally because this class has no @After for them.
		try {
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			CheckedTextView fb = (CheckedTextView) settings.findViewById(R.id.settings_connect_facebook);
			fb.performClick();
			ShadowActivity.IntentForResult login = shadowOf(settings).getNextStartedActivityForResult();
			// Returning RESULT_OK from the login screen, then running the looper, makes settings
			// store the token FB9 as facebook.
			shadowOf(settings).receiveResult(login.intent, Activity.RESULT_OK, null);
			ShadowLooper.idleMainLooper();
			assertTrue(fb.isChecked());
			assertEquals("FB9", prefs("MisPreferencias").getString("facebook", null));

			CheckedTextView tw = (CheckedTextView) settings.findViewById(R.id.settings_connect_twitter);
			tw.performClick();
			// Twitter connects in the background. The loop polls up to 100 times at 50 ms, about 5
			// s in all, and runs the main looper each round so posted results land, stopping once
			// the twitter preference appears.
			for (int i = 0; i < 100 && prefs("MisPreferencias").getString("twitter", null) == null; i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(tw.isChecked());
			// Tapping a connected Twitter entry disconnects it and removes the preference.
			tw.performClick();
			assertFalse(prefs("MisPreferencias").contains("twitter"));
		} finally {
			System.clearProperty("bikeandgo.facebook");
			System.clearProperty("bikeandgo.twitter");
		}
	}

	@Test
	public void loggedOutSeesOnlyLogInAndTheLegalTexts() {
		// Nobody logs in in this test, so the screen shows the logged-out layout, which has no GPS
		// entry.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(settings.findViewById(R.id.settings_gps) == null);
		settings.findViewById(R.id.settings_tos).performClick();
		assertEquals(TermsActivity.class.getName(), nextStarted(settings));
		settings.findViewById(R.id.settings_acess).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(settings));
		// Going to the login screen also finishes settings.
		assertTrue(settings.isFinishing());
	}
}
