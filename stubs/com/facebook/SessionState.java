package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states that the Session stand-in goes through.
 */
public enum SessionState {
	OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
