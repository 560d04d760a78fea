/*
 * Main Cocos2d-x activity of the game. On create it publishes itself, the clipboard service and an
 * intent aimed at VideoActivity through Global's static fields, then runs GoogleHelper.init and
 * initSDK. Activity results and destruction go to GoogleHelper after the engine's own handling.
 */
package com.alsalin.totalwar.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;

import com.alsalin.common.Global;
import com.alsalin.google.GoogleHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class totalwar extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The engine hands this activity to Cocos2dxHelper here, before Global is first read.
		super.onCreate(savedInstanceState);

		Global.totalwar = this;
		Global.clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		Global.intent = new Intent(this, VideoActivity.class);

		GoogleHelper.init();
		GoogleHelper.initSDK();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Purchase and login screens report back through here, which is how BillingTest and
		// LoginTest answer them.
		GoogleHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, GoogleHelper.pay answers ret 1 with the payNotInited toast, as BillingTest
		// checks.
		GoogleHelper.onDestroy();
	}
}
