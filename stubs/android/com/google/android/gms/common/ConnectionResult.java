/*
 * Stand-in for Google Play services' ConnectionResult (an outside SDK that can't be had here).
 * The in-process data layer never fails to connect, so none is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	private ConnectionResult() {
	}
}
