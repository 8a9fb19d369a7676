/*
 * Runs one GET in doInBackground, turns its JSON body into an UpdateInfo, and delivers that
 * through onPostExecute, which runs on the main thread.
 */
package com.beldabex.apk;

import android.content.Context;
import android.os.AsyncTask;

import com.beldabex.utils.NetWorkTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检查：请求 execute 给出的地址，应答 {"fUrl":"...","mUrl":"...","force":"0"}
 * 在主线程交给 ResponseCallback；没有应答则不回调
 **/
public class VerifyTask extends AsyncTask<String, Void, UpdateInfo> {
	public interface ResponseCallback {
		public void onUpdateCallback(UpdateInfo res);
	}

	private ResponseCallback mCallback;

	public VerifyTask(Context context, ResponseCallback callback) {
		mCallback = callback;
	}

	@Override
	protected UpdateInfo doInBackground(String... params) {
		// Only the first execute argument is used; null here means there was no 200 answer with a
		// non-empty body.
		String resp = NetWorkTask.sendGetHttpRequest(params[0]);
		if (resp == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(resp);
			UpdateInfo info = new UpdateInfo();
			info.fUrl = json.optString("fUrl");
			info.mUrl = json.optString("mUrl");
			// A missing fUrl or mUrl becomes an empty string through optString, and a missing
			// force falls back to "0".
			info.force = json.optString("force", "0");
			return info;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(UpdateInfo result) {
		if (result != null) {
			mCallback.onUpdateCallback(result);
		}
	}
}
