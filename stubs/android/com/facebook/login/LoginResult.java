/*
 * Stand-in for the Facebook SDK's LoginResult (an outside service that can't be had here).
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken accessToken;

	LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
