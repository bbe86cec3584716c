/*
 * Stand-in for the Facebook SDK's FacebookException (an outside service that can't be had here).
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
