/*
 * Stand-in for Google Maps v1's Overlay (an outside library that can't be had here):
 * a layer that MapView draws over the map and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** @return true when this overlay handled the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
