/*
 * Stand-in for the Facebook SDK's login screen (an outside service that can't be had here).
 * LoginManager starts it for a result; it confirms at once and closes. Whether the login is
 * granted is decided by LoginManager from the "bikeandgo.facebook" setting, not here.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

public class LoginScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
