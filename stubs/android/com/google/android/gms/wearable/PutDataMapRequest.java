/*
 * Stand-in for Google Play services' Wearable PutDataMapRequest (an outside SDK that can't be
 * had here): a data map being built for one path.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {

	private final Uri uri;
	private final DataMap dataMap = new DataMap();

	private PutDataMapRequest(Uri uri) {
		this.uri = uri;
	}

	public static PutDataMapRequest create(String path) {
		return new PutDataMapRequest(new Uri.Builder().scheme("wear").authority("local").path(path).build());
	}

	public DataMap getDataMap() {
		return dataMap;
	}

	public Uri getUri() {
		return uri;
	}

	/** A request holding the map as it is now. */
	public PutDataRequest asPutDataRequest() {
		return new PutDataRequest(uri, dataMap.copy());
	}
}
