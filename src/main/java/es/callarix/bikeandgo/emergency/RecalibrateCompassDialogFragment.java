/*
 * Shows a recalibrate-compass dialog that closes itself 5 seconds after its view is created, using
 * a java.util.Timer. onStop cancels the timer so the scheduled dismiss stops being pending once
 * the dialog stops.
 */
package es.callarix.bikeandgo.emergency;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.R;

import java.util.Timer;
import java.util.TimerTask;

public class RecalibrateCompassDialogFragment extends DialogFragment{

	private Timer mTimer;
	private TimerTask mTimerTask;

	public static RecalibrateCompassDialogFragment newInstance() {
		return new RecalibrateCompassDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recalibrate_compass_dialog, container, false);		
		getDialog().setTitle(R.string.recalibrate_compass_title);

		// Cierra el diálogo automáticamente a los 5 segundos
		mTimer = new Timer();
		mTimerTask = new TimerTask() {				
			@Override
			public void run() {
				dismiss();
			}
		};

		// The delay is in milliseconds, and the task runs on the Timer's own background thread,
		// not the UI thread.
		mTimer.schedule(mTimerTask, 5000);
		return v;
	}	

	@Override
	public void onStop() {
		super.onStop();
		mTimer.cancel();
	}


}
