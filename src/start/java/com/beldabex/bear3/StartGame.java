package com.beldabex.bear3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.beldabex.apk.UpdateInfo;

import gameserver.GameServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start (not a test): Robolectric does the Android host's part. The server stand-in serves the
 * folder given by -Dserve, Config's URLs point at it, and runrunbear3 runs through create, start and
 * resume as on a device with its SD card mounted; then what reached Lua is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer(new File(System.getProperty("serve", "src/start/serve")));
		Config.UPDATE_URL = server.url("/update/version");
		Config.RES_UPDATE_URL = server.url("/update/res");
		Config.UPLOAD_EVENT_LOG_URL = server.url("/log/upload");
		Config.MM_IAP_URL = server.url("/pay/mm_order");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		runrunbear3 game = Robolectric.buildActivity(runrunbear3.class).setup().get();
		for (int i = 0; i < 50 && ReflectionHelpers.getField(game, "downInfo") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		server.stop();

		UpdateInfo update = ReflectionHelpers.getField(game, "downInfo");
		System.out.println("runrunbear3 is up: player " + runrunbear3.getGameUid() + ", channel "
				+ runrunbear3.getChanneID() + ", version " + runrunbear3.getVersionName());
		System.out.println("work folder: " + game.mWorkDirectoryPath);
		System.out.println("version check: " + (update == null ? "no answer" : "update " + update.fUrl + ", force " + update.force));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			System.out.println("analytics: " + item.msg);
		}
		System.out.println("reached Lua: " + ShadowLog.getLogsForTag("Lua").size() + " calls");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
			System.out.println("  " + item.msg);
		}
	}
}
