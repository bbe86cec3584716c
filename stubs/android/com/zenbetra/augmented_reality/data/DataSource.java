/*
 * Stand-in for the augmented-reality library's DataSource (an outside library that can't be had
 * here): something that gives markers.
 */
package com.zenbetra.augmented_reality.data;

import com.zenbetra.augmented_reality.ui.Marker;

import java.util.List;

public abstract class DataSource {

	public abstract List<Marker> getMarkers();
}
