package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook SDK 3 session: Facebook login needs Facebook's app and servers, which
 * are not here. A login with UI makes the session active and starts the login screen for result;
 * that screen is not here either, so a run or test answers it through the activity's
 * onActivityResult: RESULT_OK with the EXTRA_ values opens the session, anything else fails it.
 * The status callback hears every change.
 */
public class Session {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_EXPIRES = "expires";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_USER_NAME = "userName";

	private static Session activeSession = null;

	private final StatusCallback callback;
	private SessionState state = null;
	private AccessToken accessToken = null;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(StatusCallback callback) {
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		activeSession = new Session(callback);
		activeSession.setState(SessionState.OPENING);
		activity.startActivityForResult(new Intent("com.facebook.LOGIN"), LOGIN_REQUEST_CODE);
		return activeSession;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		activeSession = new Session(callback);
		activeSession.accessToken = accessToken;
		activeSession.setState(SessionState.OPENED);
		return activeSession;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
		if (resultCode != Activity.RESULT_OK || token == null) {
			setState(SessionState.CLOSED_LOGIN_FAILED);
			return true;
		}
		List<String> permissions = new ArrayList<String>(Arrays.asList(data.getStringArrayExtra(EXTRA_PERMISSIONS)));
		accessToken = AccessToken.createFromExistingAccessToken(token, new Date(data.getLongExtra(EXTRA_EXPIRES, 0)), new Date(), null, permissions);
		Request.users.put(token, new GraphUser(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_USER_NAME)));
		setState(SessionState.OPENED);
		return true;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		callback.call(this, newState, null);
	}

	public boolean isOpened() {
		return state != null && state.isOpened();
	}

	public String getAccessToken() {
		return accessToken == null ? null : accessToken.getToken();
	}

	public Date getExpirationDate() {
		return accessToken == null ? null : accessToken.getExpires();
	}

	public List<String> getPermissions() {
		return accessToken == null ? new ArrayList<String>() : accessToken.getPermissions();
	}

	public List<String> getDeclinedPermissions() {
		return new ArrayList<String>();
	}
}
