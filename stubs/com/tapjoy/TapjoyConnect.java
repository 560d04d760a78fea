package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy ad service, which is not here: a connect succeeds, and actionComplete
 * logs the action id under the tag "Tapjoy".
 */
public class TapjoyConnect {
	private static TapjoyConnect instance = null;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
		instance = new TapjoyConnect();
		notifier.connectSuccess();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void actionComplete(String actionId) {
		Log.i("Tapjoy", "actionComplete " + actionId);
	}
}
