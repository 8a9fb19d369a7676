/*
 * Stand-in for the Umeng analytics SDK (no registry serves it): it logs what it is given.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	public static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String event, Map<String, String> map) {
		Log.i(TAG, "onEvent " + event + " " + map);
	}
}
