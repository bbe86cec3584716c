/*
 * Stand-in for Google Maps v1's Projection (an outside library that can't be had here).
 * MapView's projection is linear: it follows the view's current center and zoom.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Screen pixels of the point, written into out (or a new Point when out is null). */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
