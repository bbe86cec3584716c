/*
 * Stand-in for the Facebook SDK's CallbackManager (an outside service that can't be had here).
 * The activity forwards its results here; the login result is handed to the callback that
 * LoginManager.registerCallback tied to this manager.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** @return true when the result was the login's and was delivered. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}
}
