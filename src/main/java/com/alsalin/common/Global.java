/*
 * Static fields shared by the helper classes: the Cocos2d-x context and activity are captured when
 * the class loads, while totalwar, clipboard and intent stay null until assigned.
 */
package com.alsalin.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import com.alsalin.totalwar.google.totalwar;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Global {
	public static Context context          = Cocos2dxHelper.getContext();
	public static Activity activity        = Cocos2dxHelper.getActivity();
	public static totalwar totalwar         = null;
	public static ClipboardManager clipboard = null;
	public static Intent intent            = null;
	public static String videoUrl          = "android.resource://com.alsalin.totalwar.glory/";
}
