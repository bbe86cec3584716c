/*
 * Stand-in for Google Play services' Wearable DataItem (an outside SDK that can't be had here):
 * a path (as a wear:// uri) and its data map.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

	private final Uri uri;
	final DataMap dataMap;

	DataItem(Uri uri, DataMap dataMap) {
		this.uri = uri;
		this.dataMap = dataMap;
	}

	public Uri getUri() {
		return uri;
	}
}
