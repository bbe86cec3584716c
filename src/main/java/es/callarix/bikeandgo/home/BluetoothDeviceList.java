package es.callarix.bikeandgo.home;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth LE device found by a scan, with what the scan reported of it.
 */
public class BluetoothDeviceList {

	private BluetoothDevice device;
	private int rssi;
	private byte[] scanRecord;
	private String deviceName;

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setScanRecord(byte[] scanRecord) {
		this.scanRecord = scanRecord;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
