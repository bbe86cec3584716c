/*
 * Drives a ride with a heart-rate sensor and a cadence sensor chosen in preferences. The ride
 * opens SynchronizeBluetoothActivity, whose scan `connect` answers for each sensor with a
 * discoverable measurement characteristic. Once both connect, the sync screen finishes with
 * RESULT_OK, and the test passes that result back to the ride by hand. `notify` then pushes raw
 * measurements through each device's GATT callback, and the ride screen's text views are checked.
 * `connect` must run while the sync screen's scan is active, and `notify` only after `connect` for
 * the same address.
 */
package es.callarix.bikeandgo.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.Constants;

/** With sensors chosen, the ride connects them and shows their readings. */
public class SensorsRideTest extends GoTest {

	/**
	 * The preferences name these addresses as the chosen sensors, and the scan reports devices
	 * with them.
	 */
	private static final String HEART = "00:11:22:33:44:55";
	private static final String CADENCE = "00:11:22:33:44:66";

	/** A sensor the scan finds, which connects and offers its measurement for notification. */
	private static BluetoothGattCharacteristic connect(BluetoothAdapter adapter, String address, UUID service, UUID measurement) throws Exception {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Takes the first registered LE scan callback, so a scan must already be running; with
		// none, next() throws.
		shadowOf(adapter).getLeScanCallbacks().iterator().next().onLeScan(device, -60, new byte[0]);
		// The app opening a GATT to the device shows it accepted this scan result, and that GATT
		// is the one used below.
		waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(measurement,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The client characteristic configuration descriptor is what lets the app turn on
		// notifications for this characteristic.
		characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SynchronizeBluetoothActivity.CLIENT_CHARACTERISTIC_CONFIG), 0));
		gattService.addCharacteristic(characteristic);
		// The service is added before the connection is reported, so it is already there whenever
		// the app discovers services.
		shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(gattService);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		return characteristic;
	}

	/** The sensor notifies a new measurement. */
	private static void notify(BluetoothAdapter adapter, String address, BluetoothGattCharacteristic measurement, int... bytes) {
		// Bytes are given as ints so values above 127 can be written; the cast keeps the low eight
		// bits.
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			value[i] = (byte) bytes[i];
		measurement.setValue(value);
		// Index 0 is the single GATT that connect waited for on this device.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
		// Calls the app's callback directly, as a real notification would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
	}

	@Test
	public void theRideConnectsTheChosenSensorsAndShowsTheirReadings() throws Exception {
		// commit() writes synchronously, so the ride started below already reads both chosen
		// addresses.
		app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
				.putString("bluetooth_heartrate", HEART).putString("bluetooth_cadence", CADENCE).commit();
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// With the adapter enabled, the ride can go on to synchronising the sensors.
		shadowOf(adapter).setEnabled(true);
		RunningActivity ride = startRide(openGoTab());
		// The ride's first screen started for a result is the sync screen.
		ShadowActivity.IntentForResult started = shadowOf(ride).getNextStartedActivityForResult();
		assertEquals(SynchronizeBluetoothActivity.class.getName(), started.intent.getComponent().getClassName());
		SynchronizeBluetoothActivity sync = Robolectric.buildActivity(SynchronizeBluetoothActivity.class, started.intent).setup().get();

		BluetoothGattCharacteristic heart = connect(adapter, HEART, Constants.UUID_HEART_RATE_SERVICE, Constants.UUID_HEART_RATE_MEASUREMENT);
		BluetoothGattCharacteristic cadence = connect(adapter, CADENCE, Constants.UUID_CADENCE_SPEED_SERVICE, Constants.UUID_CADENCE_SPEED_MEASUREMENT);
		// Lets both connections settle, after which the sync screen is finishing with RESULT_OK.
		seconds(1);
		assertTrue(sync.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
		shadowOf(ride).receiveResult(started.intent, Activity.RESULT_OK, null);

		// The ride shows this reading as 72.
		notify(adapter, HEART, heart, 0x00, 72);
		// Crank revolutions 10 then 13, two seconds (2048/1024 s) apart: 90 per minute.
		notify(adapter, CADENCE, cadence, 0x02, 10, 0, 0x00, 0x04);
		notify(adapter, CADENCE, cadence, 0x02, 13, 0, 0x00, 0x0C);
		// Gives the ride time to show the notified readings.
		seconds(1);
		assertEquals("72", text(ride, R.id.textViewCorazon));
		assertEquals("90", text(ride, R.id.textViewCadencia));
	}
}
