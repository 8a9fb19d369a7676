/*
 * Checks the static helpers the game exposes to Lua and the HTTP helpers of NetWorkClient against
 * a started activity. Device facts come from Robolectric shadows and pay URLs are read back from
 * Config. Lua-bound calls are read from the log. The network helpers run against the local server,
 * including its 404 answer, and against a missing active network.
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.beldabex.apk.NetWorkClient;
import com.beldabex.utils.ClientInfo;

import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class LuaCallsTest extends GameTestBase {
	@Test
	public void infoForLua() {
		mountSdCard();
		runrunbear3 game = startGame();
		// The ID is set after startGame, so the assertion below expects getAndroidID to read the
		// setting when it is called.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		assertEquals(ClientInfo.uid, runrunbear3.getGameUid());
		assertEquals("1.0", runrunbear3.getVersionName());
		assertEquals(java.util.Locale.getDefault().getLanguage(), runrunbear3.getLanguage());
		assertEquals("a1b2c3", runrunbear3.getAndroidID());
		assertEquals("3", runrunbear3.getGAME_ID());
		assertEquals(Environment.getExternalStorageDirectory().toString(), runrunbear3.getSDPath());
		assertEquals(runrunbear3.getSDPath() + "/bear3dbconfig.dat", runrunbear3.getConfigFilePath());
		// Robolectric's connectivity shadow reports an active network by default, so no setup is
		// needed here.
		assertTrue(runrunbear3.isNetworkConnected());
		assertEquals("", runrunbear3.getDataFolder());

		runrunbear3.setIapConfigUNION("http://gamesvr.example/tn");
		runrunbear3.setIapConfigSMS(false, "http://gamesvr.example/sms_order", "http://gamesvr.example/sms_time");
		assertEquals("http://gamesvr.example/tn", Config.UNION_TN_URL);
		assertEquals("http://gamesvr.example/sms_order", Config.SMS_GetMsgOrderUrl);
		assertEquals("http://gamesvr.example/sms_time", Config.SMS_UserPayTimeUrl);

		// With the card removed, getSDPath is expected to fall back to the system root directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(Environment.getRootDirectory().toString(), runrunbear3.getSDPath());
	}

	@Test
	public void analyticsEventIsReported() {
		startGame();
		// Key and value follow the event name; the analytics log prints them as a map, {level=3}.
		runrunbear3.updateUmengLog("level_end", "level", "3");
		// Idling first lets any event posted to the main thread be logged before the last
		// MobclickAgent entry is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
		assertEquals("onEvent level_end {level=3}", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void gameHelpers() {
		runrunbear3 game = startGame();

		runrunbear3.ToLua_AlterDialog("hello");
		runrunbear3.ToLua_exit_game();
		runrunbear3.ToLua_update_script_data();
		// Exact list in call order, so nothing else may reach Lua; the exit and script-update
		// calls both carry mResDirectoryPath as their value.
		assertEquals(Arrays.asList("FromJava_popup_alter_dialog(hello)", "game_exit(" + runrunbear3.mResDirectoryPath + ")",
				"FromJava_update_script_data(" + runrunbear3.mResDirectoryPath + ")"), lua());

		game.showProgress("正在获取订单，请稍候...", false);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		game.closeProgress();
		assertFalse(progress.isShowing());

		// Pieces are joined with '|', the separator the Lua values in these tests also use.
		assertEquals("a|b|c", game.concatString("a", "b", "c"));
		// The serial must be exactly 17 digits and nothing else.
		assertTrue(runrunbear3.genClientSerid().matches("\\d{17}"));
		// "0:ORDER1,6" splits into the order id and the number after the comma; text without that
		// shape gives null.
		assertArrayEquals(new String[] { "ORDER1", "6" }, runrunbear3.getInnerOrder("0:ORDER1,6"));
		assertNull(runrunbear3.getInnerOrder("error"));
	}

	@Test
	public void netWorkClientHelpers() throws Exception {
		runrunbear3 game = startGame();
		// Form encoding: the space in "a b" becomes '+', '|' becomes %7C, and the pairs are joined
		// with '&' in the given order.
		assertEquals("user=a+b&item=1%7C2", NetWorkClient.MakeParam(new String[] { "user", "item" }, new String[] { "a b", "1|2" }));

		serve("/answer.xml", "<answer><respond>ok</respond></answer>");
		Element answer = NetWorkClient.ReadXmlElement(
				NetWorkClient.GetStringEntity(NetWorkClient.Makerequest(new HttpGet(server.url("/answer.xml")))));
		assertEquals("ok", answer.getElementsByTagName("respond").item(0).getTextContent());
		// The server answers 404 for a file it does not have, and Makerequest is expected to give
		// null; null input and unclosed XML come out of the next two helpers as null too.
		assertNull(NetWorkClient.Makerequest(new HttpGet(server.url("/missing.xml"))));
		assertNull(NetWorkClient.GetStringEntity(null));
		assertNull(NetWorkClient.ReadXmlElement("<answer>"));

		assertTrue(NetWorkClient.isNetworkAvailable(game));
		ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes checkNetWorkStatus report false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(NetWorkClient.checkNetWorkStatus(game));
	}
}
