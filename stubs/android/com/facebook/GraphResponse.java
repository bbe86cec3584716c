/*
 * Stand-in for the Facebook SDK's GraphResponse (an outside service that can't be had here).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject object;

	GraphResponse(JSONObject object) {
		this.object = object;
	}

	/** The answer's JSON object, or null when the request failed. */
	public JSONObject getJSONObject() {
		return object;
	}
}
