/*
 * Stand-in for Google Play services' Wearable PutDataRequest (an outside SDK that can't be had
 * here): the path and data of one item to put.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {

	final Uri uri;
	final DataMap dataMap;

	PutDataRequest(Uri uri, DataMap dataMap) {
		this.uri = uri;
		this.dataMap = dataMap;
	}
}
