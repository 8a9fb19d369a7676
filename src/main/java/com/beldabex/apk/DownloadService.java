/*
 * Downloads the update package as a started service and shows its progress in a status-bar
 * notification. onStart reads the upgrade address from preferences "backable". If no file is
 * recorded for that address and no download is running, it clears old files and calls downLoad,
 * which posts the notification and runs UpdateDataPK through NetWorkClient. Progress callbacks
 * update the notification, the static counters and the game activity. onPostExecute then reports a
 * failure, or records the file, opens the installer and stops the service; a package receiver
 * deletes the file once this app is added or replaced.
 */
package com.beldabex.apk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.ralranor.bbxkp.fzs.R;
import com.beldabex.bear3.runrunbear3;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
	private String url;
	private int notifiId;
	private String downloadTitle;
	/**
	 * Static, so a later onStart can see that a download is already running; it is reset only in
	 * onDestroy.
	 */
	public static boolean isStart = false;
	/**
	 * Latest total and current values from updateProgress, readable from other classes; recycle
	 * zeroes them.
	 */
	public static int maxLength = 0;
	public static int curProgress = 0;
	String downloadingTitle; // 正在下载
	String downloadedTitle; // 下载完成
	/**
	 * Maps a download address to the file name returned on success; setupAPK and the package
	 * receiver look files up here.
	 */
	private Map<String, String> downloadFileNameMap = new HashMap<String, String>();
	private UpdateDataPK mUpdateDataPK;
	private Notification nf = null;

	/**
	 * Set in init and cleared in recycle; the receiver and UpdateDataPK use it instead of the
	 * service instance.
	 */
	private static Context ct;
	private static BroadcastReceiver downloadBCR = null;

	private static NotificationManager nfm = null;
	
        /**
         * Returns an empty string rather than throwing when the context is null, for example after
         * recycle has cleared ct.
         */
        public static String Res2String(int id, Context pContext) {
	    String ret = "";
	    if (pContext != null) {
	        ret = pContext.getResources().getString(id);
	    }
	    return ret;
	}


	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("test", "service onCreate");
		init();
	}
	
	private void init(){
		ct = this;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
		intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		intentFilter.addDataScheme("package");
		nfm = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);
		
		downloadBCR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the eight-character "package:" prefix, so package:com.x.y becomes
				// com.x.y.
				String packageName = intent.getDataString().substring(8);
				if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
							|| intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){
					// Acts only when this app's own package is installed, which means the update
					// has been applied.
					if(packageName.equals(getPackageName())){
						Log.d("test", "download remove" + downloadFileNameMap.get(url));
						nfm.cancel(notifiId);
						DownLoadApkUtil.clearTempFile(downloadFileNameMap.get(url), ct);
						DownloadService.this.stopSelf();
					}
				}
				
			}
		};
		
		ct.registerReceiver(downloadBCR, intentFilter);
	}

	@Override
	public void onDestroy() {
		Log.e("test", "service onDestroy");
		isStart = false;
		recycle();
		
	}

	
	/**
	 * downloadTitleInt is ignored by UpdateDataPK's constructor. All downloads reuse one fixed
	 * notification id. Requires init to have set ct and nfm.
	 */
	public void downLoad(String url, String downloadTitle, int downloadTitleInt, int downloadingTitleInt, int downloadedTitleInt) {
		this.url = url;
		this.downloadTitle = downloadTitle;
		downloadingTitle = Res2String(downloadingTitleInt, ct);
		downloadedTitle = Res2String(downloadedTitleInt, ct);
		notifiId = 12346;
		
		mUpdateDataPK = new UpdateDataPK(url, downloadTitleInt);
		nf = new Notification(R.drawable.downloading, downloadTitle, System.currentTimeMillis());
		nf.icon = R.drawable.downloading;
		// Prevents the notification from being dismissed during the download; onPostExecute
		// switches it to AUTO_CANCEL.
		nf.flags = Notification.FLAG_ONGOING_EVENT;

		nf.contentView = new RemoteViews(ct.getPackageName(), R.layout.notification);

		nf.contentView.setImageViewResource(R.id.progress_icon, R.drawable.downloading);
		nf.contentView.setTextViewText(R.id.progress_loading_txt, downloadingTitle);
		nf.contentView.setTextViewText(R.id.progress_title, downloadTitle);
		nf.contentIntent = PendingIntent.getActivity(ct, 0, new Intent(ct, runrunbear3.class), 0);
		/* 把Notification传递给NotificationManager */
		nfm.notify(notifiId, nf);
		
		if (mUpdateDataPK != null) {
			// The argument is unused; the task reads murl instead.
			mUpdateDataPK.execute("");
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("test", "service onStart");
		if (intent != null) {
			SharedPreferences sp = getSharedPreferences("backable",Context.MODE_PRIVATE);
			String upgradeurl = sp.getString("key_upgrade_url", "");
			if (!"".equals(upgradeurl)) {
				// If a file for this address was already recorded, setupAPK reopens the installer
				// and nothing else runs. Otherwise a download starts unless one is running.
				// updateApkPath runs first so that the stored directory is the one cleared.
				if (!setupAPK(this, upgradeurl) && !isStart) {
					nfm.cancel(notifiId);
					DownLoadApkUtil.updateApkPath(ct);
					DownLoadApkUtil.removeDownloadFile();
					downLoad(upgradeurl,getResources().getString(R.string.app_name), 
							R.string.app_download,
							R.string.app_downloading, 
							R.string.app_downloaded);
					isStart = true;
				}
			}
		}
	}
	
	/**
	 * The null checks make unregistering happen only once, since a second unregisterReceiver call
	 * would throw IllegalArgumentException.
	 */
	public void recycle() {
		maxLength = 0;
		curProgress = 0;
		downloadFileNameMap.clear();
		if(ct != null && downloadBCR != null){
			ct.unregisterReceiver(downloadBCR);
			nfm = null;
			downloadBCR = null;
			ct = null;
		}
		
	}

	public boolean setupAPK(Context ctx, String url) {
		boolean result = false;
		if (downloadFileNameMap.get(url) != null) {
			File file = new File(DownLoadApkUtil.getFilePath(downloadFileNameMap.get(url), ctx));
			DownLoadApkUtil.openFile(ctx, file);
			result = true;
		}
		return result;
	}
	
	/**
	 * The AsyncTask's own onPostExecute forwards nothing, because doInBackground sets isDownApk
	 * true on both branches. The result reaches the service only through onPostExecuteWithApk, a
	 * method of NetWorkClient.UpdateDataPKCallBack.
	 */
	public class UpdateDataPK extends AsyncTask<String, Integer, String> implements NetWorkClient.UpdateDataPKCallBack {
		private String murl;

		public boolean isDownApk = false;

		public UpdateDataPK(String url, int identify) {
			murl = url;
		}

		@Override
		protected String doInBackground(String... params) {
			String filename = "";
			if (murl.endsWith(".apk") || murl.contains("goo.gl")) {
				isDownApk = true;
				// This task is passed in as the progress and result callback.
				filename = NetWorkClient.download(murl, mUpdateDataPK, ct);
			} else {
				isDownApk = true;
				filename = NetWorkClient.download(murl, mUpdateDataPK, ct);
			}
			return filename;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isDownApk) {
				DownloadService.this.onPostExecute(result);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		public void onPostExecuteWithApk(String data) {
			DownloadService.this.onPostExecute(data);
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public void updateProgress(int total, int cur) {
			// The progress row stays hidden until some data has arrived.
			if(cur > 0){
				nf.contentView.setViewVisibility(R.id.task_progress_layout, View.VISIBLE);
			}
			// Float division prevents truncation to zero: cur 512 of total 2048 gives 0.25 × 100 =
			// 25. For 0 of 0, the result is NaN, and the int cast turns it into 0.
			int percent = (int) ((float) cur / total * 100);
			nf.contentView.setTextViewText(R.id.progress_loading_txt, percent + "%");
			/* 更新状态栏上的进度条 */
			nf.contentView.setProgressBar(R.id.task_progress, total, cur, false);
			DownloadService.maxLength = total;
			DownloadService.curProgress = cur;
			nfm.notify(DownloadService.this.notifiId, nf);
			
			// Forwards the percentage to the running game activity when one exists.
			if(runrunbear3.S_INSTANCE != null){
				runrunbear3.S_INSTANCE.ToLua_setUpdateProgress(percent);
			}
		}
	}

	/**
	 * The result is "filenotfound", "timeout", null (shown as no network), or the downloaded file
	 * name. Every branch makes the notification auto-cancel and stops the service.
	 */
	public void onPostExecute(String result) {
		nf.flags = Notification.FLAG_AUTO_CANCEL;

		if (result != null) {
			if (result.equals("filenotfound")) {
				nf.icon = R.drawable.download_fail;
				// Replaces the progress layout with the title, a reason text and a tap action that
				// reopens runrunbear3.
				nf.setLatestEventInfo(ct, downloadTitle, Res2String(R.string.Thread_updatasoft_warn2, ct), PendingIntent.getActivity(ct, 0,
						new Intent(ct, runrunbear3.class), 0));
				nfm.notify(notifiId, nf);
				DownloadService.this.stopSelf();
			} else if (result.equals("timeout")) {
				nf.icon = R.drawable.download_fail;
				nf.setLatestEventInfo(ct, downloadTitle, Res2String(R.string.Download_failure, ct), PendingIntent.getActivity(ct, 0,
						new Intent(ct, runrunbear3.class), 0));
				nfm.notify(notifiId, nf);
				DownloadService.this.stopSelf();
			} else {
				/* 下载完毕后变换通知形式 */
				nf.icon = R.drawable.download_success;
				downloadFileNameMap.put(url, result);

				// Resolves the path with the same storage rules that were used when writing the
				// file.
				File file = new File(DownLoadApkUtil.getFilePath(result, ct));
				Intent i = new Intent();
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// Tapping the finished notification opens the installer again; openFile below also
				// opens it immediately.
				PendingIntent pIntent = PendingIntent.getActivity(ct, 0, i, 0);

				nf.contentIntent = pIntent;
				nf.setLatestEventInfo(ct, downloadTitle, downloadedTitle, pIntent);

				/* 把Notification传递给NotificationManager */
				nfm.notify(notifiId, nf);
				DownLoadApkUtil.openFile(ct, file);
				DownloadService.this.stopSelf();

			}
		} else {
			nf.icon = R.drawable.download_fail;
			nf.setLatestEventInfo(ct, downloadTitle, Res2String(R.string.Thread_warn_no_net, ct), PendingIntent.getActivity(ct, 0,
					new Intent(ct, runrunbear3.class), 0));
			nfm.notify(notifiId, nf);
			
			DownloadService.this.stopSelf();
		}
	}

}
