// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response), written for this app.
// It carries the error of a failed request (null when the request was answered).
package com.facebook;

public class Response {

	private final FacebookException error;

	Response(FacebookException error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error == null ? "ok" : "error: " + error.getMessage()) + "}";
	}
}
