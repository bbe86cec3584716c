/*
 * Stand-in for the augmented-reality library's Marker (an outside library that can't be had
 * here). A marker at a latitude and longitude is placed relative to the current location and
 * the way the camera faces, with a 60 degree wide view: symbolXyzRelativeToCameraView holds its
 * screen x, its screen y (the horizon line: the plain view has no pitch) and its depth z, which
 * is below 0 in front of the camera and above 0 behind it. A marker in front and within the
 * view's width is drawn with drawIcon, any other with drawIconArrow.
 */
package com.zenbetra.augmented_reality.ui;

import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import com.zenbetra.augmented_reality.common.Vector;
import com.zenbetra.augmented_reality.ui.objects.PaintableIcon;
import com.zenbetra.augmented_reality.ui.objects.PaintablePosition;

public abstract class Marker {

	private static final double FIELD_OF_VIEW_DEGREES = 60;
	private static final float TOUCH_RADIUS = 48;

	private final Location location = new Location("marker");

	/** The view the camera shows, for its width and height. */
	protected View cam;
	protected final Vector symbolXyzRelativeToCameraView = new Vector();
	protected PaintableIcon gpsSymbol;
	protected PaintablePosition symbolContainer;

	private final float[] position = new float[3];

	/** The name and colour are not shown: subclasses draw their own icons. */
	public Marker(String name, double latitude, double longitude, double altitude, int color) {
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
	}

	public abstract void drawIcon(Canvas canvas);

	protected abstract void drawIconArrow(Canvas canvas);

	/** Places the marker for a camera at here facing azimuth degrees, showing on camera. */
	public void update(Location here, float azimuth, View camera) {
		cam = camera;
		float[] distanceAndBearing = new float[2];
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), location.getLatitude(),
				location.getLongitude(), distanceAndBearing);
		double angle = Math.toRadians(distanceAndBearing[1] - azimuth);
		double right = distanceAndBearing[0] * Math.sin(angle);
		double forward = distanceAndBearing[0] * Math.cos(angle);
		double focal = cam.getWidth() / 2.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW_DEGREES / 2));
		symbolXyzRelativeToCameraView.set((float) (cam.getWidth() / 2.0 + focal * right / forward),
				cam.getHeight() / 2f, (float) -forward);
	}

	private boolean isOnScreen() {
		symbolXyzRelativeToCameraView.get(position);
		return position[2] < 0 && position[0] >= 0 && position[0] <= cam.getWidth();
	}

	public void draw(Canvas canvas) {
		if (isOnScreen()) {
			drawIcon(canvas);
		} else {
			drawIconArrow(canvas);
		}
	}

	/** @return true when (x, y) falls on the marker's icon. */
	public boolean isTouched(float x, float y) {
		return isOnScreen() && Math.abs(x - position[0]) <= TOUCH_RADIUS && Math.abs(y - position[1]) <= TOUCH_RADIUS;
	}
}
