/*
 * Stand-in for the Facebook SDK's AccessToken (an outside service that can't be had here).
 * A token exists only after a login that the LoginManager stand-in granted from the
 * "bikeandgo.facebook" setting; it keeps that account so Graph requests can answer from it.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken current;

	private final String token;
	private final String userId;
	private final Set<String> permissions;
	final JSONObject account;

	/**
	 * @param account the account named by the setting: its "token" and "id" become this token's.
	 * @param permissions the permissions granted at login.
	 */
	public AccessToken(JSONObject account, Collection<String> permissions) {
		this.account = account;
		this.token = account.optString("token");
		this.userId = account.optString("id");
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	/** The token of the last login, or null when none succeeded or after a logout. */
	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
