/*
 * Checks what starting the activity sets up, with and without an SD card: the work folder tree,
 * the backable prefs and their XML copy on the card, the client uid and channel. It also covers
 * the GL view, MM init, old-log cleanup and the analytics calls on resume and pause. Further tests
 * restore prefs from an existing card copy, as after a reinstall, and map SIM operator codes to a
 * carrier number.
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.beldabex.mm.IAPMM;
import com.beldabex.utils.ClientInfo;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {
	@Test
	public void startWithSdCardMakesFoldersAndKeepsPrefsOnIt() throws Exception {
		mountSdCard();
		File log = new File(sdWorkFolder() + "log");
		log.mkdirs();
		// A log named for a past day is expected to be deleted at start, while today's log is
		// kept.
		File oldLog = new File(log, "20000101.txt");
		oldLog.createNewFile();
		// Named with today's date in yyyyMMdd form, the same form as 20000101 above.
		File todayLog = new File(log, new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".txt");
		todayLog.createNewFile();

		// Kept as a controller so the test can pause the activity later.
		ActivityController<runrunbear3> controller = Robolectric.buildActivity(runrunbear3.class).setup();
		runrunbear3 game = controller.get();

		assertTrue(new File(sdWorkFolder() + "res").isDirectory());
		// The upgrade path pref points at the update folder inside the SD work folder, ending with
		// a slash.
		assertEquals(sdWorkFolder() + "update/", game.getBackablePrefsByKey(runrunbear3.KEY_UPGRADE_FILE_PATH, ""));
		String sdPrefs = new String(Files.readAllBytes(new File(sdWorkFolder() + "backable.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(sdPrefs, sdPrefs.contains(ClientInfo.uid));
		assertEquals(32, ClientInfo.uid.length());
		assertEquals("1000", runrunbear3.getChanneID());
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(IAPMM.isInitFinished());
		// The old log is removed off the test thread, so the test polls for it.
		waitFor(() -> !oldLog.exists());
		assertTrue(todayLog.exists());

		controller.pause();
		// Expected analytics order: the channel set during start, onResume from setup, then
		// onPause from the pause above.
		assertEquals("setChannel 1000", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
		assertEquals("onResume runrunbear3", ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
		assertEquals("onPause runrunbear3", ShadowLog.getLogsForTag("MobclickAgent").get(2).msg);
	}

	@Test
	public void startWithoutSdCardKeepsPrefsInTheApp() {
		runrunbear3 game = startGame();

		// Without a mounted card the work path field stays empty and no card folder is made;
		// getWorkDirectoryPath falls back to the app's files dir.
		assertEquals("", game.mWorkDirectoryPath);
		assertFalse(new File(sdWorkFolder()).exists());
		assertEquals(ClientInfo.uid, game.getBackablePrefsByKey(ClientInfo.KEY_UID, ""));
		assertEquals(game.getFilesDir().getPath(), runrunbear3.getWorkDirectoryPath());
	}

	@Test
	public void reinstallRestoresPrefsFromSdCopy() throws Exception {
		mountSdCard();
		File sdPrefs = new File(sdWorkFolder() + "backable.xml");
		sdPrefs.getParentFile().mkdirs();
		// Prefs XML in the shared-preferences file format with a uid and an MM_APPID, as an
		// earlier install would leave on the card.
		Files.write(sdPrefs.toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "    <string name=\"uid\">kept-player</string>\n    <string name=\"MM_APPID\">300001</string>\n</map>\n")
				.getBytes(StandardCharsets.UTF_8));

		runrunbear3 game = startGame();

		assertEquals("kept-player", runrunbear3.getGameUid());
		assertEquals("300001", Config.MM_APPID);
		// A new key written after start must also appear in the card copy, with the long written
		// as a value attribute.
		game.putAndCommitBackableByKey("score", 42L);
		assertEquals(42L, game.getBackablePrefsByKey("score", 0L));
		assertTrue(new String(Files.readAllBytes(sdPrefs.toPath()), StandardCharsets.UTF_8).contains("\"score\" value=\"42\""));
	}

	@Test
	public void simOperatorGivesCarrier() {
		runrunbear3 game = startGame();
		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator code to expected carrier: 46002 gives 0, 46001 gives 1, and both 46005 and
		// 31026 give 2.
		String[][] cases = { { "46002", "0" }, { "46001", "1" }, { "46005", "2" }, { "31026", "2" } };
		for (String[] c : cases) {
			shadowOf(telephony).setSimOperator(c[0]);
			game.checkCarry();
			// The operator code is the failure message, so a failing case names itself.
			assertEquals(c[0], Integer.parseInt(c[1]), runrunbear3.getSimType());
		}
	}
}
