/*
 * Checks the emergency screen both when it is opened from a running ride and when it is opened
 * directly. A rider is first registered with a country and logged in, and the tests expect the
 * call number and the European notice to follow that country. The ride test checks that SOS pauses
 * the clock, feeds sensor readings to the compass, reads the torch's camera by reflection and
 * checks the dial intent. It then returns a cancelled result so the ride resumes.
 */
package es.callarix.bikeandgo.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import es.callarix.bikeandgo.go.GoTest;
import es.callarix.bikeandgo.go.RunningActivity;
import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.DataModel;

/** SOS during a ride, and the emergency screen's compass, torch and call. */
public class EmergencyTest extends GoTest {

	private Fragment shown(EmergencyActivity activity) {
		// Idles the looper so fragment swaps made by buttons and back presses have committed
		// before the container is read.
		ShadowLooper.idleMainLooper();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static SensorEvent event(Sensor sensor, float... values) {
		return SensorEventBuilder.newBuilder(sensor, values).build();
	}

	/** Registers with a country, as the register screen always does, and logs in. */
	private static void logInFrom(int country) {
		// The user is saved through the data model's update call and then logged in with the same
		// name and the shared test password. The unique name keeps repeated runs from clashing.
		Context app = RuntimeEnvironment.getApplication();
		String name = uniqueName("sos");
		BGUser user = new BGUser();
		user.setUsername(name);
		user.setEmail(name + "@example.com");
		user.setPassword(PASSWORD);
		user.setPassword_confirmation(PASSWORD);
		user.setPaisId(Integer.valueOf(country));
		DataModel.get(app).updateUser(user);
		DataModel.get(app).login(app, name, PASSWORD);
	}

	@Test
	public void sosPausesTheRideForTheCompassTorchAndCall() {
		logInFrom(0);
		RunningActivity ride = Robolectric.buildActivity(RunningActivity.class).setup().get();
		fix(40.4168, -3.7038, 650);
		ride.findViewById(R.id.route_layout_button_start).performClick();
		ride(3);
		ride.findViewById(R.id.route_layout_button_sos).performClick();
		ShadowActivity.IntentForResult sos = shadowOf(ride).getNextStartedActivityForResult();
		// SOS must pause the ride: the clock text read now must be unchanged after five more
		// seconds.
		String clock = text(ride, R.id.tiempo);
		seconds(5);
		assertEquals(clock, text(ride, R.id.tiempo));

		// The sensors and camera features are registered before the emergency activity is built,
		// so the compass and light pages find them when they start.
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(accel);
		shadowOf(sm).addSensor(magnetic);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

		// The emergency activity is built from the exact intent the ride started, as Android would
		// deliver it.
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class, sos.intent).setup().get();
		assertTrue(shown(activity) instanceof EmergencyFragment);
		// With country id 0 the European notice is shown. The second test expects it to be gone
		// for id 61.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewUnionEuropea).getVisibility());

		// Compass: flat phone facing north, then facing east, turns the arrow a quarter.
		activity.findViewById(R.id.emergency_compass_button).performClick();
		Fragment compass = shown(activity);
		assertTrue(compass instanceof CompassFragment);
		// Gravity along z alone means the phone lies flat, face up. The first magnetic reading has
		// its horizontal part along the device's y axis and the second along its negative x axis,
		// a quarter turn apart. The arrow must follow within one degree.
		shadowOf(sm).sendSensorEventToListeners(event(accel, 0, 0, 9.8f));
		shadowOf(sm).sendSensorEventToListeners(event(magnetic, 0, 30, -40));
		View arrow = activity.findViewById(R.id.compass_arrow);
		assertEquals(0f, arrow.getRotation(), 1f);
		shadowOf(sm).sendSensorEventToListeners(event(magnetic, -30, 0, -40));
		assertEquals(-90f, arrow.getRotation(), 1f);
		// Reporting the magnetic sensor as unreliable must bring up the recalibration dialog,
		// which is found by its fragment tag once the looper has run.
		for (SensorEventListener l : shadowOf(sm).getListeners())
			l.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_UNRELIABLE);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("recalibrate") instanceof RecalibrateCompassDialogFragment);

		// Back returns to the emergency menu; the light page turns the torch on, leaving it off.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(activity) instanceof EmergencyFragment);
		// Leaving the compass must also unregister it as a sensor listener.
		assertFalse(shadowOf(sm).hasListener((SensorEventListener) compass));
		activity.findViewById(R.id.emergency_light_button).performClick();
		Fragment light = shown(activity);
		// The light page's camera is a private field, so it is read by reflection. After back, the
		// same object must have its flash off and be released.
		Camera camera = ReflectionHelpers.getField(light, "mCamera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown(activity);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());

		activity.findViewById(R.id.emergency_call_button).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call button must open the dialer with the number rather than place the call.
		assertEquals("tel:112", dial.getDataString());

		// Back on the ride, it goes on.
		shadowOf(ride).receiveResult(sos.intent, Activity.RESULT_CANCELED, null);
		// A cancelled result handed back to the ride resumes it, so two more fixes move the clock
		// again.
		ride(2);
		assertNotEquals(clock, text(ride, R.id.tiempo));
	}

	@Test
	public void usersInTheUnitedStatesCall911() {
		// With country id 61 the button text and the dialed number switch to 911, and the European
		// notice is gone.
		logInFrom(61);
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("Llamar al 911.", ((TextView) activity.findViewById(R.id.emergency_call_button)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.textViewUnionEuropea).getVisibility());
		activity.findViewById(R.id.emergency_call_button).performClick();
		assertEquals("tel:911", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
