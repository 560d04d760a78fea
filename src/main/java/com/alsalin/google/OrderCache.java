/*
 * Keeps a per-user cache of purchase orders so they can be sent again, plus in-memory limits on
 * resending. Each user's preferences file, named uid plus "order", has an "orders" key whose JSON
 * object keys list the order ids, and one key per order id holding that order's full JSON. One
 * lock guards the preferences and another the locked-order set and delete counts. All fields are
 * static, so every instance shares them, and setCache must run before any other method because the
 * preferences stay null until then.
 */
package com.alsalin.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alsalin.common.Global;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderCache {
	private static ReentrantLock lockedOrderslock      = new ReentrantLock();
	private static ReentrantLock orderPreferencelock   = new ReentrantLock();
	private static String uid = "";
	private static SharedPreferences orderPreferences = null;
	private static SharedPreferences.Editor orderPreferencesEditor = null;
	/**
	 * Order ids held back from sending, added by addOrderIdTolock and removed by
	 * deleteOrderFromlock.
	 */
	private static Set<String> lockedOrders = new HashSet<String>();
	/**
	 * Counts how many times each order id has passed through deleteOrderFromlock;
	 * checkOrderCanbeSend blocks an id once its count passes 3.
	 */
	private static Map<String, Integer> lockedOrderCount = new HashMap<String, Integer>();

	public void setCache(String nuid) {
		Log.d("cache", "uid = " + uid + " nuid = " + nuid);
		// Only another user reopens the file and clears both in-memory collections.
		if ( !uid.equals(nuid) ) {
			uid = nuid;
			orderPreferencelock.lock();
			orderPreferences = Global.totalwar.getSharedPreferences(uid + "order", 
					Context.MODE_APPEND);
			orderPreferencesEditor = orderPreferences.edit();
			orderPreferencelock.unlock();

			lockedOrderslock.lock();
			lockedOrders.clear();
			lockedOrderCount.clear();
			lockedOrderslock.unlock();
		}
	}

	public void addOrderIdTolock(String orderId) {
		lockedOrderslock.lock();
		// A duplicate id leaves the set unchanged.
		if (!lockedOrders.contains(orderId)) {
			lockedOrders.add(orderId);
		}
		lockedOrderslock.unlock();
	}

	public void deleteOrderFromlock(String orderId) {
		lockedOrderslock.lock();
		Log.d("google play", "order related, unlock order :" + orderId);
		if (lockedOrders.contains(orderId)) {
			lockedOrders.remove(orderId);
		}

		// Each call adds one, for example 3 becomes 4, and the count persists until setCache
		// switches user.
		if (lockedOrderCount.containsKey(orderId)) {
			int count = lockedOrderCount.get(orderId);
			count++;
			lockedOrderCount.remove(orderId);
			lockedOrderCount.put(orderId, count);
		} else {
			lockedOrderCount.put(orderId, 1);
		}
		lockedOrderslock.unlock();
	}

	/**
	 * Each early return releases the lock first, since nothing else would release it.
	 */
	public boolean checkOrderCanbeSend(String orderId) {
		lockedOrderslock.lock();
		if (lockedOrders.contains(orderId)) {
			Log.d("order related", "order related, in dark list :" + orderId);
			lockedOrderslock.unlock();
			return false;
		}

		if (lockedOrderCount.containsKey(orderId)) {
			int count = lockedOrderCount.get(orderId);
			Log.d("order related", "order related, send count :" + count);
			// Three deletions still allow sending; the fourth makes the count 4 and blocks the id.
			if (count > 3) {
				lockedOrderslock.unlock();
				return false;
			}
		}
		lockedOrderslock.unlock();

		return true;
	}

	public void addOrderToCache(String orderId, String enSig, String enPurchaseData, String price, String priceAmountMicros, String priceCurrencyCode, String deviceMode) {
		orderPreferencelock.lock();
		Log.d("google play", "order related add order to cache :" + orderId);
		JSONObject orderJSON = new JSONObject();
		try {
			orderJSON.put("ret", 0);
			orderJSON.put("orderId", orderId);
			orderJSON.put("signature", enSig);
			orderJSON.put("purchaseData", enPurchaseData);
			orderJSON.put("price", price);
			orderJSON.put("priceAmountMicros", priceAmountMicros);
			orderJSON.put("priceCurrencyCode", priceCurrencyCode);			
			orderJSON.put("device", deviceMode);

			// A repeated id overwrites its stored order JSON; the index below gains no duplicate
			// because JSON object keys are unique.
			orderPreferencesEditor.putString(orderId, orderJSON.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String orders = orderPreferences.getString("orders", "");
		JSONObject json = null;
		if (orders == "") {
			json = new JSONObject();
		} else {
			try {
				json = new JSONObject(orders);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			// The index keeps ids as keys with empty values, for example {"a":""} plus "b" gives
			// {"a":"","b":""}.
			json.put(orderId, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		orderPreferencesEditor.remove("orders");
		orderPreferencesEditor.putString("orders", json.toString());
		orderPreferencesEditor.commit();
		orderPreferencelock.unlock();
	}

	public void deleteOrderFromCache(String orderId) {
		orderPreferencelock.lock();
		Log.d("google play", "order related delete order from cache :" + orderId);

		String orders = orderPreferences.getString("orders", "");
		if (orders != "") {
			JSONObject json = null;
			try {
				json = new JSONObject(orders);
				// Ids not in the index are left alone, so their stored JSON and delete count stay
				// as they were.
				boolean found = json.has(orderId);
				if (found) {
					json.remove(orderId);
					orderPreferencesEditor.remove(orderId);

					orderPreferencesEditor.remove("orders");
					orderPreferencesEditor.putString("orders", json.toString());
					orderPreferencesEditor.commit();
					// Takes lockedOrderslock while orderPreferencelock is still held, so code that
					// needs both must take them in this order.
					deleteOrderFromlock(orderId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		orderPreferencelock.unlock();
	}

	public String getOrderJSON() {
		orderPreferencelock.lock();
		// Returns the index JSON, or an empty string when nothing has been cached for this user.
		String orders = orderPreferences.getString("orders", "");
		orderPreferencelock.unlock();
		return orders;
	}

	public String getOrderInfo(String orderId) {
		orderPreferencelock.lock();
		// Gives an empty string for an id with no stored order.
		String orderInfo = orderPreferences.getString(orderId, "");
		orderPreferencelock.unlock();
		return orderInfo;
	}

}
