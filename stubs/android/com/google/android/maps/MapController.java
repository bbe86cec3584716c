/*
 * Stand-in for Google Maps v1's MapController (an outside library that can't be had here).
 * Moves are applied at once (no animation).
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** @return the zoom level now in force (kept within the map's levels). */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int zoom = mapView.getZoomLevel();
		return mapView.setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = mapView.getZoomLevel();
		return mapView.setZoom(zoom - 1) != zoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Zooms in as far as a span of that many microdegrees still fits in the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
