package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Cocos2d-x engine's helper: it holds the activity that Cocos2dxActivity hands it.
 */
public class Cocos2dxHelper {
	private static Activity sActivity = null;

	static void init(Activity activity) {
		sActivity = activity;
	}

	public static Context getContext() {
		return sActivity;
	}

	public static Activity getActivity() {
		return sActivity;
	}
}
