/*
 * Facebook login for the game's scripts, with the session token cached in the "userData"
 * preferences. init must run first: it opens those preferences and rebuilds savedFbToken, which
 * login then prefers over a fresh login prompt. Every state change goes through statusCallback to
 * onSessionStateChange; an open session saves its token and asks for the user's profile, and the
 * script's login callback is answered through invokeLoginCallback once with ret 0 and the ids, or
 * with ret 1 on close or failure.
 */
package com.alsalin.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.alsalin.common.Global;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Not read anywhere in this class.
	 */
	public static int RC_REQUEST = 10001;
	public static String token = "";
	public static String userName = "";
	public static String userId = "";
	public static int loginCallback = 0;
	public static int sendOrderCallback = 0;

	private static Session currentSession = null;

	private static SharedPreferences userPreferences = null;
	private static SharedPreferences.Editor userPreferencesEditor = null;
	public static AccessToken savedFbToken = null;


	/**
	 * Records each session that reports a change, so logout and fetchUserInfo act on the latest
	 * one.
	 */
	private static Session.StatusCallback statusCallback =
		new Session.StatusCallback() {
			@Override public void call(Session session, SessionState state, Exception exception) {
				currentSession = session;
				onSessionStateChange(session, state, exception);
			}
		};

	public static void init() {
		initFbToken();
	}

	public static boolean hasSavedToken() {
		return savedFbToken != null;
	}

	public static void clearFbToken() {
		// The editor exists only after init, so before then this neither clears the stored token
		// nor resets savedFbToken.
		if (userPreferencesEditor != null) {
			userPreferencesEditor.putString("access_token", "");
			userPreferencesEditor.commit();
			savedFbToken = null;
		}
	}

	/**
	 * Restores what onSessionStateChange saved. Dates go out as Date.toString and come back
	 * through a US-locale parser of that form, which reads any time zone's name, and the key
	 * spellings must match on both sides. A non-empty token needs its permissions set too, since
	 * it is copied into a list.
	 */
	private static void initFbToken() {
		if ( userPreferences == null ) {
			userPreferences = Global.totalwar.getSharedPreferences("userData",
					Context.MODE_APPEND);
			userPreferencesEditor = userPreferences.edit();
		}

		String token = userPreferences.getString("access_token", "");
		if (!token.isEmpty()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			String expirationTimeStr = userPreferences.getString("expiration_time", "");
			Date expirationTime = dateFormat.parse(expirationTimeStr, new ParsePosition(0));

			String lastRefreshTimeStr = userPreferences.getString("last_refersh_time", "");
			Date lastRefreshTime = dateFormat.parse(lastRefreshTimeStr, new ParsePosition(0));

			Set<String> permissionsSet = userPreferences.getStringSet("permissions", null);
			List<String> permissions = new ArrayList<String>(permissionsSet); 

			savedFbToken = AccessToken.createFromExistingAccessToken(token, expirationTime, lastRefreshTime, null, permissions);
		}
	}


	static public String getUserName() {
		return userName;
	}

	static public boolean checkLogin() {
		// True only when an active session exists and is open.
		return (Session.getActiveSession() != null) && Session.getActiveSession().isOpened();
	}

	static public void login(int luaFun ) {
		loginCallback = luaFun;
		// A saved token reopens the session without prompting; otherwise the login flow may show
		// its UI because allowLoginUI is true.
		if (savedFbToken != null) {
			Session.openActiveSessionWithAccessToken(Global.totalwar, savedFbToken, statusCallback);
		} else {
			Session.openActiveSession(Global.totalwar, true, statusCallback);
		}
	}

	public static void logout(boolean isCallBack) {
		// Clears the session and in-memory user fields but not the stored token, so savedFbToken
		// still lets the next login skip the prompt; isCallBack is not used.
		if (currentSession != null) {
			currentSession.closeAndClearTokenInformation();
			currentSession = null;
			token = "";
			userName = "";
			userId = "";
		}
	}

	public static void invokeLoginCallback(final int ret) {
		// A zero handler means no login is waiting or it has already been answered, so each login
		// gets at most one reply.
		if ( loginCallback != 0 ) {
			final JSONObject json = new JSONObject();
			try {
				json.put("ret", ret);
				// Only success carries ids, for example
				// {"ret":0,"sessionId":"<token>","userId":"<id>"}; failure sends just {"ret":1}.
				if (ret == 0) {
					json.put("sessionId", token);
					json.put("userId", userId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Global.totalwar.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(loginCallback, json.toString());
					// The Lua function is released and the handler reset after the call, so a
					// later reply cannot reach a freed function.
					Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallback);
					loginCallback = 0;
				}
			});
		}
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Hands the login activity's result to the active session so it can finish opening and
		// fire statusCallback.
		return Session.getActiveSession().onActivityResult(Global.totalwar, requestCode, resultCode, data);
	}

	private static void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			Log.i("facebook", "Logged in...");
			token = session.getAccessToken();

			// The saved fields are the ones initFbToken reads back on the next start; commit
			// writes them before the profile request begins.
			userPreferencesEditor.putString("access_token", token);
			userPreferencesEditor.putString("expiration_time",session.getExpirationDate().toString());
			Date currDate = new Date(System.currentTimeMillis());
			userPreferencesEditor.putString("last_refersh_time", currDate.toString());
			Set<String> permissions = new HashSet<String>(session.getPermissions());
			userPreferencesEditor.putStringSet("permissions", permissions);
			Set<String> declinedPermissions = new HashSet<String>(session.getDeclinedPermissions());
			userPreferencesEditor.putStringSet("declined_permissions", declinedPermissions);
			userPreferencesEditor.commit();

			// The login reply is sent from the profile request's completion, not here.
			fetchUserInfo();
		} else if (state.isClosed()) {
			Log.i("facebook", "Logged out...");
			invokeLoginCallback(1);
		}
		else {
			Log.i("facebook", "Logged unknow state");
		}
	}

	private static void fetchUserInfo() {
		// If currentSession is missing or not open, no request is made and no reply is sent from
		// here.
		if (currentSession != null && currentSession.isOpened()) {
			Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser me,
						Response response) {
					if (response == null || me == null) {
						Log.d("facebook", "fetchUserInfo timeout.");
						invokeLoginCallback(1);
						return;
					}

					// A reply from an older session, after a relogin or logout, is answered as a
					// failure instead of overwriting the current user's name and id.
					if(response.getRequest().getSession() == currentSession) {
						userName = me.getName();
						userId = me.getId();
						Log.d("facebook", "username is " + userName);
						invokeLoginCallback(0);
					} else {
						invokeLoginCallback(1);
					}

				}

			});
			request.executeAsync();
		}
	}
}
