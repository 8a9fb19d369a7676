/*
 * Gathers identity and build details: a persistent random player id, the channel string from
 * resources, the default locale's language and the package version. init fills cid, mLanguage and
 * mVersionName, while getUID and the version getters read fresh on each call.
 */
package com.beldabex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ralranor.bbxkp.fzs.R;
import com.beldabex.bear3.runrunbear3;

import java.util.Locale;
import java.util.UUID;

/**
 * 客户端信息：玩家 id、渠道、语言、版本
 **/
public class ClientInfo {
	public static final String KEY_UID = "uid";

	public static String uid = "";
	public static String cid = "";
	public static String mLanguage = "";
	public static String mVersionName = "";

	// 玩家 id 只生成一次，存在 backable prefs 中（随 SD 卡备份，重装后恢复）
	public static String getUID(Context context) {
		// The cast requires the Context to be the runrunbear3 activity, or a ClassCastException is
		// thrown.
		runrunbear3 game = (runrunbear3) context;
		String id = game.getBackablePrefsByKey(KEY_UID, "");
		if (id.length() == 0) {
			// A random UUID with its dashes removed gives 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			game.putAndCommitBackableByKey(KEY_UID, id);
		}
		return id;
	}

	public static void init(Context context) {
		cid = context.getResources().getString(R.string.channel);
		mLanguage = Locale.getDefault().getLanguage();
		mVersionName = getVersionName(context);
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 here, and an empty name below, stand for the own package not being found.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
