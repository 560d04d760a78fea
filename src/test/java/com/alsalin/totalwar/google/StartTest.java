/*
 * Checks what starting totalwar sets up and the TotalwarHelper and GoogleHelper calls that act on
 * the platform: clipboard, push alias, video playback, opening a URL, the confirm dialog, restart
 * scheduling and device strings. A fresh activity is built before each test. logs is shared with
 * the other test classes to read what reached Lua, JPush or Tapjoy through Robolectric's log
 * capture.
 */
package com.alsalin.totalwar.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.alsalin.common.Global;
import com.alsalin.common.TotalwarHelper;
import com.alsalin.google.GoogleHelper;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private totalwar activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(totalwar.class).setup().get();
	}

	/**
	 * Idles the main looper first so that posted callbacks have run and logged, then joins every
	 * message under the tag, one per line. Earlier messages of the same test are included, which
	 * is why each test uses its own callback numbers.
	 */
	public static String logs(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void startSetsGlobalAndSetsUpBilling() {
		assertSame(activity, Global.totalwar);
		assertNotNull(Global.clipboard);
		// Global.intent must aim at VideoActivity, since playVideo starts it.
		assertEquals(VideoActivity.class.getName(), Global.intent.getComponent().getClassName());
		GoogleHelper.pay("{\"roleId\":\"r1\",\"itemId\":\"10001\"}", 3);
		// pay opens the purchase screen right after setup, so billing is ready by the end of
		// onCreate.
		assertEquals(GoogleHelper.RC_REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void copyTextPutsTheTextOnTheClipboard() {
		TotalwarHelper.copyText("invite-42");
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is read through the newer ClipboardManager, which is the same system
		// service the activity stored.
		assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void setAliasGoesToThePushService() {
		TotalwarHelper.setAlias("hero7");
		assertTrue(logs("JPush").contains("setAlias hero7"));
	}

	@Test
	public void playVideoPlaysThePathFullScreenAndClosesWhenDone() {
		TotalwarHelper.playVideo("raw/intro");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The video screen is built from the exact intent that playVideo started.
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("android.resource://com.alsalin.totalwar.glory/raw/intro", shadowOf(view).getVideoURIString());
		assertTrue(view.isPlaying());
		// Firing the completion listener by hand stands for the end of the video, which must
		// finish the screen.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		assertTrue(video.isFinishing());
	}

	@Test
	public void openURLStartsAViewIntent() {
		TotalwarHelper.openURL("https://example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/news"), intent.getData());
	}

	@Test
	public void messageBoxYesCallsLuaAndNoOnlyCloses() {
		TotalwarHelper.messageBox("Leave the battle?", true, 21);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(com.alsalin.totalwar.glory.R.string.sure), shadowOf(dialog).getTitle().toString());
		assertEquals("Leave the battle?", shadowOf(dialog).getMessage().toString());
		// The negative button only dismisses the dialog; Lua must not hear onMsgOk.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(logs("Lua").contains("onMsgOk"));
		assertFalse(dialog.isShowing());

		TotalwarHelper.messageBox("Leave the battle?", true, 22);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button passes the callback number, here 22, to Lua's onMsgOk.
		assertTrue(logs("Lua").contains("onMsgOk 22"));
	}

	@Test
	public void restartSetsTheRelaunchAndExits() {
		SecurityManager previous = System.getSecurityManager();
		// Allows every permission but turns System.exit into a SecurityException carrying the
		// status, so restart can exit without ending the test JVM. The finally block puts the
		// previous manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		long before = System.currentTimeMillis();
		try {
			TotalwarHelper.restart();
			fail("restart did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The relaunch alarm must fall 2000 ms after the call, between 2000 ms after the start
		// time and 2000 ms after now.
		assertTrue(alarm.triggerAtTime >= before + 2000 && alarm.triggerAtTime <= System.currentTimeMillis() + 2000);
		assertEquals(totalwar.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void deviceStrings() {
		ShadowBuild.setModel("SM-G930 F");
		// Both the dash and the space in "SM-G930 F" become underscores, giving "SM_G930_F".
		assertEquals("SM_G930_F", TotalwarHelper.getDeviceMode());
		assertEquals("SM_G930_F", GoogleHelper.getDeviceMode());
		String mac = GoogleHelper.getMac();
		// The id is "GOOGLE" followed by a lowercase UUID, and a second call must give the same
		// value.
		assertTrue(mac, mac.matches("GOOGLE[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}"));
		assertEquals(mac, GoogleHelper.getMac());
	}
}
