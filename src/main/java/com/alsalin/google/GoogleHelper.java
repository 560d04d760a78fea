/*
 * Connects a Cocos2d-x Lua game to Google Play in-app billing, Facebook login and Tapjoy, and
 * reports each result to Lua as a JSON string through function ids held by Cocos2dxLuaJavaBridge.
 * For a purchase, pay launches the billing flow on the UI thread. mPurchaseFinishedListener then
 * starts consumption, caches and locks the order in orderCache, and calls the pay callback on the
 * GL thread. A thread created by startSendOrder re-sends unlocked cached orders to the order
 * callback every ten seconds until stopSendOrder sets its flag. Lua releases orders through
 * unlockOrder and deleteOrderFromCache. Facebook tokens are written to the "userData" preferences
 * by onSessionStateChange and read back by initFbToken, so init has to run before login because
 * only it creates the preferences editor.
 */
package com.alsalin.google;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabException;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.facebook.AccessToken;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.alsalin.common.Global;
import com.alsalin.totalwar.glory.R;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleHelper {

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * App id and key passed to TapjoyConnect.requestTapjoyConnect in initTapJoySDK.
	 */
	private static final String tapJoyAppid = "YOUR_TAPJOY_APP_ID";
	private static final String tapJoyTag = "TapJoy";
	private static final String tapJoyAppKey = "YOUR_TAPJOY_APP_KEY";
	/**
	 * Lua function ids from Cocos2dxLuaJavaBridge; invokeLoginCallback treats a loginCallback of 0
	 * as nothing registered.
	 */
	public static int loginCallback = 0;
	public static int payCallback = 0;
	public static int sendOrderCallback = 0;
	/**
	 * Activity request code for the billing purchase flow; onActivityResult offers every result to
	 * mHelper before Facebook.
	 */
	public static int RC_REQUEST = 10001;
	/**
	 * Access token of the open Facebook session, sent to Lua as sessionId on a successful login.
	 */
	public static String token = "";
	public static String userName = "";
	public static String userId = "";
	public static String signature = "";
	public static String payToken = "";

	/**
	 * SKU of the item most recently requested through pay.
	 */
	private static String purchasedItemId;

	/**
	 * Session last reported to statusCallback; fetchUserInfo compares a response's session against
	 * it to reject results from an older session.
	 */
	private static Session currentSession = null;

	/**
	 * Set when a session opens; checkLogin needs it and an open active session together.
	 */
	private static boolean platformLogin = false;
	private static Handler handler = new Handler();
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static boolean tapjoyInited = false;

	/**
	 * Inventory loaded with SKU details during billing setup; the purchase listener reads prices
	 * from it, so it must be loaded before a purchase completes.
	 */
	private static Inventory inventory = null;
	/**
	 * SKU ids queried at setup; initGooglePlaySDK(String) also treats a non-empty list as "already
	 * set up".
	 */
	private static ArrayList<String> items = new ArrayList<String>();
	private static IabHelper mHelper = null;
	private static boolean googlePlayInited = false;
	/**
	 * "purchases" preferences holding consumptions that failed, stored as purchase{i}signature and
	 * purchase{i}jsoninfo with the count under purchasenum.
	 */
	private static SharedPreferences sPreferences;
	private static SharedPreferences.Editor sEditor;

	/**
	 * "userData" preferences holding the Facebook token, its expiry and refresh ticks, and
	 * permission sets.
	 */
	private static SharedPreferences userPreferences = null;
	private static SharedPreferences.Editor userPreferencesEditor = null;

	public static AccessToken savedFbToken = null;

	/**
	 * Loop flag of the send thread; it is written on the UI thread and read on the send thread.
	 */
	private static boolean stoppedSendOrder = false;
	
	static Thread sendThread = null;
	private static OrderCache orderCache = new OrderCache();
	
	/**
	 * A failed consumption is persisted by saveConsumeFailed, so consumeDelayPurchase retries it
	 * at the next billing setup.
	 */
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("google pay", "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (result.isSuccess()) {
				Log.d("google pay", "Consumption successful. Provisioning.");
			} else {
				Log.d("google pay", "Error while consuming: " + result);
				saveConsumeFailed(purchase);
			}

			Log.d("google pay", "End consumption flow.");
		}
	};

	/**
	 * A failure sends {"ret":1,"error":...} to Lua. A success builds the order JSON, caches the
	 * order and reports it.
	 */
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("google pay", "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				Log.d("google pay", "Error purchasing: " + result);
				try {
					JSONObject json = new JSONObject();
					json.put("ret", 1);
					json.put("error", "Error purchasing: " + result);
					invokePayCallback(json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.d("google pay", "Purchase successful.");
				// Consumption runs asynchronously and its outcome goes only to
				// mConsumeFinishedListener, so the order is reported to Lua whether or not
				// consumption succeeds.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				JSONObject json = new JSONObject();
				try {
					
					String signature = purchase.getSignature();
					String productId = purchase.getSku();
					String purchaseData = purchase.getOriginalJson();
					JSONObject gPayJson = new JSONObject(purchaseData);
					String orderId = gPayJson.getString("orderId");
					// Price, micros amount and currency come from the inventory queried at setup,
					// not from the purchase itself.
					SkuDetails sku = inventory.getSkuDetails(productId);
					String price = sku.getPrice();
					String priceAmountMicros = sku.getPriceAmountMicros();
					String priceCurrencyCode = sku.getPriceCurrencyCode();

					// The same URL-encoded signature and purchase data go into both the callback
					// JSON and the cache, so a later re-send carries identical fields.
					String enSig = URLEncoder.encode(signature, "utf-8");
					String enPurchaseData = URLEncoder.encode(purchaseData, "utf-8");
					json.put("ret", 0);
					json.put("orderId", orderId);
					json.put("signature", enSig);
					json.put("purchaseData", enPurchaseData);
					json.put("price", price);
					json.put("priceAmountMicros", priceAmountMicros);
					json.put("priceCurrencyCode", priceCurrencyCode);
					json.put("device", getDeviceMode());

					Log.d("google pay", "encoded json is " + json.toString());
					// The order is locked before it is cached and reported, so the send thread
					// skips it while checkOrderCanbeSend refuses it; Lua frees it with
					// unlockOrder.
					orderCache.addOrderIdTolock(orderId);
					orderCache.addOrderToCache(orderId, enSig, enPurchaseData, price, priceAmountMicros, priceCurrencyCode, GoogleHelper.getDeviceMode());
					invokePayCallback(json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Records the session before handling its state, because fetchUserInfo reads currentSession.
	 */
	private static Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			currentSession = session;
			onSessionStateChange(session, state, exception);
		}
	};

	public static void init() {
		initFbToken();
	}

	/**
	 * Uses the fixed SKU list; initGooglePlaySDK(String) is the route for a list supplied by Lua.
	 */
	public static void initSDK() {
		initGooglePlaySDK();
		initTapJoySDK();
	}

	public static boolean hasSavedToken() {
		if (savedFbToken != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * initFbToken treats an empty access_token as no token, so blanking that one key is enough.
	 * The expiry and permission keys are left in place.
	 */
	public static void clearFbToken() {
		if (userPreferencesEditor != null) {
			userPreferencesEditor.putString("access_token", "");
			userPreferencesEditor.commit();
		}

		savedFbToken = null;
	}

	public static void setSendOrderCallback(int funcId) {
		sendOrderCallback = funcId;
	}

	/**
	 * Selects the order cache for the given id, as pay does with roleId. Each call creates and
	 * starts a new thread.
	 */
	public static void startSendOrder(String nuid) {
		
		orderCache.setCache(nuid);
		

		sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag is reset inside the thread, so a start that follows a stop runs the
				// loop again.
				stoppedSendOrder = false;
				while (stoppedSendOrder == false) {
					Log.d("google play", "order related, startSendOrder processing...");
					// The keys of this JSON object name the cached orders; the full details of
					// each order come from getOrderInfo.
					String orders = orderCache.getOrderJSON();
					Log.d("google play", "order related, log 1");
					if (orders != "") {
						Log.d("google play", "order related, log 2");
						try {
							Log.d("google play", "order related, log 3");
							JSONObject json = new JSONObject(orders);
							Log.d("google play", "order related, log 4");
							Iterator<String> keys = json.keys();
							Log.d("google play", "order related, log 5");
							while (keys.hasNext()) {
								Log.d("google play", "order related, log 6");
								String order = keys.next();
								Log.d("google play", "order related, log 7");
								String orderInfo = orderCache.getOrderInfo(order);
								Log.d("google play", "order related, log 8");
								if (!orderInfo.isEmpty()) {
									Log.d("google play", "order related, log 9");
									JSONObject njson = new JSONObject(orderInfo);
									Log.d("google play", "order related, log 10");
									String orderId = njson.getString("orderId");
									Log.d("google play", "order related, log 11");
									// An order is locked just before it is sent, so later passes
									// skip it until Lua calls unlockOrder or deletes it.
									if (orderCache.checkOrderCanbeSend(orderId)) {
										Log.d("google play", "order related, log 12");
										orderCache.addOrderIdTolock(orderId);
										Log.d("google play", "order related, log 13");
										try {
											// Sends within one pass are spaced 100 ms apart.
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Log.d("google play", "order related, log 14");
										sendOrderToLua(orderInfo);
									} else {
										Log.d("google play", "order related, order cannot be sent :" + orderId);
									}
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					try {
						// The flag is checked only at the top of the loop, so after stopSendOrder
						// the thread can still sleep for up to 10 s before it exits.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		sendThread.start();
	}

	/**
	 * Only sets the flag and drops the reference; the running thread finishes its current pass and
	 * sleep first.
	 */
	public static void stopSendOrder() {
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stoppedSendOrder = true;
				if (sendThread != null) {
					sendThread = null;
				}
				Log.d("order related", "order related stop send order");
			}
		});

	}

	/**
	 * Unlike the pay and login callbacks, this callback is never released, so the same Lua
	 * function receives every re-sent order.
	 */
	public static void sendOrderToLua(final String orderInfo) {
		Global.totalwar.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sendOrderCallback, orderInfo);
			}
		});
	}

	public static void unlockOrder(String orderId) {
		orderCache.deleteOrderFromlock(orderId);
	}

	public static void deleteOrderFromCache(String orderId) {
		orderCache.deleteOrderFromCache(orderId);
	}

	/**
	 * Registers 15 fixed SKU ids, then runs the same setup as the string variant.
	 */
	private static void initGooglePlaySDK() {
		items.add("10001");
		items.add("10002");
		items.add("10003");
		items.add("10004");
		items.add("10005");

		items.add("20004");
		items.add("20005");
		items.add("20006");

		items.add("30001");
		items.add("30003");
		items.add("30004");
		items.add("30005");

		items.add("40001");
		items.add("40002");
		items.add("40003");

		sPreferences = Global.totalwar.getSharedPreferences("purchases", Context.MODE_APPEND);
		sEditor = sPreferences.edit();

		mHelper = new IabHelper(Global.totalwar, BASE64_PUBLIC_KEY);
		mHelper.enableDebugLogging(true);

		// On success, inventory is queried synchronously with details. Owned purchases are
		// consumed, saved failures are retried, and only then is googlePlayInited set. On a failed
		// setup none of this runs, inventory stays null and googlePlayInited stays false.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("google play", "Setup finished.");

				if (!result.isSuccess()) {
					Log.e("google play", "Problem setting up in-app billing" + result);
				} else {
					try {
						// An IabException leaves inventory null, yet setup continues and is still
						// marked as done.
						inventory = mHelper.queryInventory(true, items);
					} catch (IabException e) {
						e.printStackTrace();
					}

					queryUnSavedPurchase();
					consumeDelayPurchase();
					googlePlayInited = true;
					Log.d("google play", "Setup successfully.");
				}
			}
		});
	}

	/**
	 * itemsStr is pipe-separated, for example "10001|10002" gives two SKUs. The pipe is escaped
	 * because split takes a regex. The body runs only while items is empty, so a second call does
	 * nothing.
	 */
	public static void initGooglePlaySDK(String itemsStr) {
		if (items.isEmpty()) {
			String[] itemsArray = itemsStr.split("\\|");
			for (int i = 0; i < itemsArray.length; i++) {
				items.add(itemsArray[i]);
			}

			sPreferences = Global.totalwar.getSharedPreferences("purchases", Context.MODE_APPEND);
			sEditor = sPreferences.edit();

			mHelper = new IabHelper(Global.totalwar, BASE64_PUBLIC_KEY);
			mHelper.enableDebugLogging(true);

			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d("google play", "Setup finished.");

					if (!result.isSuccess()) {
						Log.e("google play", "Problem setting up in-app billing" + result);
					} else {
						try {
							inventory = mHelper.queryInventory(true, items);
						} catch (IabException e) {
							e.printStackTrace();
						}

						queryUnSavedPurchase();
						consumeDelayPurchase();
						googlePlayInited = true;
						Log.d("google play", "Setup successfully.");
					}
				}
			});
		}
	}

	/**
	 * Connection runs asynchronously: success sets tapjoyInited, and failure also shows a toast.
	 */
	private static void initTapJoySDK() {
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("enable_logging", "true");
		TapjoyConnect.requestTapjoyConnect(Global.totalwar.getApplicationContext(), tapJoyAppid, tapJoyAppKey, connectFlags, new TapjoyConnectNotifier() {
			@Override
			public void connectFail() {
				Log.e(tapJoyTag, "failed to connect to TapJoy service.");
				showNotify("failed to connect to TapJoy service.");
			}

			@Override
			public void connectSuccess() {
				Log.e(tapJoyTag, "connect to TapJoy service finished.");
				tapjoyInited = true;
			}
		});
	}

	/**
	 * A token is rebuilt only when one is saved and both tick values are non-zero. Any exception
	 * leaves savedFbToken null; a missing permissions set throws in the ArrayList constructor and
	 * ends up there too.
	 */
	private static void initFbToken() {
		if (userPreferences == null) {
			userPreferences = Global.totalwar.getSharedPreferences("userData", Context.MODE_APPEND);
			userPreferencesEditor = userPreferences.edit();
		}

		// This local variable shadows the static token field, which is set only by
		// onSessionStateChange.
		String token = userPreferences.getString("access_token", "");
		try {
			long expirationTimeTick = userPreferences.getLong("expiration_time_tick", 0);
			// The key spelling has to match the one written in onSessionStateChange, or the tick
			// reads as 0 and no token is rebuilt.
			long lastRefreshTimeTick = userPreferences.getLong("last_refersh_time_tick", 0);
			if (!token.isEmpty() && expirationTimeTick != 0 && lastRefreshTimeTick != 0) {
				Date expirationTime = new Date(expirationTimeTick);
				Date lastRefreshTime = new Date(lastRefreshTimeTick);
				Set<String> permissionsSet = userPreferences.getStringSet("permissions", null);

				ArrayList<String> permissions = new ArrayList<String>(permissionsSet);
				savedFbToken = AccessToken.createFromExistingAccessToken(token, expirationTime, lastRefreshTime, null, permissions);
			}
		} catch (Exception e) {
			savedFbToken = null;
		}
	}

	/**
	 * Only id 2 maps to a Tapjoy action; other ids do nothing. The log line runs at once, before
	 * the UI-thread task.
	 */
	public static void invokeActionComplete(final int id) {
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (id) {
					case 2 :
						TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
						break;
					default :
						break;
				}
			}
		});
		Log.d(tapJoyTag, "invoke action complete : " + id);
	}

	/**
	 * Rebuilds each saved purchase from its JSON and signature and starts consuming it. An entry
	 * that cannot be parsed, such as an empty string, is logged and skipped.
	 */
	private static void consumeDelayPurchase() {
		int counts = sPreferences.getInt("purchasenum", 0);
		String strkey = null;
		Log.d("google pay", "items wait for consume count : " + counts);
		for (int i = 0; i < counts; i++) {
			strkey = "purchase" + String.valueOf(i) + "signature";

			String strSignature = sPreferences.getString(strkey, "");

			strkey = "purchase" + String.valueOf(i) + "jsoninfo";
			String strJsonInfo = sPreferences.getString(strkey, "");

			try {
				Purchase saveValue = new Purchase(strJsonInfo, strSignature);
				mHelper.consumeAsync(saveValue, mConsumeFinishedListener);
			} catch (Exception e) {
				Log.d("google pay", "Error consume again: id" + String.valueOf(i) + "message" + e.getMessage());
			}

		}
		// The whole "purchases" file is cleared once every retry has been started, whatever each
		// retry's outcome.
		sEditor.clear();
		sEditor.commit();
	}

	private static void queryUnSavedPurchase() {
		// Queries owned purchases without SKU details and consumes every one. These purchases are
		// not reported to Lua.
		mHelper.queryInventoryAsync(false, new ArrayList<String>(), new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result == null || inv == null) {
					return;
				}
				List<Purchase> purchases = inv.getAllPurchases();
				for (Purchase purchase : purchases) {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		});

	}

	/**
	 * Appends into the next free slot. For example, with purchasenum 2 it writes
	 * purchase2signature and purchase2jsoninfo and sets purchasenum to 3. Slots 0 to 5 are the
	 * only ones used.
	 */
	private static void saveConsumeFailed(Purchase purchase) {
		int counts = sPreferences.getInt("purchasenum", 0);

		if (counts >= 6) { // don't save more than six.
			return;
		}

		String strkey = null;

		strkey = "purchase" + String.valueOf(counts) + "signature";
		sEditor.putString(strkey, purchase.getSignature());

		strkey = "purchase" + String.valueOf(counts) + "jsoninfo";
		sEditor.putString(strkey, purchase.getOriginalJson());
		sEditor.putInt("purchasenum", counts + 1);
		sEditor.commit();
	}

	public static void onDestroy() {

		if (mHelper != null) {
			mHelper.dispose();
		}
	}

	public static String getUserName() {
		return userName;
	}

	/**
	 * True only when an active Facebook session is open and platformLogin is also set.
	 */
	public static boolean checkLogin() {
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened() && platformLogin) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkPlatformLogin() {
		return platformLogin;
	}

	/**
	 * A saved token opens the session without UI; otherwise openActiveSession is allowed to show
	 * the login UI. Results arrive through statusCallback.
	 */
	public static void login(int loginCallback, boolean needUI) {

		GoogleHelper.loginCallback = loginCallback;
		if (savedFbToken != null) {
			Session.openActiveSessionWithAccessToken(Global.totalwar, savedFbToken, statusCallback);
		} else {
			Session.openActiveSession(Global.totalwar, true, statusCallback);
		}
	}

	/**
	 * Resets the cached user fields only when a session is known. The token in preferences is
	 * cleared when the close reaches onSessionStateChange.
	 */
	public static void logout(boolean clearCache) {
		if (currentSession != null) {
			currentSession.closeAndClearTokenInformation();
			currentSession = null;
			token = "";
			userName = "";
			userId = "";
			platformLogin = false;
		}
	}

	/**
	 * ret 0 adds sessionId and userId. The callback is released and reset to 0 on the GL thread,
	 * so each login reports once.
	 */
	public static void invokeLoginCallback(final int code) {

		if (loginCallback != 0) {
			final JSONObject json = new JSONObject();
			try {
				json.put("ret", code);
				if (code == 0) {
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
					Cocos2dxLuaJavaBridge.releaseLuaFunction(loginCallback);
					loginCallback = 0;
				}
			});
		}
	}

	/**
	 * The billing helper gets the result first; otherwise it goes to the active Facebook session.
	 * Both mHelper and the active session must be non-null.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("onActivityResult", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Session.getActiveSession().onActivityResult(Global.totalwar, requestCode, resultCode, data);
		} else {
			Log.d("onActivityResult", "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * An opened state persists the token data and leaves the callback to fetchUserInfo. A closed
	 * state clears the token and reports ret 1. Any other state clears the token without a
	 * callback.
	 */
	private static void onSessionStateChange(final Session session, final SessionState state, final Exception exception) {

		if (state.isOpened()) {
			Log.i("facebook", "Logged in...");
			token = session.getAccessToken();

			userPreferencesEditor.putString("access_token", token);
			userPreferencesEditor.putString("expiration_time", session.getExpirationDate().toString());
			// The tick values are what initFbToken uses to rebuild the token; the string forms are
			// stored only alongside them.
			userPreferencesEditor.putLong("expiration_time_tick", session.getExpirationDate().getTime());

			Date currDate = new Date(System.currentTimeMillis());

			userPreferencesEditor.putString("last_refersh_time", currDate.toString());
			userPreferencesEditor.putLong("last_refersh_time_tick", currDate.getTime());

			// Copied into HashSets because putStringSet takes a Set.
			Set<String> permissions = new HashSet<String>(session.getPermissions());
			userPreferencesEditor.putStringSet("permissions", permissions);

			Set<String> declinedPermissions = new HashSet<String>(session.getDeclinedPermissions());
			userPreferencesEditor.putStringSet("declined_permissions", declinedPermissions);

			userPreferencesEditor.commit();
			platformLogin = true;
			fetchUserInfo();

		} else if (state.isClosed()) {
			Log.i("facebook", "Logged out...");
			platformLogin = false;
			clearFbToken();
			invokeLoginCallback(1);
		} else {
			Log.i("facebook", "Logged unknow state");
			platformLogin = false;
			clearFbToken();
		}
	}

	/**
	 * Nothing happens when there is no open session, so the pending login callback is not called.
	 */
	private static void fetchUserInfo() {
		if (currentSession != null && currentSession.isOpened()) {
			Request request = Request.newMeRequest(currentSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser me, Response response) {
					if (response != null && me != null) {
						if (response.getError() != null) {
							Log.d("facebook", "error get fetch user info from server : " + response.getError().getErrorMessage());
							invokeLoginCallback(1);
						} else {
							// A response for a session that is no longer current reports failure
							// instead of overwriting the user fields.
							if (response.getRequest().getSession() == currentSession) {
								userName = me.getName();
								userId = me.getId();
								Log.d("facebook", "username is " + userName);
								invokeLoginCallback(0);
								platformLogin = true;
							} else {
								invokeLoginCallback(1);
							}
						}
					} else {
						// A null response or null user is treated as a timeout: a toast is shown
						// and failure is reported.
						Log.d("facebook", "fetchUserInfo timeout.");
						showNotify(R.string.fetchFbInfoFailed);
						invokeLoginCallback(1);
					}
				}
			});
			request.executeAsync();
		}
	}

	/**
	 * payInfo must hold roleId and itemId, for example {"roleId":"r1","itemId":"10001"}. Malformed
	 * JSON is only printed, so no callback is made.
	 */
	public static void pay(final String payInfo, final int payCallback) {
		GoogleHelper.payCallback = payCallback;

		Log.d("google pay", "Pay request string : " + payInfo);

		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(payInfo);
					orderCache.setCache(json.getString("roleId"));
					purchasedItemId = json.getString("itemId");
					mHelper.launchPurchaseFlow(Global.totalwar, purchasedItemId, RC_REQUEST, mPurchaseFinishedListener);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.e("google pay", e.getMessage());
					JSONObject payJson = new JSONObject();
					try {
						payJson.put("ret", 1);
						payJson.put("error", e.getMessage());
						invokePayCallback(payJson.toString());
						showNotify(R.string.payNotInited);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Releases the Lua function after one call, so every pay needs a newly registered callback.
	 */
	private static void invokePayCallback(final String arg) {
		Global.totalwar.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payCallback, arg);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(payCallback);
			}
		});

	}

	public static void showNotify(final String arg) {
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Global.totalwar, arg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static void showNotify(final int resId) {
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Global.totalwar, resId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Spaces and hyphens become underscores, so "AB CD-1" becomes "AB_CD_1".
	 */
	public static String getDeviceMode() {
		return Build.MODEL.replace(' ', '_').replace('-', '_');
	}

	/**
	 * Builds "35" plus seven digits, each a Build field's length mod 10; a BOARD of 12 characters
	 * gives 2. Hashes of that string and of the serial form a UUID prefixed with "GOOGLE". No
	 * network interface is read.
	 */
	public static String getMac() {
		String m_szDevIDShort = "35" +
				Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;

		String serial = null;
		try {
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();

			return "GOOGLE" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

		} catch (Exception e) {
			// fall back to a fixed value when SERIAL cannot be read
			serial = "serial";
			return "GOOGLE" + new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
		}
	}

}
