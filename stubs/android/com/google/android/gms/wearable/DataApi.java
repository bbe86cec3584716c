/*
 * Stand-in for Google Play services' Wearable DataApi (an outside SDK that can't be had here).
 * An in-process data layer: it keeps the latest item of each path, and when putDataItem changes
 * an item's content it hands a TYPE_CHANGED event for it to every listener added in this process
 * (on the main thread). Putting the same content again raises nothing.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {

	public interface DataListener {
		void onDataChanged(DataEventBuffer dataEvents);
	}

	/** Answers a putDataItem once the item is stored. */
	public static final class DataItemResult {
		DataItemResult() {
		}
	}

	private final Map<String, DataMap> items = new HashMap<String, DataMap>();
	private final CopyOnWriteArrayList<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();

	DataApi() {
	}

	public void addListener(GoogleApiClient client, DataListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(GoogleApiClient client, DataListener listener) {
		listeners.remove(listener);
	}

	public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
		final DataItem item = new DataItem(request.uri, request.dataMap);
		DataMap old;
		synchronized (items) {
			old = items.put(request.uri.getPath(), request.dataMap);
		}
		if (old == null || !old.values.equals(request.dataMap.values)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					DataEventBuffer events = new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
					for (DataListener listener : listeners) {
						listener.onDataChanged(events);
					}
				}
			});
		}
		return new PendingResult<DataItemResult>(new DataItemResult());
	}
}
