package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 Graph response: the request it answers and its error, if any.
 */
public class Response {
	private final Request request;
	private final FacebookRequestError error;

	Response(Request request, FacebookRequestError error) {
		this.request = request;
		this.error = error;
	}

	public Request getRequest() {
		return request;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
