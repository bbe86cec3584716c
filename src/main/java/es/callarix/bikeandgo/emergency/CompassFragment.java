/*
 * Registers for accelerometer and magnetic field readings only between onResume and onPause, keeps
 * the latest reading of each, and turns the arrow view on every event once both are present.
 * onCreateView must run before onResume, because it sets both the arrow and the sensor manager. A
 * magnetic accuracy report of unreliable opens the recalibrate dialog, but only while the fragment
 * is resumed.
 */
package es.callarix.bikeandgo.emergency;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.callarix.bikeandgo.R;

/**
 * Compass page of the emergency screen: the arrow turns to the north that the accelerometer and
 * the magnetic field sensor give; an unreliable magnetic reading brings the recalibrate dialog.
 */
public class CompassFragment extends Fragment implements SensorEventListener {

	private SensorManager mSensorManager;
	private View mArrow;
	/**
	 * Latest values of each sensor, cloned because the event's array may be reused. Each stays
	 * null until its sensor first reports, and the arrow does not move until both are set.
	 */
	private float[] mGravity;
	private float[] mGeomagnetic;

	public static Fragment newInstance(Bundle params) {
		CompassFragment fragment = new CompassFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.emegerncy_compass_fragment, container, false);
		mArrow = v.findViewById(R.id.compass_arrow);
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			mGravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			mGeomagnetic = event.values.clone();
		float[] rotation = new float[9];
		// getRotationMatrix returns false when the readings give no usable matrix, and the arrow
		// then keeps its last angle.
		if (mGravity != null && mGeomagnetic != null
				&& SensorManager.getRotationMatrix(rotation, null, mGravity, mGeomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			// orientation[0] is the azimuth in radians. For example, a device facing east gives
			// pi/2, which is 90 degrees, so the arrow turns -90 degrees and points back towards
			// north.
			mArrow.setRotation(-(float) Math.toDegrees(orientation[0]));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Shown only while resumed, so no dialog is committed after the fragment's state may
		// already be saved.
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
				&& accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && isResumed())
			RecalibrateCompassDialogFragment.newInstance().show(getFragmentManager(), "recalibrate");
	}
}
