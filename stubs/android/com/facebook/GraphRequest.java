/*
 * Stand-in for the Facebook SDK's GraphRequest (an outside service that can't be had here).
 * It answers from the account the access token was granted for (the "bikeandgo.facebook"
 * setting read at login): "/me" gives the asked "fields" of that account, "/me/friends" gives
 * {"data":[{"id":...},...]} from its "friends" ids. Without a token, or for any other path, the
 * response carries no JSON object. The callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void executeAsync() {
		final GraphResponse response = new GraphResponse(answer());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private JSONObject answer() {
		if (accessToken == null) {
			return null;
		}
		JSONObject account = accessToken.account;
		try {
			if ("/me".equals(graphPath)) {
				JSONObject me = new JSONObject();
				for (String field : parameters.getString("fields", "id,name").split(",")) {
					if (account.has(field)) {
						me.put(field, account.get(field));
					}
				}
				return me;
			}
			if ("/me/friends".equals(graphPath)) {
				JSONArray data = new JSONArray();
				JSONArray friends = account.optJSONArray("friends");
				for (int i = 0; friends != null && i < friends.length(); i++) {
					data.put(new JSONObject().put("id", friends.getString(i)));
				}
				return new JSONObject().put("data", data);
			}
		} catch (JSONException e) {
			return null;
		}
		return null;
	}
}
