package org.cocos2dx.lib;

import android.util.Log;

import com.alsalin.common.TotalwarHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native TotalwarHelper.onMsgOk, registered for every Robolectric run in
 * robolectric.properties: it logs like Cocos2dxLuaJavaBridge.
 */
@Implements(TotalwarHelper.class)
public class ShadowTotalwarHelper {
	@Implementation
	protected static void onMsgOk(int scriptHandler) {
		Log.i("Lua", "onMsgOk " + scriptHandler);
	}
}
