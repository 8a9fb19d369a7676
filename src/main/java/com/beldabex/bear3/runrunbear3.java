/*
 * Hosts a Cocos2d-x game as an Android activity and bridges it to Lua, payments, updates and
 * stored settings. Static methods are called from the Lua side, and every call back into Lua is
 * queued onto the GL thread through Cocos2dxLuaJavaBridge. Payment results arrive as messages on a
 * Handler that builds "|"-joined strings for Lua. Background threads fetch pay info, IP config,
 * order numbers and resource patches over HTTP. Settings live in the "backable" SharedPreferences
 * file, which is copied to and from external storage. onCreate must run first, because S_INSTANCE
 * and mHandler are created there.
 */
package com.beldabex.bear3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import com.ralranor.bbxkp.fzs.R;
import com.beldabex.apk.DownLoadApkUtil;
import com.beldabex.apk.UpdateInfo;
import com.beldabex.apk.VerifyTask;
import com.beldabex.mm.IAPMM;
import com.beldabex.utils.ClientInfo;
import com.beldabex.utils.NetWorkTask;
import com.beldabex.utils.NetWorkUtil;
import com.beldabex.utils.Util;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;

/**
 * 游戏软件在此有着自己的实现
 **/
public class runrunbear3 extends Cocos2dxActivity implements VerifyTask.ResponseCallback {
	public static final String TAG = "runrunbear3";
	public static final String PREFS_BACKUP_FILENAME = "backup";
	/**
	 * Name of the SharedPreferences file used for backable settings; onCreate also builds
	 * "backable.xml" file paths from it, one in private storage and one on external storage.
	 */
	public static final String PREFS_BACKABLE = "backable";

	public static final String KEY_UPGRADE_URL = "key_upgrade_url";
	// download path
	public static final String KEY_UPGRADE_FILE_PATH = "key_update_file_path";

	/**
	 * Posted by openConfigAct; the handler answers it by starting ConfigGridviewActivity.
	 */
	private static final int MSG_OPEN_CONFIGACT = 100;
	// ////////////////////////////////////////////////////
	// message
	public static final int MSG_GOOGLEIAP_RESULT = 0x01;
	/**
	 * Each MSG_*_RESULT code selects one branch in mHandler, which expects msg.obj to be a
	 * String[] with the status at index 0 and msg.arg1 to be the charge index.
	 */
	public static final int MSG_ALIPAY_RESULT = 0x02;
	public static final int MSG_UNIONPAY_RESULT = 0x03;
	public static final int MSG_SMSPAY_RESULT = 0x04;
	public static final int MSG_MMIAP_RESULT = 0x05;
	public static final int MSG_CMGAMEPAY_RESULT = 0x06;

	private static final int PLUGIN_NOT_INSTALLED = -1;// 未安装
	private static final int PLUGIN_VALID = 0;// 已安装并可用
	private static final int PLUGIN_NEED_UPGRADE = 2;// 已安装但需要更新
	// ////////////////////////////////////////////////////

	public static runrunbear3 S_INSTANCE = null;

	// update app path
	public static String mUpdateDirectoryPath = null;
	// 补丁资源目录
	protected static String mResDirectoryPath = "";

	/**
	 * Reported by onActivityResult for request code 10 and reset to "" after a fail or cancel
	 * result; the charge index defaults to 1.
	 */
	private static String unionPidTemp = "";
	private static String unionOrderIdTemp = "";
	private static int unionChargeIndexTemp = 1;
	/**
	 * executeCMGamePay sets this to 2 for a first charge and to 1 otherwise.
	 */
	private static int cmgameChargeIndexTemp = 1;

	/**
	 * Holds at most one dialog: showProgress closes any previous one before storing the new one,
	 * and closeProgress nulls it.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Static, so that openConfigAct can post to it without an instance; it is null until onCreate
	 * assigns it.
	 */
	private static Handler mHandler = null;

	/**
	 * These paths stay "" unless external storage is mounted when onCreate runs, so backupPrefs
	 * and recoverPrefs also check the mount state.
	 */
	public String mWorkDirectoryPath = "";
	public String mSdcardPrefsFilePath = "";
	public String mPrivatePrefsFilePath = "";
	/**
	 * Set in onCreate to the app's data directory with a trailing separator.
	 */
	public String mPrivateDirPath;

	// //////////////////////////////////////////////////////////////////
	// java relative
	public static void ToLua_AlterDialog(final String strMsg) {
		// Lua runs on the GL thread, so the call is posted there instead of being made from the
		// caller's thread.
		S_INSTANCE.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_popup_alter_dialog", strMsg);
			}
		});
	}

	public static void ToLua_exit_game() {
		// The resource directory is read at call time and passed to Lua as the argument of
		// game_exit.
		final String msg = mResDirectoryPath;
		S_INSTANCE.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("game_exit", msg);
			}
		});
	}

	public static void ToLua_update_script_data() {
		// Tells Lua that patched resources in mResDirectoryPath are ready; res_update_check calls
		// it after unzipping.
		final String msg = mResDirectoryPath;
		S_INSTANCE.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_update_script_data", msg);
			}
		});
	}

	public static class GetPayInfoThread extends Thread {
		/**
		 * Static and shared by every instance of the thread; nowCount counts the number of run()
		 * calls, not successful fetches.
		 */
		public static Boolean unLock = true;
		public static int nowCount = 0;
		private String url = "";
		private String type = "";
		private String file_path = "";

		public GetPayInfoThread(String type, String url, String file_path) {
			this.type = type;
			this.url = url;
			this.file_path = file_path;
		}

		public static void onUpdatePayInfo(final String update_str) {
			// update_str has the form "type|file_path", as built in run().
			S_INSTANCE.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_onUpdatePayInfo", update_str);
				}
			});
		}

		public boolean file_put_contents(String file_path, InputStream inputStream) {
			// Copies the stream into file_path with a 4 KB buffer and returns false if opening or
			// writing throws; an error while closing is only printed.
			OutputStream out = null;
			try {
				File file = new File(file_path);
				out = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int read = 0;
				while ((read = inputStream.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		public boolean is_json_format(String obj) {
			// True only when the text parses as a JSON object; a JSON array or plain text gives
			// false.
			boolean isJsonStr = false;
			// 首先判断是不是json格式，不是json不能转
			try {
				JSONObject jsonStr = new JSONObject(obj);
				isJsonStr = true;
			} catch (Exception e1) {
				isJsonStr = false;
			}
			return isJsonStr;
		}

		@Override
		public void run() {
			nowCount++;
			// A literal "|" is percent-encoded as %7C before the request, because the pipe is not
			// valid in a URL.
			url = url.replaceAll("\\|", "%7C");
			String respFromServer = NetWorkTask.sendGetHttpRequest(url);
			// If the response is null or is not a JSON object, nothing is written and Lua is not
			// told.
			if (respFromServer != null) {
				try {
					if (is_json_format(respFromServer)) {
						ByteArrayInputStream ins = new ByteArrayInputStream(respFromServer.getBytes());
						if (!file_put_contents(file_path, ins)) return;
						// For example, type "mm" and path "/x/pay.json" reach Lua as
						// "mm|/x/pay.json"; Lua is notified only after the file was written.
						String update_str = type + "|" + file_path;
						onUpdatePayInfo(update_str);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public static class GetIPConfigThread extends Thread {
		/**
		 * Shared by every instance: unLock turns false after the first response that can be
		 * parsed, so later threads do not report the config again.
		 */
		public static Boolean unLock = true;
		public static int nowCount = 0;
		private String key = "";
		private String defValue = "";

		public GetIPConfigThread(String key, String defValue) {
			this.key = key;
			this.defValue = defValue;
		}

		/**
		 * Sends the "ip:port" pair held in Config to Lua on the GL thread.
		 */
		public static void send2LuaConf() {
			S_INSTANCE.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setIpConfig",
							Config.LOGIN_SVR_IP + ":" + Config.LOGIN_SVR_PORT);
				}
			});

			S_INSTANCE.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});

		}

		public void run() {
			nowCount++;
			// The URL is not passed in; it is looked up in the backable prefs under key, with
			// defValue as the fallback.
			String respFromServer = NetWorkTask.sendGetHttpRequest(S_INSTANCE.getBackablePrefsByKey(key, defValue));

			ByteArrayInputStream ins = null;
			if (respFromServer != null) {
				try {
					ins = new ByteArrayInputStream(respFromServer.getBytes());
				} catch (Exception e) {
				}
			}
			// The lock guards the check-then-clear of unLock, so that at most one thread parses a
			// response and reports it.
			synchronized (unLock) {
				if (ins != null) {
					// The parser only walks the events through to END_DOCUMENT; Config is reported
					// as it is, both on success and when parsing throws.
					if (unLock) {
						unLock = false;
						XmlPullParser parser = Xml.newPullParser();
						try {
							parser.setInput(ins, "UTF-8");
							int eventType = parser.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									break;
								default:
									break;
								}
								eventType = parser.next();
							}
							send2LuaConf();
						} catch (Exception e) {
							send2LuaConf();
						}
					}
				} else {
					// When there is no response, the current Config is sent only if nothing has
					// been reported yet and this is the third run, so that Lua still gets a value
					// after repeated failures.
					if (unLock && nowCount == 3) {
						send2LuaConf();
					}
				}
			}
		}
	}

	/**
	 * Starts a GetPayInfoThread for each call; concurrent calls are not deduplicated.
	 */
	public static void getInfoFromHttp(String type, String url, String file_path) {
		new GetPayInfoThread(type, url, file_path).start();
	}

	// //////////////////////////////////////////////////////////////////
	// android life circle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here: S_INSTANCE and the storage paths come first, prefs are recovered
		// before they are first written, mHandler exists before any payment callback, and the
		// saved MM config is loaded before IAPMM.init.
		super.onCreate(savedInstanceState);

		// Every static helper in this class dereferences S_INSTANCE, so they can only be used
		// after this line.
		S_INSTANCE = this;
		// 常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		File file_dir = this.getDir("", Activity.MODE_PRIVATE);
		// getDir("") returns a directory named "app_" inside the data directory, and removing its
		// last four characters leaves the data directory itself, e.g. ".../pkg/app_" becomes
		// ".../pkg/".
		mPrivateDirPath = file_dir.getAbsolutePath().substring(0, file_dir.getAbsolutePath().length() - 4)
				+ File.separator;
		mPrivatePrefsFilePath = mPrivateDirPath + "shared_prefs" + File.separator + PREFS_BACKABLE + ".xml";

		if (isSdcardMounted()) {
			mWorkDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ Config.getSdFolderName() + File.separator + this.getPackageName() + File.separator;
			// Replaces every dot in the whole path, including the package name, so "com.x.y"
			// becomes "com_x_y".
			mWorkDirectoryPath = mWorkDirectoryPath.replace(".", "_");

			mSdcardPrefsFilePath = mWorkDirectoryPath + PREFS_BACKABLE + ".xml";

			// dir
			mUpdateDirectoryPath = mWorkDirectoryPath + "update" + File.separator;
			mResDirectoryPath = mWorkDirectoryPath + "res" + File.separator;
			// recover data (before the prefs are first read, so the SD copy is what gets loaded)
			recoverPrefs();
			// put into SharedPreferences
			getSharedPreferences(PREFS_BACKABLE, Context.MODE_PRIVATE).edit()
					.putString(KEY_UPGRADE_FILE_PATH, mUpdateDirectoryPath).commit();

			checkLogDir();

			// check and create the folder in sdcard
			File dir = new File(mWorkDirectoryPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			File dir_res = new File(mResDirectoryPath);
			if (!dir_res.exists()) {
				dir_res.mkdirs();
			}
		}

		// ClientInfo UID
		ClientInfo.uid = ClientInfo.getUID(this);

		// Created on the main thread, so handleMessage runs on the UI thread, where dialogs can be
		// dismissed and activities started.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_GOOGLEIAP_RESULT: {
					String[] tmp = (String[]) msg.obj;
					ToLua_googleIapSuccess(tmp[0]);
					break;
				}
				case MSG_ALIPAY_RESULT: {
					// The progress dialog is dismissed before the result is reported, whatever the
					// outcome.
					closeProgress();
					// 处理交易结果
					String[] tmp = (String[]) msg.obj;
					int indexTemp = msg.arg1;
					// For example, arg1 2 with {"success","p1","o9"} reaches Lua as "2|p1|o9", and
					// a failure sends "2|alipay".
					if (tmp[0] == "success") {
						ToLua_alipaySuccess(String.valueOf(indexTemp) + "|" + tmp[1] + "|" + tmp[2]);
					} else {
						ToLua_payFail(String.valueOf(indexTemp) + "|" + "alipay");
					}
					break;
				}
				case MSG_UNIONPAY_RESULT: {
					String[] tmp = (String[]) msg.obj;
					int indexTemp = msg.arg1;
					// A union pay result is delivered only from onActivityResult; a failure sends
					// "index|unionpay".
					if (tmp[0] == "success") {
						ToLua_unionpaySuccess(String.valueOf(indexTemp) + "|" + tmp[1] + "|" + tmp[2]);
					} else {
						ToLua_payFail(String.valueOf(indexTemp) + "|" + "unionpay");
					}
					break;
				}
				case MSG_SMSPAY_RESULT: {
					// 处理交易结果
					String[] tmp = (String[]) msg.obj;
					int indexTemp = msg.arg1;
					// SMS success carries three fields after the index; a status other than
					// "success" or "fail" produces no call to Lua.
					if (tmp[0] == "success") {
						ToLua_smspaySuccess(
								String.valueOf(indexTemp) + "|" + tmp[1] + "|" + tmp[2] + "|" + tmp[3]);
					} else if (tmp[0] == "fail") {
						ToLua_payFail(String.valueOf(indexTemp) + "|" + "smspay");
					}
					break;
				}
				case MSG_MMIAP_RESULT: {
					String[] tmp = (String[]) msg.obj;
					int indexTemp = msg.arg1;
					// As with SMS, only "success" and "fail" are acted on; any other status is
					// only logged.
					if (tmp[0] == "success") {
						ToLua_mmIapSuccess(String.valueOf(indexTemp) + "|" + tmp[1] + "|" + tmp[2]);
					} else if (tmp[0] == "fail") {
						ToLua_payFail(String.valueOf(indexTemp) + "|" + "mmiap");
					}
					Log.i("test", "call back ok");
					break;
				}
				case MSG_CMGAMEPAY_RESULT: {
					String[] tmp = (String[]) msg.obj;
					int indexTemp = msg.arg1;
					if (tmp[0] == "success") {
						ToLua_cmgamepaySuccess(String.valueOf(indexTemp) + "|" + tmp[1] + "|" + tmp[2]);
					} else if (tmp[0] == "fail") {
						ToLua_payFail(String.valueOf(indexTemp) + "|" + "cmgamepay");
					}
					break;
				}
				case MSG_OPEN_CONFIGACT:{
					openGridViewActivity();
					break;
				}
				default:
					break;
				}
			}
		};

		ClientInfo.init(S_INSTANCE);
		checkVersion();
		checkCarry();

		// The channel id comes from ClientInfo, which is initialised just above.
		AnalyticsConfig.setChannel(getChanneID());
		setupMMConfig();
		IAPMM.init(S_INSTANCE);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		//EGL
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// On API levels below 17 with a screen smaller than 1280x720 in either dimension, the
		// surface uses RGB565 colour with a 16-bit depth buffer and an 8-bit stencil buffer.
		int i = Build.VERSION.SDK_INT;
		Display mDisplay = getWindowManager().getDefaultDisplay();

		int mWidth = mDisplay.getWidth();
		int mHeight = mDisplay.getHeight();
		if ((mWidth < 1280 || mHeight < 720) && i < 17) {
			glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
			glSurfaceView.getHolder().setFormat(PixelFormat.RGB_565);
		}

		return glSurfaceView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwards pause and resume to MobclickAgent so the analytics library can track sessions.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (data == null)
			return;
		// Only request code 10 is handled; it reads "pay_result" from the extras.
		switch (requestCode) {
		case 10: {
			Bundle bundle = data.getExtras();
			String result = bundle.getString("pay_result");
			if (result.equalsIgnoreCase("success")) {
				Message message = new Message();
				message.what = MSG_UNIONPAY_RESULT;
				message.arg1 = unionChargeIndexTemp;
				message.obj = new String[] { "success", unionPidTemp, unionOrderIdTemp };
				mHandler.sendMessage(message);
			} else if (result.equalsIgnoreCase("fail")) {
				Message message = new Message();
				message.what = MSG_UNIONPAY_RESULT;
				message.arg1 = unionChargeIndexTemp;
				message.obj = new String[] { "fail", unionPidTemp, unionOrderIdTemp };
				mHandler.sendMessage(message);
				// The stored order fields are cleared only after fail or cancel; a cancel is
				// reported to Lua as "fail".
				unionPidTemp = "";
				unionOrderIdTemp = "";
			} else if (result.equalsIgnoreCase("cancel")) {
				Message message = new Message();
				message.what = MSG_UNIONPAY_RESULT;
				message.arg1 = unionChargeIndexTemp;
				message.obj = new String[] { "fail", unionPidTemp, unionOrderIdTemp };
				mHandler.sendMessage(message);
				unionPidTemp = "";
				unionOrderIdTemp = "";
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// java functions

	public static String genClientSerid() {
		// A 14-digit local timestamp followed by three random digits, 17 characters in all, e.g. a
		// timestamp ending in "093015" followed by "482".
		String cSerId = "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		cSerId += simpleDateFormat.format(new Date());
		Random ran = new Random();
		for (int i = 0; i < 3; i++) {
			cSerId += ran.nextInt(10);
		}
		return cSerId;
	}

	public static String getInnerOrderInfo(String url, int type, String price, int times, String paytype,
			String paycmd) {
		// Each %s and %d is filled in by String.format in the order shown, with uid and channel
		// taken from ClientInfo.
		String params = "?user=%s&channel=%s&type=%d&price=%s&times=%d&paytype=%s&paycmd=%s&clientserid=%s";
		String baseUrl = url + params;
		String clientSerid = genClientSerid();
		String fullUrl = String.format(baseUrl, ClientInfo.uid, ClientInfo.cid, type, price, times, paytype, paycmd,
				clientSerid);
		String innerOrderInfo = NetWorkTask.sendGetHttpRequest(fullUrl);
		Log.d("getInnerOrderInfo", fullUrl);
		// Returns null when there is no response, so callers only have to check for null.
		if (innerOrderInfo == null || innerOrderInfo == "") {
			return null;
		}
		return innerOrderInfo;
	}

	public void ToLua_mmIapSuccess(String msg) {
		final String data = msg;
		// Each ToLua_* method below posts its string unchanged to the named global Lua function on
		// the GL thread.
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_mmIapSuccess", data);
			}
		});
	}
	
	public void ToLua_payFail(String msg) {
		final String data = msg;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_payFail", data);
			}
		});
	}

	public void ToLua_unionpaySuccess(String msg) {
		final String data = msg;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_unionpaySuccess", data);
			}
		});
	}

	public void ToLua_cmgamepaySuccess(String msg) {
		final String data = msg;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_cmgamepaySuccess", data);
			}
		});
	}

	public void ToLua_smspaySuccess(String msg) {
		final String data = msg;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_smspaySuccess", data);
			}
		});
	}

	public void ToLua_alipaySuccess(String msg) {
		final String data = msg;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_alipaySuccess", data);
			}
		});
	}

	public void ToLua_googleIapSuccess(String msg) {
		final String data = msg;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_googleIapSuccess", data);
			}
		});
	}

	public void ToLua_setToUpdate(String version, String size, String desc) {
		// The three values are joined as "version|size|desc", e.g. "1.2|5MB|fixes".
		final String data = version + "|" + size + "|" + desc;
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setToUpdate", data);
			}
		});
	}

	public void ToLua_setUpdateFinish() {
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setUpdateFinish", "");
			}
		});
	}

	public void ToLua_setUpdateProgress(int progress) {
		final String data = String.valueOf(progress);
		S_INSTANCE.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("FromJava_setUpdateProgress", data);
			}
		});
	}

	// packs a message: id (short), body length (short), then each argument
	public void ToLua_sendMsg(short msgId, Object... args) {
		// The header is 4 bytes: a short message id and a short body length; each Integer adds 4
		// bytes, each Short adds 2, each String adds 4 bytes of length prefix plus its bytes, and
		// other types add nothing.
		int len = 4;
		if (args != null) {
			for (Object arg : args) {
				if (arg instanceof Integer) {
					len += 4;
				} else if (arg instanceof Short) {
					len += 2;
				} else if (arg instanceof String) {
					// The length uses getBytes() with the platform default charset, the same
					// encoding the packing loop writes.
					len += ((String) arg).getBytes().length + 4;
				}
			}
		}
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.putShort(msgId);
		// The body length leaves out the 4 header bytes; for example, args (5, "ab") give len 14
		// and a body length of 10.
		buffer.putShort((short) (len - 2 - 2));
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg instanceof Integer) {
					buffer.putInt(((Integer) arg).intValue());
				} else if (arg instanceof Short) {
					buffer.putShort(((Short) arg).shortValue());
				} else if (arg instanceof String) {
					String str = (String) arg;
					buffer.putInt(str.getBytes().length);
					buffer.put(str.getBytes());
				}
			}
		}
		runOnGLThread(new Runnable() {
			public void run() {
			}
		});
	}

	// //////////////////////////////////////////////////////////////////////////////
	// working directory
	public static String getWorkDirectoryPath() {
		// The local name hides the instance field; this returns the app's internal files
		// directory, not the external storage work path.
		String mWorkDirectoryPath = S_INSTANCE.getFilesDir().getPath();
		Log.d(TAG, "getWorkDirectoryPath=" + mWorkDirectoryPath);
		return mWorkDirectoryPath;
	}

	// /////////////////////////////////////////////////////////////////////
	// function for lua
	public static void setIapConfigSMS(boolean isUnion, String GetMsgOrderUrl, String UserPayTimeUrl) {
		Config.SMS_GetMsgOrderUrl = GetMsgOrderUrl;
		Config.SMS_UserPayTimeUrl = UserPayTimeUrl;
	}

	public static boolean isNetworkConnected() {
		return NetWorkUtil.isNetworkConnected(S_INSTANCE);
	}

	public static void upload_eventlog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The file uploaded is "eventlog_upload" in the internal files directory, with the
				// URL-encoded uid sent as the username query parameter.
				String filePath = runrunbear3.getWorkDirectoryPath() + "/" + "eventlog_upload";

				StringBuffer params = new StringBuffer();
				try {
					params.append("username=" + URLEncoder.encode(ClientInfo.uid, "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					String result = NetWorkTask.uploadFile(filePath,
							Config.UPLOAD_EVENT_LOG_URL + "?" + params.toString(), true);
					// Lua receives "success" only when the server reply equals "success" exactly;
					// any other reply or an IOException is reported as "fail".
					if ("success".equals(result)) {
						S_INSTANCE.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("eventlog_upload_finish", "success");
							}
						});
					} else {
						S_INSTANCE.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("eventlog_upload_finish", "fail");
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
					S_INSTANCE.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("eventlog_upload_finish", "fail");
						}
					});
				}
			}
		}).start();

	}
	
	public static void res_update_check(final String res_code) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filePath = runrunbear3.getWorkDirectoryPath() + "/" + "eventlog_upload";

				StringBuffer params = new StringBuffer();
				try {
					params.append("username=" + URLEncoder.encode(ClientInfo.uid, "UTF-8"));
					params.append("&parameter_code=" + URLEncoder.encode(res_code, "UTF-8"));
					// The app's version code is URL-encoded as text and sent with the uid and the
					// caller's res_code.
					params.append("&version_code=" + URLEncoder.encode(ClientInfo.getVersionCode(S_INSTANCE.getApplicationContext())+"", "UTF-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String response = NetWorkTask.sendGetHttpRequest(Config.RES_UPDATE_URL + "?" + params.toString());
				if(response != null && response != ""){
					JSONObject jsonObject = null;  
					JSONTokener jsonTokener = new JSONTokener(response); 
					try {
						jsonObject = (JSONObject)jsonTokener.nextValue();
					} catch (JSONException | ClassCastException e1) {
						e1.printStackTrace();
					}
					if(jsonObject != null){
						try{
							String code = jsonObject.getString("code");
							// Any code other than "0" means a patch exists; a missing "url" key
							// throws JSONException and nothing is downloaded.
							if(code != null && !code.equals("0")){
								//有补丁
								String dwn_url = jsonObject.getString("url");
								if(dwn_url == null) return ;
								String res_filename = mResDirectoryPath+"/res.zip";
								// The zip is extracted, and Lua told, only when downFileFromHttp
								// returns null.
								if(NetWorkTask.downFileFromHttp(res_filename, dwn_url) == null){
									try {
										unZipFile(mResDirectoryPath+"/res.zip", mResDirectoryPath);
										ToLua_update_script_data();
									} catch (ZipException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	public static void unZipFile(String zipFileName, String outputDirectory) throws IOException, FileNotFoundException, ZipException {  
        // Entries are extracted in archive order; if one throws, extraction stops and the entries
        // already written stay on disk.
        ZipFile zipFile = new ZipFile(zipFileName);  
        Enumeration files = zipFile.entries();  
        while (files.hasMoreElements()) {  
            ZipEntry entry = (ZipEntry) files.nextElement();
            String op_file_dir_name = entry.getName();
            // Rejects entries whose resolved path would fall outside outputDirectory before
            // anything is written for that entry.
            checkEntryPath(outputDirectory, op_file_dir_name);
            // outputDirectory is joined to the entry name directly, so it is expected to end with
            // a separator, as mResDirectoryPath does.
            String op_file_name = outputDirectory+op_file_dir_name;
            if(entry.isDirectory())  
            {  
            	File file = new File(op_file_name);
            	if (!file.exists())  
            	{   
            		file.mkdirs();  
            	}
            } else {
            	// Zip entry names use "/", so the parent directory is everything before the last
            	// slash; it is created on demand for entries that have no directory entry of their
            	// own.
            	String dir_name = op_file_name.substring(0,op_file_name.lastIndexOf("/"));
            	File dir = new File(dir_name);
            	if(!dir.exists())
            		dir.mkdirs();
         	
                // Copied through a 1 KB buffer; an existing file at the same path is overwritten.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputDirectory+"/"+op_file_dir_name));  
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));  
                int b;  
                byte[] buf = new byte[1024];  
                while ((b = bis.read(buf)) != -1) {  
                    bos.write(buf, 0, b);  
                }  
                bos.close();  
            }
        }  
        zipFile.close();  
    }

	private static void checkEntryPath(String outputDirectory, String entryName) throws IOException {
		// Both paths are canonicalised, so ".." segments and symbolic links are resolved before
		// comparing, and the base always ends with a separator.
		String base = new File(outputDirectory + File.separator).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		String target = new File(outputDirectory + File.separator + entryName).getCanonicalPath();
		// For example, with base "/sd/res/", "a/b.png" resolves to "/sd/res/a/b.png" and is
		// accepted, while "../x" resolves to "/sd/x" and throws ZipException.
		if (!(target + File.separator).equals(base) && !target.startsWith(base)) {
			throw new ZipException("Invalid zip entry: " + entryName);
		}
	}

	public static String getConfigFilePath() {
		// Falls under getSDPath, so when external storage is not mounted it points into the system
		// root directory.
		return getSDPath() + "/" + "bear3dbconfig.dat";
	}

	public static String getLanguage() {
		return ClientInfo.mLanguage;
	}

	public static String getVersionName() {
		return ClientInfo.mVersionName;
	}

	public static void startUpdate() {
		downUpdate();
	}

	static public void downUpdate() {
		S_INSTANCE.runOnUiThread(new Runnable() {
			public void run() {
				// Uses whatever onUpdateCallback last stored and never forces; if no version
				// result has arrived yet, downInfo is null and nothing happens.
				S_INSTANCE.checkVersionHandler(S_INSTANCE.downInfo, false);
			}
		});
	}

	static public final boolean isSdcardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String getAndroidID() {
		return ClientInfo.getAndroidID(S_INSTANCE);
	}
	
	public static String getGameUid() {
		return ClientInfo.uid;
	}

	public static String getDataFolder() {
		return "";
	}

	public static int getSimType() {
		return Config.CARRY_TYPE;
	}

	public static String getGAME_ID() {
		return S_INSTANCE.getResources().getString(R.string.GameId);
	}

	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		} else {
			// Fallback used when external storage is not mounted.
			sdDir = Environment.getRootDirectory();
		}
		return sdDir.toString();

	}

	public static String getChanneID() {
		return ClientInfo.cid;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// lua function
	public static void setIapConfigGoogle(String key, String data) {

	}

	public static void setIapConfigMM(String appId, String appKey, String iapUrl, String paycode1, String paycode2,
			String paycode3) {
		Config.MM_IAP_URL = iapUrl;
		Config.MM_APPID = appId;
		Config.MM_APPKEY = appKey;
		// Each value is also stored in the backable prefs, so setupMMConfig can restore it on the
		// next launch.
		S_INSTANCE.putAndCommitBackableByKey("MM_IAP_URL", Config.MM_IAP_URL);
		S_INSTANCE.putAndCommitBackableByKey("MM_APPID", Config.MM_APPID);
		S_INSTANCE.putAndCommitBackableByKey("MM_APPKEY", Config.MM_APPKEY);
	}

	public static void setIapConfigUNION(String tn_url) {
		Config.UNION_TN_URL = tn_url;
	}

	public static void setIapConfigAlipay(String ali_content, String ali_sign, String ali_sign_type, String callBackUrl,
			String partner) {

	}

	public static void executeGoogleIap(String index, String pidcid) {
		Log.d(TAG, "executeGoogleIap:" + index + pidcid);
	}

	public static void executeUnionPay(String tn, String index, String fakeTn, boolean needNetwork) {
	}

	public static void executeMMIap(final String index, final String price, final String paytype, final String paycode,
			final boolean bCallToWeb) {
		Log.i("test",
				"productId=" + index + ";subject=" + price + ";payCode=" + paycode + ";isQuickCharge=" + bCallToWeb);
		// If IAPMM has not finished initialising, the call does nothing and Lua gets no callback.
		if (IAPMM.isInitFinished()) {
			new Thread(new Runnable() {
				public void run() {
					if (NetWorkUtil.isNetworkConnected(S_INSTANCE)) {
						S_INSTANCE.runOnUiThread(new Runnable() {
							public void run() {
								// Dialogs must be created on the UI thread, so the show and close
								// calls are posted there while the network request runs on this
								// worker thread.
								S_INSTANCE.showProgress("正在获取订单，请稍候...", false);
							}
						});

						// get the inner order
						String orderInfo = getInnerOrderInfo(Config.MM_IAP_URL, 0, paytype, 1, "mm", paycode);
						S_INSTANCE.runOnUiThread(new Runnable() {
							public void run() {
								S_INSTANCE.closeProgress();
							}
						});
						// deal with result
						if (orderInfo != null) {
							// The first field after the colon is used as the order id passed to
							// IAPMM.pay; a reply without a colon leads to an error dialog in Lua.
							String[] tt = getInnerOrder(orderInfo);
							Log.i("test", "orderInfo=" + orderInfo);
							if (tt != null) {
								String extra = tt[0]; // orderid
								IAPMM.pay(paycode, price, extra, bCallToWeb);
							} else {
								ToLua_AlterDialog("获取订单号消息出错，请重新发起支付！");
							}
						} else {
							ToLua_AlterDialog("获取订单号失败，请确保你网络通畅，然后重试！");
						}
					} else {
						ToLua_AlterDialog("网络连接失败，请确认网络已连接，重新发起支付请求！");
					}
				}
			}).start();
		}
	}

	public static String[] getInnerOrder(String result) {
		// Splits on ":" and then splits the second piece on ","; for example "0:123,abc" gives
		// {"123","abc"}, and with more colons anything after the second colon is dropped.
		String[] codeMsg = result.split(":");
		if (codeMsg.length > 1) {
			return codeMsg[1].split(",");
		} else {
			return null;
		}
	}

	public static void executeAlipayIap(String index, final String price, String subject, String content, String sign,
			boolean needNetwork) {
		if (Character.isDigit(index.indexOf(0))) {
		} else {
			String prod_code = index.substring(1);

		}
	}

	public static void executeSMSIap(String index, String tradename, String price, String payCode,
			final int chargePoint, String cpInfo, String GetMsgOrderUrl, String UserPayTimeUrl,
			boolean firstCharge) {
		
	}

	public static void executeCMGamePay(String index, String tradename, boolean firstCharge) {
		Log.e(TAG, index + ";" + tradename + ";" + firstCharge);
		// Reset on each call, so the index reflects only the latest request.
		cmgameChargeIndexTemp = 1;
		if(firstCharge) cmgameChargeIndexTemp = 2;
	}

	public static void send_to_update_script(int exit_type) {

	}

	public static void exitGame() {
	}

	public static void moreGamesCallback() {
		S_INSTANCE.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	public static void updateUmengLog(final String event, final String key, final String label) {
		Log.e(TAG, event + "|" + key + "|" + label);
		S_INSTANCE.runOnUiThread(new Runnable() {
			public void run() {
				// Sends the event with a single attribute, key mapped to label, through
				// MobclickAgent on the UI thread.
				Map<String, String> tcount = new HashMap<String, String>();
				tcount.put(key, label);
				MobclickAgent.onEvent(S_INSTANCE, event, tcount);
			}
		});
	}

	public static int getSoundState() {
		return 0;
	}

	public static void on_G2C_IAP_NOTIFY() {
	}

	public static void openConfigAct(){
		Log.d(TAG,"openConfigAct");
		// Goes through mHandler so the activity is started on the UI thread; mHandler must already
		// exist.
		Message msg = new Message();
		msg.what = MSG_OPEN_CONFIGACT;
		mHandler.sendMessage(msg);
	}
	
	private void openGridViewActivity(){
		Log.d(TAG,"openGridViewActivity");
		Intent mintent = new Intent();
		// The intent is started with FLAG_ACTIVITY_NEW_TASK and an application context.
		mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mintent.setClass(getApplicationContext(), ConfigGridviewActivity.class);
		startActivity(mintent);
	}
	
	private void openPlaneActivity(){
		Log.d(TAG,"openPlaneActivity");
		Intent mintent = new Intent();
		mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mintent.setClass(getApplicationContext(), ConfigPlaneActivity.class);
		startActivity(mintent);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Force update api
	public void checkVersion() {
		// real url
		String gameid = getGAME_ID();
		int versionCode = ClientInfo.getVersionCode(this.getApplicationContext());
		String versionName = ClientInfo.getVersionName(this.getApplicationContext());
		String language = this.getResources().getConfiguration().locale.getLanguage();
		String url = String.format(Config.UPDATE_URL + "?id=" + gameid + "&pkg=%s&vcode=%s&vname=%s" + "&lang=%s",
				this.getPackageName(), versionCode, versionName, language);

		// The activity is passed as the ResponseCallback, and onUpdateCallback stores the result
		// of the check.
		VerifyTask mTask = new VerifyTask(this, this);
		mTask.execute(url);
	}

	// check version
	private UpdateInfo downInfo = null;

	public void onUpdateCallback(UpdateInfo res) {
		// Only stores the result; the download starts later, when Lua calls startUpdate.
		downInfo = res;
		boolean force = false;
		if (res.force.equals("1")) {
			force = true;
		}
	}

	private void checkVersionHandler(UpdateInfo downInfo, boolean force) {
		// Does nothing unless the update info carries a non-empty download URL.
		if (downInfo != null && downInfo.fUrl != null && downInfo.fUrl.length() > 0) {

			// save url
			SharedPreferences settings = getSharedPreferences(PREFS_BACKABLE, Context.MODE_PRIVATE);
			// The URL and the download directory are committed before DownLoadApkUtil runs, so it
			// can read them from the backable prefs.
			settings.edit().putString(KEY_UPGRADE_URL, downInfo.fUrl).commit();
			settings.edit().putString(KEY_UPGRADE_FILE_PATH, mUpdateDirectoryPath).commit();
			// set path for file be downloaded
			DownLoadApkUtil.updateApkPath(S_INSTANCE);
			// delete exist (if the same downloading file exist delete it) file
			DownLoadApkUtil.removeDownloadFile();

			DownLoadApkUtil.updateVersion(this, downInfo, getResources().getString(R.string.app_name), force);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// backable prefs
	public void putAndCommitBackableByKey(String key, long iValue) {
		// commit() writes synchronously, so the file is up to date before backupPrefs copies it.
		getBackablePrefs().edit().putLong(key, iValue).commit();
		backupPrefs();
	}

	public void putAndCommitBackableByKey(String key, String iValue) {
		getBackablePrefs().edit().putString(key, iValue).commit();
		backupPrefs();
	}

	public long getBackablePrefsByKey(String key, long defValue) {
		// These getters read the backable prefs directly; they do not consult the copy on external
		// storage.
		return getBackablePrefs().getLong(key, defValue);
	}

	public String getBackablePrefsByKey(String key, String defValue) {
		return getBackablePrefs().getString(key, defValue);
	}

	public int getBackablePrefsByKey(String key, int defValue) {
		return getBackablePrefs().getInt(key, defValue);
	}

	public SharedPreferences getBackablePrefs() {
		return getSharedPreferences(PREFS_BACKABLE, Context.MODE_PRIVATE);
	}

	// 同步prefs文件到SD卡
	public void backupPrefs() {
		// copy config file:
		if (isSdcardMounted()) {

			try {
				// recoverPrefs below calls Util.copyfile with the same two paths in swapped order.
				Util.copyfile(mSdcardPrefsFilePath, mPrivatePrefsFilePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 恢复prefs文件从SD卡
	public void recoverPrefs() {
		// copy config file:
		if (isSdcardMounted()) {
			try {
				// Runs in onCreate before the backable prefs are first used, and only when the
				// storage paths have been set.
				Util.copyfile(mPrivatePrefsFilePath, mSdcardPrefsFilePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void checkCarry() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telManager.getSimOperator();
		Log.d("test", "simOperator:" + operator);
		// Only SIM operator codes beginning with 460 are mapped, to 0, 1 or 2; any other code
		// leaves Config.CARRY_TYPE unchanged.
		if (operator.startsWith("460")) {
			if (operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007")) {
				// 中国移动
				Config.CARRY_TYPE = 0;
			} else if (operator.startsWith("46001")) {
				// 中国联通
				Config.CARRY_TYPE = 1;
			} else if (operator.startsWith("46003") || operator.startsWith("46005")) {
				// 中国电信
				Config.CARRY_TYPE = 2;
			}
		}

	}
	
	// deletes log files older than seven days
	private void checkLogDir(){
		// A missing log directory is only created; old files are pruned on a background thread
		// only when the directory already exists.
		final String logDir = mWorkDirectoryPath + "log" + File.separator;
		File file = new File(logDir);
		if(!file.exists()){
			file.mkdirs();
		}else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Calendar calendar = Calendar.getInstance();
					// The cutoff is the date seven days ago, written as yyyyMMdd.
					calendar.add(Calendar.DATE, -7);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
					String aWeekAgo = dateFormat.format(calendar.getTime());
					File dir = new File(logDir);
					if(dir.exists()){
						File f_lst[] = dir.listFiles();
						for(File f : f_lst){
							String f_name = f.getName();
							// Files without ".txt" are kept; for the rest, the part of the name
							// before ".txt" is compared as text.
							int idx = f_name.indexOf(".txt");
							if(idx != -1) {
								f_name = f_name.substring(0,idx);
								// A name that sorts below the cutoff string is deleted, which for
								// yyyyMMdd names means older than seven days.
								int compare = f_name.compareTo(aWeekAgo);
								if(compare < 0) f.delete();
							}
						}
					}
				}
			}).start();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// fire progress
	public void showProgress(final String pMessage, final boolean indet) {
		// Closing first means a second call replaces the dialog instead of leaving an untracked
		// one on screen.
		closeProgress();

		mProgress = getProgressInstance(this, null, pMessage, indet, false);
	}

	public ProgressDialog getProgressInstance(final Context ctx, final CharSequence title, final CharSequence message,
			final boolean indeterminate, final boolean cancelable) {
		final ProgressDialog loading = new ProgressDialog(ctx);
		loading.setTitle(title);
		loading.setMessage(message);
		loading.setIndeterminate(indeterminate);
		// The dialog is always created as not cancelable and is shown before it is returned.
		loading.setCancelable(false);
		loading.show();
		return loading;
	}

	public void closeProgress() {
		try {
			// Exceptions from dismiss are caught and printed, so calling this when the dialog is
			// already gone does not throw.
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String concatString(String... parm) {
		// Joins the values with "|"; for example ("a","b","c") gives "a|b|c", and no arguments
		// give "".
		String result = "";
		for (int i = 0; i < parm.length; i++) {
			if (i < 1) {
				result = parm[i];
			} else {
				result = result + "|" + parm[i];
			}
		}
		return result;
	}

	public Handler getHandler() {
		return mHandler;
	}

	void setupMMConfig() {
		// The current Config values serve as defaults, so values stored by setIapConfigMM override
		// them only when they exist in the prefs.
		Config.MM_IAP_URL = getBackablePrefsByKey("MM_IAP_URL", Config.MM_IAP_URL);
		Config.MM_APPID = getBackablePrefsByKey("MM_APPID", Config.MM_APPID);
		Config.MM_APPKEY = getBackablePrefsByKey("MM_APPKEY", Config.MM_APPKEY);

	}
}
