/*
 * Stand-in for the Umeng analytics SDK (no registry serves it): it logs what it is given.
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
	public static void setChannel(String channel) {
		Log.i(MobclickAgent.TAG, "setChannel " + channel);
	}
}
