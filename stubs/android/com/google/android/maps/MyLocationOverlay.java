/*
 * Stand-in for Google Maps v1's MyLocationOverlay (an outside library that can't be had here):
 * while enabled it listens to every enabled location provider, keeps the latest fix and draws it
 * as a dot.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(Color.BLUE);
	}

	/** @return false when no location provider is enabled. */
	public boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
		}
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The latest fix, or null before any. */
	public GeoPoint getMyLocation() {
		Location fix = lastFix;
		if (fix == null) {
			return null;
		}
		return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
	}

	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me != null) {
			Point at = mapView.getProjection().toPixels(me, null);
			canvas.drawCircle(at.x, at.y, 10, paint);
		}
	}
}
