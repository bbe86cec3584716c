/*
 * Stand-in for the augmented-reality library's AugmentedReality activity (an outside library
 * that can't be had here). It shows a plain view (no camera picture) on which every marker of
 * ARData is drawn where it lies from the current location, with the camera facing the way the
 * rotation-vector sensor says (north when there is none). Unless a subclass sets
 * hasCustomLocationManager and pushes locations itself through onLocationChanged, it listens to
 * the enabled location providers while resumed. Touching a marker calls markerTouched.
 */
package com.zenbetra.augmented_reality.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;

import java.util.List;

public class AugmentedReality extends Activity implements SensorEventListener, LocationListener {

	protected boolean hasCustomLocationManager = false;

	private View arView;
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private final float[] rotation = new float[9];
	private final float[] cameraRotation = new float[9];
	private final float[] orientation = new float[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		arView = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				for (Marker marker : ARData.getMarkers()) {
					marker.update(ARData.getCurrentLocation(), ARData.getAzimuth(), this);
					marker.draw(canvas);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					List<Marker> markers = ARData.getMarkers();
					// The marker drawn last is on top.
					for (int i = markers.size() - 1; i >= 0; i--) {
						if (markers.get(i).isTouched(event.getX(), event.getY())) {
							markerTouched(markers.get(i));
							break;
						}
					}
				}
				return true;
			}
		};
	}

	/**
	 * Shows the AR view. The three tuning values are for the vendor's camera view; the plain view
	 * has no use for them.
	 */
	protected void startArView(float tuning1, boolean tuning2, int tuning3) {
		setContentView(arView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationSensor != null) {
			sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
		}
		if (!hasCustomLocationManager) {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		if (!hasCustomLocationManager) {
			locationManager.removeUpdates(this);
		}
	}

	/** The camera looks out of the back of a phone held upright. */
	public void onSensorChanged(SensorEvent event) {
		SensorManager.getRotationMatrixFromVector(rotation, event.values);
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, cameraRotation);
		SensorManager.getOrientation(cameraRotation, orientation);
		ARData.setAzimuth((float) Math.toDegrees(orientation[0]));
		arView.invalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onLocationChanged(Location location) {
		ARData.setCurrentLocation(location);
		arView.invalidate();
	}

	/** Called when the user touches a marker; subclasses act on it. */
	protected void markerTouched(Marker marker) {
	}
}
