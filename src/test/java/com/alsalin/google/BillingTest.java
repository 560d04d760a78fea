/*
 * Drives GoogleHelper's Google Play payment path under Robolectric against the test IabHelper,
 * whose static lists play the store. A typical test stocks the store, starts totalwar, calls pay,
 * answers the purchase screen through the activity's result, and reads what reached Lua from the
 * "Lua" log tag. The tests check the JSON handed to Lua, the order cache's lock and resend rules,
 * and the saved retry of consumes that fail.
 */
package com.alsalin.google;

import static com.alsalin.totalwar.google.StartTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alsalin.totalwar.glory.R;
import com.alsalin.totalwar.google.totalwar;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Google Play purchases and the order resend loop; the tests play the store and its screen. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	static final String PAY_INFO = "{\"roleId\":\"r1\",\"itemId\":\"10001\"}";
	static final String PURCHASE = "{\"orderId\":\"GPA.1234\",\"productId\":\"10001\",\"purchaseToken\":\"pt-1\"}";
	static final String SIGNATURE = "c2ln+/=";

	/**
	 * IabHelper's lists are static and outlive each test, so they are emptied first; only product
	 * 10001 is stocked, at $0.99, which is 990000 micros in USD, and the paid test expects those
	 * three values back.
	 */
	@Before
	public void stock() throws Exception {
		IabHelper.products.clear();
		IabHelper.heldPurchases.clear();
		IabHelper.products.add(new SkuDetails("{\"productId\":\"10001\",\"price\":\"$0.99\",\"price_amount_micros\":\"990000\",\"price_currency_code\":\"USD\"}"));
	}

	/**
	 * Takes the purchase screen that pay started off Robolectric's queue, checks that it was
	 * opened with GoogleHelper.RC_REQUEST, and returns PURCHASE and SIGNATURE with the given
	 * result code; IabHelper reports a purchase only for RESULT_OK with both extras present.
	 */
	static void answerPurchase(totalwar activity, int resultCode) {
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GoogleHelper.RC_REQUEST, screen.requestCode);
		Intent result = new Intent()
			.putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, PURCHASE)
			.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, SIGNATURE);
		shadowOf(activity).receiveResult(screen.intent, resultCode, result);
	}

	/**
	 * The prefix ends in a space, so luaCall(3) does not match a "call 33 {...}" line. Returns the
	 * JSON after the first matching line, and throws an AssertionError if Lua never got that
	 * callback.
	 */
	static JSONObject luaCall(int function) throws Exception {
		String prefix = "call " + function + " ";
		for (String line : logs("Lua").split("\n")) {
			if (line.startsWith(prefix)) {
				return new JSONObject(line.substring(prefix.length()));
			}
		}
		throw new AssertionError("Lua function " + function + " was not called");
	}

	@Test
	public void payAnsweredUnpaidGivesRet1() throws Exception {
		totalwar activity = Robolectric.buildActivity(totalwar.class).setup().get();
		GoogleHelper.pay(PAY_INFO, 31);
		// A cancelled screen makes IabHelper report a failure with no purchase, which reaches Lua
		// as ret 1 with an error text.
		answerPurchase(activity, Activity.RESULT_CANCELED);
		JSONObject answer = luaCall(31);
		assertEquals(1, answer.getInt("ret"));
		assertTrue(answer.getString("error").startsWith("Error purchasing: "));
	}

	@Test
	public void payWithoutBillingGivesRet1AndTheToast() throws Exception {
		ActivityController<totalwar> controller = Robolectric.buildActivity(totalwar.class).setup();
		// destroy runs GoogleHelper.onDestroy, so the pay after it finds billing gone.
		controller.destroy();
		GoogleHelper.pay(PAY_INFO, 32);
		assertEquals(1, luaCall(32).getInt("ret"));
		assertEquals(controller.get().getString(R.string.payNotInited), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidPurchaseIsReportedCachedResentAndDeleted() throws Exception {
		totalwar activity = Robolectric.buildActivity(totalwar.class).setup().get();
		GoogleHelper.pay(PAY_INFO, 33);
		// The consume after a paid purchase succeeds only if the store holds that purchase, and
		// the store lets it go when consumed, so the list is empty afterwards.
		IabHelper.heldPurchases.add(new Purchase(PURCHASE, SIGNATURE));
		answerPurchase(activity, Activity.RESULT_OK);

		JSONObject answer = luaCall(33);
		assertEquals(0, answer.getInt("ret"));
		assertEquals("GPA.1234", answer.getString("orderId"));
		// SIGNATURE contains +, / and =, so its URL encoding differs from the raw text; this shows
		// that Lua gets both fields encoded as UTF-8.
		assertEquals(URLEncoder.encode(SIGNATURE, "utf-8"), answer.getString("signature"));
		assertEquals(URLEncoder.encode(PURCHASE, "utf-8"), answer.getString("purchaseData"));
		assertEquals("$0.99", answer.getString("price"));
		assertEquals("990000", answer.getString("priceAmountMicros"));
		assertEquals("USD", answer.getString("priceCurrencyCode"));
		assertEquals(GoogleHelper.getDeviceMode(), answer.getString("device"));
		assertTrue(IabHelper.heldPurchases.isEmpty());

		// an order that Lua could not deliver is unlocked, and the loop resends it
		GoogleHelper.unlockOrder("GPA.1234");
		GoogleHelper.setSendOrderCallback(34);
		GoogleHelper.startSendOrder("r1");
		// Polls at most 50 times at 100 ms each, about 5 seconds, because the resend does not
		// answer at once; each logs call also idles the main looper.
		for (int i = 0; i < 50 && !logs("Lua").contains("call 34 "); i++) {
			Thread.sleep(100);
		}
		GoogleHelper.stopSendOrder();
		// The resend must give Lua exactly the JSON of the first answer.
		assertEquals(answer.toString(), luaCall(34).toString());

		GoogleHelper.deleteOrderFromCache("GPA.1234");
		// A fresh OrderCache reads the deleted order as "", so the cache's contents outlive any
		// one instance.
		assertEquals("", new OrderCache().getOrderInfo("GPA.1234"));
	}

	@Test
	public void unlockedOrderIsOfferedAgainUntilItsFourthUnlock() {
		Robolectric.buildActivity(totalwar.class).setup();
		GoogleHelper.pay(PAY_INFO, 36);
		OrderCache cache = new OrderCache();
		// Each lock makes the order unsendable. Unlocks 1 to 3 make it sendable again, and the
		// fourth unlock leaves it blocked.
		for (int unlocks = 1; unlocks <= 4; unlocks++) {
			cache.addOrderIdTolock("GPA.5");
			assertFalse(cache.checkOrderCanbeSend("GPA.5"));
			GoogleHelper.unlockOrder("GPA.5");
			assertEquals(unlocks < 4, cache.checkOrderCanbeSend("GPA.5"));
		}
		// another pay for the same role keeps the counts
		GoogleHelper.pay(PAY_INFO, 37);
		// The second pay uses the same roleId r1, and the order is still blocked after the fourth
		// unlock.
		assertFalse(cache.checkOrderCanbeSend("GPA.5"));
	}

	@Test
	public void setupConsumesHeldPurchasesAndRetriesFailedConsumes() throws Exception {
		// Product 10002 is held before start, so the setup done in onCreate must consume it.
		IabHelper.heldPurchases.add(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"10002\"}", "s"));
		totalwar activity = Robolectric.buildActivity(totalwar.class).setup().get();
		// Called only to idle the main looper so the posted consume callbacks run.
		logs("Lua");
		assertTrue(IabHelper.heldPurchases.isEmpty());

		// a purchase that the store no longer holds fails to consume and is saved
		GoogleHelper.pay(PAY_INFO, 35);
		// PURCHASE is not in heldPurchases here, so its consume fails and the purchase is written
		// to the "purchases" preferences as entry 0, with a count of 1.
		answerPurchase(activity, Activity.RESULT_OK);
		logs("Lua");
		SharedPreferences purchases = activity.getSharedPreferences("purchases", Context.MODE_PRIVATE);
		assertEquals(1, purchases.getInt("purchasenum", 0));
		assertEquals(PURCHASE, purchases.getString("purchase0jsoninfo", ""));

		// the next setup consumes it again: it fails and is saved anew while the store lacks it
		Robolectric.buildActivity(totalwar.class).setup();
		logs("Lua");
		assertEquals(1, purchases.getInt("purchasenum", 0));
		// Once the store holds it, the next setup's consume succeeds and the saved count drops to
		// 0.
		IabHelper.heldPurchases.add(new Purchase(PURCHASE, SIGNATURE));
		Robolectric.buildActivity(totalwar.class).setup();
		logs("Lua");
		assertTrue(IabHelper.heldPurchases.isEmpty());
		assertEquals(0, purchases.getInt("purchasenum", 0));
	}
}
