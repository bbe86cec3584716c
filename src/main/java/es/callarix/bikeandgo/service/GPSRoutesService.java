/*
 * Records a ride in a foreground service that listens to both GPS and network fixes. It filters
 * the network fixes, and while recording it appends accurate fixes to a BGGpx track. Each event is
 * forwarded to the MyGPSListener clients that bound through GPSBinder and called addListener.
 * resume starts or continues recording and pause stops appending, while the providers stay
 * registered until onDestroy. A 30 s wakeup alarm is pushed back on every fix and on resume; when
 * it fires with no good fix yet, listeners are told the signal is missing. BGTimer ticks are
 * forwarded as time strings.
 */
package es.callarix.bikeandgo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.go.FinishRouteActivity;
import es.callarix.bikeandgo.go.RunningActivity;
import es.callarix.bikeandgo.model.BGGpx;
import es.callarix.bikeandgo.model.BGLocation;
import es.callarix.bikeandgo.utils.BGTimer;
import es.callarix.bikeandgo.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class GPSRoutesService extends Service implements LocationListener, BGTimer.BGTimerListener {

	private LocationManager mLocManager;

	/**
	 * The track is shared by reference with clients through getLocations and the
	 * onGPSChanges(BGGpx) callback, and setLocations replaces it wholesale.
	 */
	private BGGpx locations = new BGGpx();

	private BGTimer crono;
	/**
	 * Set by resume and cleared by pause; it gates appending to the track and the signal
	 * callbacks.
	 */
	private boolean acquireLocations = false;
	/**
	 * Becomes true with the first fix whose accuracy passes Utils.calculateAccuracy, and it is
	 * only ever assigned while false, so once true it stays true.
	 */
	protected boolean enoughSignal = false;
	protected ArrayList<MyGPSListener> mListener;

	private AlarmManager alarm;
	private PendingIntent alarmIntent;
	/**
	 * Holds the first good fix seen; resume restamps it with the current time, appends it only
	 * when the track already has points, and then clears it.
	 */
	private BGLocation lastLocation;
	private final static String ALARM_INTENT_FILTER = "GpsSignalAlarm";
	private static final int GPS_SIGNAL_TIMEOUT = 30 * 1000;
	BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The alarm only reports a missing signal; a good signal is reported from resume and
			// onLocationChanged.
			if (!enoughSignal) {
				for (int i = 0; i < mListener.size(); i++) {
					mListener.get(i).onGPSSignal(enoughSignal);
				}
			}
		}
	};

	private boolean gpsEnabled = false;

	@Override
	public IBinder onBind(Intent i) {
		Log.d("telefonica", "onBind Service");
		return mBinder;
	}

	public static interface MyGPSListener {
		public void onGPSChanges(BGLocation data, boolean saveToGpx);

		public void onGPSChanges(BGGpx gpx);

		public void onGPSSignal(boolean ok);

		public void onGPSStatus(boolean enabled);

		public void onTimeChanges(String message, long milis);

	}

	public static class GPSBinder extends Binder {
		private GPSRoutesService mServ;

		public GPSBinder(GPSRoutesService serv) {
			this.mServ = serv;
		}

		/**
		 * Allows clients to call a method to retrieve a reference to this
		 * service.
		 * 
		 * @return a reference to the service
		 */
		public GPSRoutesService getService() {
			return mServ;
		}
	}

	/**
	 * Requires onCreate to have built the list. A new listener at once gets the current track and
	 * GPS status, plus the signal state if recording is on.
	 */
	public void addListener(MyGPSListener toAdd) {
		mListener.add(toAdd);
		toAdd.onGPSChanges(locations);
		toAdd.onGPSStatus(gpsEnabled);
		if (acquireLocations) {
			toAdd.onGPSSignal(enoughSignal);
		}
	}

	public void removeListener(MyGPSListener toRemove) {
		mListener.remove(toRemove);
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new GPSBinder(this);

	/**
	 * Posts an undismissable notification with id 1337; tapping it brings RunningActivity to the
	 * front, clearing activities above it.
	 */
	private void startForeground() {
		Notification note = new Notification(R.drawable.icon_bandera,
				getString(R.string.app_name), System.currentTimeMillis());

		Intent i = new Intent(this, RunningActivity.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

		note.setLatestEventInfo(this, getString(R.string.app_name),
				getString(R.string.running_route), pi);
		note.flags |= Notification.FLAG_NO_CLEAR;

		startForeground(1337, note);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground();
		mListener = new ArrayList<MyGPSListener>();
		this.crono = new BGTimer();
		this.crono.setListener(this);
		Log.d("telefonica", "onCreate Service");
		Criteria crit = new Criteria();

		crit.setAccuracy(Criteria.ACCURACY_FINE);

		this.registerReceiver(this.alarmReceiver, new IntentFilter(
				GPSRoutesService.ALARM_INTENT_FILTER));

		this.alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The same PendingIntent is reused for every alarm.set call, so each call replaces the
		// pending alarm rather than adding another.
		this.alarmIntent = PendingIntent.getBroadcast(
				GPSRoutesService.this, 0,
				new Intent(GPSRoutesService.ALARM_INTENT_FILTER),
				PendingIntent.FLAG_CANCEL_CURRENT);

		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		for (int i = 0; i < mListener.size(); i++) {
			mListener.get(i).onGPSChanges(locations);
		}

		// A zero time and distance make the first fixes arrive as often as the providers produce
		// them.
		mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				this);
		mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

		// Snapshot at start; onProviderEnabled and onProviderDisabled keep it current afterwards.
		this.gpsEnabled = mLocManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

	}

	public void pause() {
		this.acquireLocations = false;
	}

	public void resume() {
		// The first resume marks the ride as started, and only onDestroy clears it, so isPaused
		// and isRunning depend on resume having been called.
		if (!this.mGoStarted) {
			this.mGoStarted = true;
		}
		this.acquireLocations = true;
		if (this.enoughSignal) {
			if (lastLocation != null) {
				lastLocation.setTime(new Date().getTime());
				// On the first resume the track is empty, so the held fix is dropped rather than
				// appended.
				if (locations.getLocations().size() > 0) {
					locations.addLocation(lastLocation, true);
				}
				lastLocation = null;
			}
			for (int i = 0; i < mListener.size(); i++) {
				mListener.get(i).onGPSSignal(this.enoughSignal);
			}
		}
		this.alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + GPSRoutesService.GPS_SIGNAL_TIMEOUT,this.alarmIntent);
	}

	public boolean isPaused() {
		return this.mGoStarted && !this.acquireLocations;
	}

	public boolean isRunning() {
		return this.mGoStarted;
	}

	private boolean mGoStarted = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(alarmReceiver);
		mLocManager.removeUpdates(this);
		mGoStarted = false;
		Log.w("telefonica", "onDestroy Service");
	}

	@Override
	public void onLocationChanged(Location l) {
		// Every fix, even one later discarded, pushes the no-signal alarm 30 s further away.
		this.alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + GPSRoutesService.GPS_SIGNAL_TIMEOUT,this.alarmIntent);
		boolean discardLocation = true;
		// Network fixes are filtered: kept when they are the first point, or when the previous
		// point was a network fix, or a GPS fix stamped over 10 s before this one, and
		// Utils.isValidLocation accepts them. GPS fixes are always kept.
		if (LocationManager.NETWORK_PROVIDER.equals(l
				.getProvider())) {
			Log.d("goose", "Network location acquired");
			int size = locations.getLocations().size();
			if (size > 0) {
				BGLocation previous = locations.getLocations().get(size - 1);
				// Example: a GPS fix at 100 000 ms followed by a network fix at 105 000 ms gives a
				// 5 000 ms gap, so this test fails and discardLocation stays true.
				if (LocationManager.NETWORK_PROVIDER
						.equals(previous.getProvider())
						|| (LocationManager.GPS_PROVIDER
								.equals(previous.getProvider()) && (l
								.getTime() - previous.getTime()) > 10000)) {
					if (Utils.isValidLocation(previous, l)) {
						discardLocation = false;
					} else {
						discardLocation = true;
					}
					if (!discardLocation) {
						Log.d("goose", "Network location accepted case 1");
					} else {
						Log.d("goose", "Network location REJECTED case 1");
					}
				}
			} else {
				discardLocation = false;
				Log.d("goose", "Network location accepted case 2");
			}
		} else {
			discardLocation = false;
			Log.d("goose", "Network location accepted case 3");
		}
		if (!discardLocation) {
			Log.d("goose", "Will use a location from " + l.getProvider()
					+ " with Accuracy:" + l.getAccuracy());

			BGLocation myLocation = new BGLocation(l);

			// A fix counts as recordable only when calculateAccuracy returns a positive value for
			// its accuracy.
			boolean saveToGPX = Utils.calculateAccuracy(l.getAccuracy(), this) > 0;

			if (!this.enoughSignal) {
				this.enoughSignal = saveToGPX;
				if (this.enoughSignal) {
					this.lastLocation = myLocation;
				}
				// Re-register both providers with a 1 m minimum distance
				mLocManager.removeUpdates(this);
				mLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						0, 1, this);
				mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						0, 1, this);
			}
			// Listeners get a signal callback and the fix is appended only when recording is on
			// and the fix is accurate enough.
			if (this.acquireLocations && saveToGPX) {
				Log.d("goose", "onLocationChanged new location w accuracy: "
						+ l.getAccuracy());
				for (int i = 0; i < mListener.size(); i++) {
					mListener.get(i).onGPSSignal(this.enoughSignal);
				}
				// just save if the quality is good, otherwise notify the listener
				// with the last location
				locations.addLocation(myLocation, saveToGPX);
			}
			// Every accepted fix reaches listeners, and the flag tells them whether it was also
			// stored in the track.
			for (int i = 0; i < mListener.size(); i++) {
				mListener.get(i).onGPSChanges(myLocation,
						this.acquireLocations && saveToGPX);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.w("DEBUG", "onProviderDisabled: " + provider);
		// Only GPS provider changes are forwarded; network provider changes are logged and
		// ignored.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			this.gpsEnabled = false;
			for (int i = 0; i < mListener.size(); i++) {
				mListener.get(i).onGPSStatus(this.gpsEnabled);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.w("DEBUG", "onProviderEnabled: " + provider);
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			this.gpsEnabled = true;
			for (int i = 0; i < mListener.size(); i++) {
				mListener.get(i).onGPSStatus(this.gpsEnabled);
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.w("DEBUG",
				"onStatusChanged: available=" + (LocationProvider.AVAILABLE == status));
		Log.w("DEBUG", "onStatusChanged: status" + status);
	}

	@Override
	public void onTimerTick(long milis) {
		// The tick is in milliseconds and is converted to whole seconds, so 65 000 ms passes 65 to
		// getTimeStr.
		String time = Utils.getTimeStr(milis / 1000);
		for (int i = 0; i < mListener.size(); i++) {
			mListener.get(i).onTimeChanges(time, milis);
			// When any listener is a FinishRouteActivity the timer is stopped, though the
			// listeners after it still get this tick.
			if (mListener.get(i) instanceof FinishRouteActivity) {
				Log.d("telefonica", "Dejamos de contar");
				crono.stop();
			}
		}

	}

	public BGGpx getLocations() {
		return locations;
	}

	public void setTime(long time) {
		crono.setTime(time);
	}

	public long getTime() {
		return crono.getTime();
	}

	public String getTimeString() {
		return Utils.getTimeStr(crono.getTime() / 1000);
	}

	/**
	 * Falls back in order: the last track point, then the last known GPS fix, then the last known
	 * network fix, else null.
	 */
	public BGLocation getLastLocation() {
		BGLocation bgLocation = null;
		if (locations != null && locations.hasLocations()
				&& locations.getLastLocation() != null) {
			bgLocation = locations.getLastLocation();
		} else {
			Location location = mLocManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				bgLocation = new BGLocation(location);
			} else {
				location = mLocManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					bgLocation = new BGLocation(location);
				}
			}
		}

		return bgLocation;
	}

	public void finish() {
		this.stopSelf();
	}

	public BGTimer getTimer() {
		return crono;
	}

	public void setTimer(BGTimer crono2) {
		// Detaching the old timer stops it from calling onTimerTick here once it is replaced.
		this.crono.setListener(null);
		this.crono = crono2;
		this.crono.setListener(this);
	}

	public void setLocations(BGGpx gpx) {
		// Listeners are not notified of the new track; they see it only through getLocations or a
		// later addListener.
		this.locations = gpx;
	}

}
