/*
 * Stand-in for Google Play services' PendingResult (an outside SDK that can't be had here).
 * The in-process data layer finishes each call at once, so await() returns straight away.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
