package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push service, which is not here: setAlias logs the alias.
 */
public class JPushInterface {
	public static void setAlias(Context context, String alias, Object callback) {
		Log.i("JPush", "setAlias " + alias);
	}
}
