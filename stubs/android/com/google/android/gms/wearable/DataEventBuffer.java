/*
 * Stand-in for Google Play services' Wearable DataEventBuffer (an outside SDK that can't be had
 * here): the events of one delivery.
 */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataEventBuffer implements Iterable<DataEvent> {

	private final List<DataEvent> events;

	DataEventBuffer(List<DataEvent> events) {
		this.events = events;
	}

	public Iterator<DataEvent> iterator() {
		return events.iterator();
	}
}
