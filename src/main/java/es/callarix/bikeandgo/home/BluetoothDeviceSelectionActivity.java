/*
 * Lists nearby Bluetooth Low Energy devices that advertise one service. When the user taps one, it
 * stores that device's hardware address in private preferences and finishes with RESULT_OK. The
 * static modifyingService, set before the screen opens, picks both the service UUID used as the
 * scan filter and the preference key that receives the address. Scan callbacks append each result
 * to two parallel lists on the UI thread, and the position of a tap indexes back into the device
 * list.
 */
package es.callarix.bikeandgo.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.Constants;

import java.util.ArrayList;
import java.util.UUID;

public class BluetoothDeviceSelectionActivity extends Activity {

	protected ListView lstBluetoothDevices;
	protected ArrayAdapter<String> mAdapter;
	protected BluetoothAdapter mBluetoothAdapter;
	protected BluetoothAdapter.LeScanCallback mLeScanCallback;
	/**
	 * deviceNames feeds the adapter and devices holds the matching scan results; both are cleared
	 * together and appended together, so index i in one matches index i in the other.
	 */
	protected ArrayList<String> deviceNames = new ArrayList<String>();
	protected ArrayList<BluetoothDeviceList> devices = new ArrayList<BluetoothDeviceList>();
	/**
	 * Guards against starting a second scan: onCreate and the onResume that follows both call
	 * scanDevices, and only the first one starts it.
	 */
	private boolean mScanning = false;
	
	public static String modifyingService;
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_selection_activity);
		lstBluetoothDevices = (ListView)findViewById(R.id.lstBluetoothDevices);
		deviceNames = new ArrayList<String>();
		devices = new ArrayList<BluetoothDeviceList>();
		mAdapter = new CustomList(this, deviceNames);
        lstBluetoothDevices.setAdapter(mAdapter);
		
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
		    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				final BluetoothDeviceList detectedDevice = new BluetoothDeviceList();
				detectedDevice.setDevice(device);
				detectedDevice.setRssi(rssi);
				detectedDevice.setScanRecord(scanRecord);
				detectedDevice.setDeviceName(device.getName());
	            // The scan callback may run off the main thread, so list and adapter updates are
	            // posted there.
	            runOnUiThread(new Runnable() {
					@Override
					public void run() {
						deviceNames.add(detectedDevice.getDeviceName());
						devices.add(detectedDevice);
	                    mAdapter.notifyDataSetChanged();
					}
	            });
		    }
		};
		
		final BluetoothDeviceSelectionActivity activity = this;
		
		lstBluetoothDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences preferences = getSharedPreferences("MisPreferencias", MODE_PRIVATE); 
				SharedPreferences.Editor editor = preferences.edit();
				if (modifyingService == "heartRate") {
					editor.putString("bluetooth_heartrate", devices.get(position).getDevice().getAddress());
				}
				if (modifyingService == "cadence") {
					editor.putString("bluetooth_cadence", devices.get(position).getDevice().getAddress());
				}
				if (modifyingService == "speed") {
					editor.putString("bluetooth_speed", devices.get(position).getDevice().getAddress());
				}
				editor.commit();
				
				activity.setResult(RESULT_OK);
				activity.finish();
			}
		});
		scanDevices();
			
	}
	
	private void scanDevices()
	{
		if (!mScanning) {
			mScanning = true;
			UUID[] supportedDevices = new UUID[1];
			// heartRate filters on the heart rate service; any other value, including null,
			// filters on the cadence and speed service.
			if (modifyingService == "heartRate")
				supportedDevices[0] = Constants.UUID_HEART_RATE_SERVICE;
			else
				supportedDevices[0] = Constants.UUID_CADENCE_SPEED_SERVICE;
			// Clearing before each new scan means a resumed screen shows only devices found since
			// that scan started.
			deviceNames.clear();
			devices.clear();
			mAdapter.notifyDataSetChanged();
			mBluetoothAdapter.startLeScan(supportedDevices,mLeScanCallback);
		}
	}
	
	private void stopScanDevices()
	{
		if (mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	@Override
	public void onPause() {
		stopScanDevices();
		super.onPause();
	}

	@Override
	public void onResume() {
		scanDevices();
		super.onResume();
	}

}
