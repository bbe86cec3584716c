/*
 * Stand-in for Google Play services' Wearable entry point (an outside SDK that can't be had
 * here). Its DataApi is one data layer shared by everything in this process, so a phone screen
 * and a watch screen running side by side talk through it.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {

	public static final Api API = new Api();

	public static final DataApi DataApi = new DataApi();

	private Wearable() {
	}
}
