/*
 * Stand-in for the augmented-reality library's ARData (an outside library that can't be had
 * here): the markers shown, the current location and the way the camera faces. Until a location
 * is set, the current location is the hard fix (modifyHardfix changes it).
 */
package com.zenbetra.augmented_reality.data;

import android.location.Location;

import com.zenbetra.augmented_reality.ui.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ARData {

	private static final Location hardFix = new Location("hardfix");
	private static Location currentLocation = hardFix;
	private static final List<Marker> markers = new ArrayList<Marker>();
	private static float azimuth;

	private ARData() {
	}

	public static void modifyHardfix(double latitude, double longitude, double altitude) {
		hardFix.setLatitude(latitude);
		hardFix.setLongitude(longitude);
		hardFix.setAltitude(altitude);
	}

	public static void setCurrentLocation(Location location) {
		currentLocation = location;
	}

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static void addMarkers(Collection<Marker> newMarkers) {
		markers.addAll(newMarkers);
	}

	public static void clearMarkers() {
		markers.clear();
	}

	public static List<Marker> getMarkers() {
		return markers;
	}

	/** Degrees clockwise from north that the camera faces. */
	public static void setAzimuth(float degrees) {
		azimuth = degrees;
	}

	public static float getAzimuth() {
		return azimuth;
	}
}
