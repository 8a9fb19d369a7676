/*
 * Reports whether a network is connected, using NetWorkClient.checkNetWorkStatus.
 */
package com.beldabex.utils;

import android.content.Context;

import com.beldabex.apk.NetWorkClient;

public class NetWorkUtil {
	public static boolean isNetworkConnected(Context context) {
		return NetWorkClient.checkNetWorkStatus(context);
	}
}
