/*
 * Wraps the Flurry analytics agent in a lazily created singleton. FlurryStart and FlurryEnd open
 * and close a session. FlurryTrack queues event logging on a single background thread, so events
 * are sent in the order they were submitted, and finish stops that thread.
 */
package es.callarix.bikeandgo.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import es.callarix.bikeandgo.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FlurryHelper {

	private static FlurryHelper _instance;
	private final ExecutorService executorService;
	
	/** FlurryHelper constructor.  */
	private FlurryHelper() {
		executorService = Executors.newSingleThreadExecutor();
	}
	
	/**
	 * Get the Flurry singleton instance.
	 * @return Flurry instance.
	 */
	public static final FlurryHelper get() {
		// The instance is built on the first call and reused afterwards, so calling finish affects
		// every later caller.
		if (null == _instance) _instance = new FlurryHelper();
		return(_instance);
	}
	

	/**
	 * Wait for Flurry trackings completion until it shuts down.
	 */
	public void finish() {
		try {
			// shutdown lets events already queued run but accepts no new ones, and the wait is
			// capped at one second.
			executorService.shutdown();
			executorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
			Log.e("Flurry", "awaiting tracker completion", e);
		}
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	
	// Flurry key
	
	private static String getKey(Context context) {
		return(context.getString(R.string.flurry_api_key));
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	// Flurry session
	
	public void FlurryStart(Context context) {
		// init runs before onStartSession, and both use the key read from string resources.
		FlurryAgent.init(context, getKey(context));
		FlurryAgent.onStartSession(context, getKey(context));
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	public void FlurryEnd(Context context) {
		FlurryAgent.onEndSession(context);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	
	// Flurry tracking
	
	/**
	 * Send an analytics tracking to Flurry.
	 * @param event Flurry event.
	 */
	public void FlurryTrack(final String event) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				FlurryAgent.logEvent(event);
			}
			
		};
		
		try {
			// After finish has shut the executor down, execute rejects the task and the empty
			// catch drops the event silently.
			executorService.execute(r);
		}
		catch (Throwable e) {}
	}
	
}
