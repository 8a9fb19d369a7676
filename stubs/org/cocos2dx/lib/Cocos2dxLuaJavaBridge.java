/*
 * Stand-in for the Cocos2d-x Lua bridge: the game's Lua scripts are not run here. Each call is
 * logged under the tag "Lua" as "name(value)", so a run sees what reached Lua.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static final String TAG = "Lua";

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, luaFunctionName + "(" + value + ")");
		return 0;
	}
}
