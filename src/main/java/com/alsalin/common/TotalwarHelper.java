/*
 * Static bridge methods for the game's scripts: clipboard copy, push alias, video and URL
 * launching, a confirm dialog whose OK reply goes back through a native call, a delayed
 * self-restart and a device model string. Most of them read Global, so its totalwar, clipboard and
 * intent must be set first.
 */
package com.alsalin.common;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alsalin.totalwar.glory.R;
import com.alsalin.totalwar.google.totalwar;

public class TotalwarHelper {
    /**
     * Holds the handler of the latest messageBox call; a second call before OK is pressed
     * overwrites it, so the first handler is never answered.
     */
    public static int scriptHandler = 0;

	static public void copyText(String text){
		Global.clipboard.setText(text);
		Log.i("copytext = ", text);
	}

	static public void setAlias(String alias){
		JPushInterface.setAlias(Global.context, alias, null);
		Log.i("setalias = ", alias);
	}

	static public void playVideo(String video) {
		Log.i("playVideo", "playVideo = " + video);

		Bundle bundle = new Bundle();
		bundle.putString("videoPath", video);

		// Puts the path into the one shared Global.intent, so each call replaces the previous
		// videoPath extra before starting it.
		Global.intent.putExtras(bundle);

		Global.totalwar.startActivity(Global.intent);
	}

	static public void openURL(final String url) {
		// Runs on the UI thread because the scripts call in from the GL thread.
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				Global.totalwar.startActivity(intent);
			}
		});
	}

	static public void messageBox(final String msg, final boolean isCancel, final int luaFun){
		scriptHandler = luaFun;
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Global.totalwar)
					.setTitle(R.string.sure)  
					.setMessage(msg)  
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {                  
						// The reply goes back on the GL thread, where the scripts run; pressing No
						// does nothing and no reply is sent.
						public void onClick(DialogInterface dialog, int which){
							Global.totalwar.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									onMsgOk(scriptHandler);

								}});
						}  
					})  
					.setNegativeButton(R.string.no, null)  
					.show();  
			}
		});
	}

	/**
	 * Implemented in native code; receives the handler stored by messageBox.
	 */
	static public native void onMsgOk(int scriptHandler);

	static public void restart() {
		Global.totalwar.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Schedules a fresh launch of the totalwar activity 2000 ms ahead, then ends the
				// process; FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
				// id, so repeated calls keep only one alarm.
				Intent intent = new Intent(totalwar.getContext(), totalwar.class);
		   		
		   		int pendingIntentId = 123456;
		   		PendingIntent pendingIntent = 
		   		    PendingIntent.getActivity(Global.context, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		   		AlarmManager mgr = (AlarmManager)totalwar.getContext().getSystemService(Context.ALARM_SERVICE);
		   		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
		   		try {
					// Short pause before exiting, well inside the 2000 ms alarm delay.
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		   		
		   		System.exit(0);  
			}
		});

	}
	
	/**
	 * Spaces and hyphens become underscores, for example "SM-G 900" gives "SM_G_900".
	 */
	static public String getDeviceMode() {
		return Build.MODEL.replace(' ', '_').replace('-', '_');
	}
}
