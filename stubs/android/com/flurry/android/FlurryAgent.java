/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (an outside service that can't be had here).
 * Only the calls the app makes; sessions and events are accepted and sent nowhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}
}
