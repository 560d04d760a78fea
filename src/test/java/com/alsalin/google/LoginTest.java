/*
 * Tests GoogleHelper's Facebook login end to end. A cancelled screen, then a screen login that
 * saves its token in the "userData" preferences, then a relaunch that logs in from that token with
 * no screen, then a logout that clears it so the next relaunch needs the screen again.
 */
package com.alsalin.google;

import static com.alsalin.totalwar.google.StartTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alsalin.totalwar.google.totalwar;
import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Facebook login through GoogleHelper; the login screen is answered as the stand-in describes. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Fixed expiry in epoch milliseconds, sent with the login and read back from the saved
	 * preferences as expiration_time_tick.
	 */
	static final long EXPIRES = 1900000000000L;

	/** Answers the login screen that the last login started, as that screen would. */
	public static void answerLogin(totalwar activity, int resultCode, String token, String userId, String userName) {
		// Taking the screen removes it from Robolectric's queue, so each started login screen is
		// answered once; a null from an empty queue fails here.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Session.LOGIN_REQUEST_CODE, screen.requestCode);
		Intent result = new Intent()
			.putExtra(Session.EXTRA_TOKEN, token)
			.putExtra(Session.EXTRA_EXPIRES, EXPIRES)
			.putExtra(Session.EXTRA_PERMISSIONS, new String[] {"public_profile"})
			.putExtra(Session.EXTRA_USER_ID, userId)
			.putExtra(Session.EXTRA_USER_NAME, userName);
		shadowOf(activity).receiveResult(screen.intent, resultCode, result);
	}

	@Test
	public void cancelledThenScreenLoginThenSavedTokenAfterRelaunchThenLogout() {
		totalwar activity = Robolectric.buildActivity(totalwar.class).setup().get();
		assertFalse(GoogleHelper.hasSavedToken());

		GoogleHelper.login(41, true);
		// Cancelled with null extras, the login answers Lua with just {"ret":1} and leaves no
		// platform login.
		answerLogin(activity, Activity.RESULT_CANCELED, null, null, null);
		assertTrue(logs("Lua").contains("call 41 {\"ret\":1}"));
		assertFalse(GoogleHelper.checkPlatformLogin());

		GoogleHelper.login(42, true);
		answerLogin(activity, Activity.RESULT_OK, "tok-7", "1007", "Ann Lee");
		assertTrue(logs("Lua").contains("call 42 {\"ret\":0,\"sessionId\":\"tok-7\",\"userId\":\"1007\"}"));
		assertEquals("Ann Lee", GoogleHelper.getUserName());
		assertTrue(GoogleHelper.checkLogin());
		SharedPreferences saved = activity.getSharedPreferences("userData", Context.MODE_PRIVATE);
		assertEquals("tok-7", saved.getString("access_token", ""));
		assertEquals(EXPIRES, saved.getLong("expiration_time_tick", 0));

		totalwar relaunched = Robolectric.buildActivity(totalwar.class).setup().get();
		// Only the saved preferences survive the relaunch, and they are enough for hasSavedToken.
		assertTrue(GoogleHelper.hasSavedToken());
		GoogleHelper.login(43, true);
		assertNull(shadowOf(relaunched).getNextStartedActivityForResult());
		assertTrue(logs("Lua").contains("call 43 {\"ret\":0,\"sessionId\":\"tok-7\",\"userId\":\"1007\"}"));

		GoogleHelper.logout(true);
		assertFalse(GoogleHelper.checkLogin());
		assertEquals("", GoogleHelper.getUserName());
		// The default "x" shows that logout stores an empty token rather than leaving the old one.
		assertEquals("", saved.getString("access_token", "x"));

		// after logout a relaunch has no saved token, so login shows the screen again
		totalwar afterLogout = Robolectric.buildActivity(totalwar.class).setup().get();
		GoogleHelper.login(44, true);
		// A started screen proves that login fell back to the screen because no token was saved.
		assertNotNull(shadowOf(afterLogout).getNextStartedActivityForResult());
	}
}
