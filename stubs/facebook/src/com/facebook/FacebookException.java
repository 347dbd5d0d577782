// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookException), written for this app.
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
