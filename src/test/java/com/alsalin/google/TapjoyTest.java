/*
 * Checks two GoogleHelper calls after totalwar has started: invokeActionComplete reaches Tapjoy
 * only for action 2, logging the configured action id, and showNotify shows its text as a toast.
 */
package com.alsalin.google;

import static com.alsalin.totalwar.google.StartTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alsalin.totalwar.google.totalwar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TapjoyTest {
	@Before
	public void start() {
		Robolectric.buildActivity(totalwar.class).setup();
	}

	@Test
	public void onlyActionTwoCompletesTheTapjoyAction() {
		// Action 3 must leave no actionComplete line under the Tapjoy tag.
		GoogleHelper.invokeActionComplete(3);
		assertFalse(logs("Tapjoy").contains("actionComplete"));
		GoogleHelper.invokeActionComplete(2);
		assertTrue(logs("Tapjoy").contains("actionComplete YOUR_TAPJOY_ACTION_ID"));
	}

	@Test
	public void showNotifyShowsTheTextInAToast() {
		GoogleHelper.showNotify("Server busy");
		assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
	}
}
