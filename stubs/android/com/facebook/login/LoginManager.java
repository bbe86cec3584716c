/*
 * Stand-in for the Facebook SDK's LoginManager (an outside service that can't be had here).
 *
 * The account that may log in is named by the system property "bikeandgo.facebook", a JSON
 * object such as
 *   {"token":"EAAB1","id":"1001","name":"Ana Ruiz","email":"ana@example.com","friends":["1002","1003"]}
 * A login starts LoginScreenActivity for a result. When that result reaches the activity's
 * onActivityResult and its CallbackManager, the registered callback gets onSuccess with a token
 * for that account holding the requested permissions; onCancel when no account is set or the
 * screen was cancelled; onError when the setting is not a JSON object. Nothing is granted by
 * default.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {

	/** System property naming the account that may log in. */
	public static final String SETTING = "bikeandgo.facebook";
	/** Request code of the login screen (within the 16 bits FragmentActivity allows). */
	public static final int REQUEST_CODE = 0xFB01;

	private static LoginManager instance;

	private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<CallbackManager, FacebookCallback<LoginResult>>();
	private Collection<String> requestedPermissions = new ArrayList<String>();

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbacks.put(callbackManager, callback);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions);
	}

	private void logIn(Activity activity, Collection<String> permissions) {
		requestedPermissions = new ArrayList<String>(permissions);
		activity.startActivityForResult(new Intent(activity, LoginScreenActivity.class), REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/** Called by CallbackManager.onActivityResult; true when the result was the login's. */
	public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
		if (callback == null) {
			return false;
		}
		String setting = System.getProperty(SETTING);
		if (resultCode != Activity.RESULT_OK || setting == null) {
			callback.onCancel();
			return true;
		}
		JSONObject account;
		try {
			account = new JSONObject(setting);
		} catch (JSONException e) {
			callback.onError(new FacebookException(SETTING + " is not a JSON object: " + e.getMessage()));
			return true;
		}
		AccessToken token = new AccessToken(account, requestedPermissions);
		AccessToken.setCurrentAccessToken(token);
		callback.onSuccess(new LoginResult(token));
		return true;
	}
}
