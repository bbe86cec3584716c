package es.callarix.bikeandgo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Channel to a Samsung watch. Messages are JSON strings {"path": ..., "object": {...}}, the shape
 * RunningActivity writes in sendToSamsung and parses in its ReceiveCallback.
 */
public class BikeandgoSamsungService extends Service {

	public static BikeandgoSamsungService instance;

	/** Channel of the watch app's messages. */
	public static final int CHANNEL_ID = 104;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Connection to the watch; what arrives on it goes to onReceive. */
	protected SASocket mSocket = new SASocket() {
		@Override
		public void onReceive(int channelId, byte[] data) {
			BikeandgoSamsungService.this.onReceive(new String(data, UTF8));
		}
	};

	public ReceiveCallback onReceiveCallback;

	public interface ReceiveCallback {
		public void onEvent(String data);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SAPeerAgent.getWatch().connect(mSocket);
	}

	@Override
	public void onDestroy() {
		instance = null;
		SAPeerAgent.getWatch().disconnect(mSocket);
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
		try {
			mSocket.send(CHANNEL_ID, data.getBytes(UTF8));
		} catch (IOException e) {
			Log.e("BikeandgoSamsungService", "send: " + e.getMessage());
		}
	}

	/**
	 * A message from the watch, handed to the screen that listens.
	 */
	public void onReceive(String data) {
		if (onReceiveCallback != null)
			onReceiveCallback.onEvent(data);
	}
}
