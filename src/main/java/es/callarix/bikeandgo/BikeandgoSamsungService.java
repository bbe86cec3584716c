package es.callarix.bikeandgo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Channel to a Samsung watch. Messages are JSON strings {"path": ..., "object": {...}}, the shape
 * RunningActivity writes in sendToSamsung and parses in its ReceiveCallback.
 */
public class BikeandgoSamsungService extends Service {

	public static BikeandgoSamsungService instance;

	public ReceiveCallback onReceiveCallback;

	public interface ReceiveCallback {
		public void onEvent(String data);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sends a message to the watch.
	 */
	public void send(String data) {
	}

	/**
	 * A message from the watch, handed to the screen that listens.
	 */
	public void onReceive(String data) {
		if (onReceiveCallback != null)
			onReceiveCallback.onEvent(data);
	}
}
