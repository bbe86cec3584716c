/*
 * Stand-in for the Facebook SDK's GraphRequest (an outside service that can't be had here).
 * It answers from the account the access token was granted for (the "bikeandgo.facebook"
 * setting read at login): "/me" gives the asked "fields" of that account, "/me/friends" gives
 * {"data":[{"id":...},...]} from its "friends" ids. A post request to "/me/feed" with a token
 * holding "publish_actions" is recorded with the account's id under "from" (getPublished lists
 * the posts) and answers {"id":...}. Without a token, or for any other path, the response carries
 * no JSON object. The callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();
	private JSONObject graphObject;

	private static final List<JSONObject> published = new ArrayList<JSONObject>();

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	/** A request that posts the fields of graphObject to graphPath. */
	public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
		GraphRequest request = new GraphRequest(accessToken, graphPath, callback);
		request.graphObject = graphObject;
		return request;
	}

	/** The posts published so far, oldest first. */
	public static List<JSONObject> getPublished() {
		synchronized (published) {
			return new ArrayList<JSONObject>(published);
		}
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
			if (graphObject != null) {
				if (!"/me/feed".equals(graphPath) || !accessToken.getPermissions().contains("publish_actions")) {
					return null;
				}
				JSONObject post = new JSONObject(graphObject.toString()).put("from", accessToken.getUserId());
				synchronized (published) {
					published.add(post);
					return new JSONObject().put("id", accessToken.getUserId() + "_" + published.size());
				}
			}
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
