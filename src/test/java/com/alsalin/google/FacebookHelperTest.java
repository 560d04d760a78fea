/*
 * Runs FacebookHelper's screen login, its login from a saved token after a relaunch, and its
 * logout against the test Facebook classes. The login screen is answered with
 * LoginTest.answerLogin, and Lua callbacks are read from the log.
 */
package com.alsalin.google;

import static com.alsalin.google.LoginTest.answerLogin;
import static com.alsalin.totalwar.google.StartTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alsalin.totalwar.google.totalwar;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
	@Test
	public void loginThroughTheScreenThenFromTheSavedTokenThenLogout() {
		// saved dates carry this zone's short name, which is not a US one
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		totalwar activity = Robolectric.buildActivity(totalwar.class).setup().get();
		FacebookHelper.init();
		FacebookHelper.login(51);
		answerLogin(activity, Activity.RESULT_OK, "tok-9", "1009", "Bo Chen");
		// The Lua answer holds only ret, the token as sessionId and userId; the user name comes
		// from getUserName.
		assertTrue(logs("Lua").contains("call 51 {\"ret\":0,\"sessionId\":\"tok-9\",\"userId\":\"1009\"}"));
		assertEquals("Bo Chen", FacebookHelper.getUserName());
		assertTrue(FacebookHelper.checkLogin());

		// after a relaunch the saved token logs in with no screen
		totalwar relaunched = Robolectric.buildActivity(totalwar.class).setup().get();
		FacebookHelper.init();
		assertTrue(FacebookHelper.hasSavedToken());
		FacebookHelper.login(52);
		assertNull(shadowOf(relaunched).getNextStartedActivityForResult());
		assertTrue(logs("Lua").contains("call 52 {\"ret\":0,\"sessionId\":\"tok-9\",\"userId\":\"1009\"}"));
		// logout(true) clears the login state and leaves the user name as an empty string.
		FacebookHelper.logout(true);
		assertFalse(FacebookHelper.checkLogin());
		assertEquals("", FacebookHelper.getUserName());
	}
}
