/*
 * Gives each Robolectric test a local HTTP server rooted in a fresh temporary folder. Before every
 * test, Config's update, resource-update, log-upload and MM_IAP_URL addresses are pointed at that
 * server, and the server is stopped after the test. Tests place answers with serve(), start the
 * activity with startGame(), and read back what reached Lua from log entries tagged "Lua".
 * waitFor() runs the main looper while it polls, so work that other threads post to the main
 * thread gets to run.
 */
package com.beldabex.bear3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.beldabex.apk.DownLoadApkUtil;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the server stand-in on a fresh folder and points Config's URLs at it. */
public abstract class GameTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		// The server's root is the "serve" subfolder, and serve() below builds its paths from the
		// same name, so the two must stay in step.
		server = new GameServer(folder.newFolder("serve"));
		Config.UPDATE_URL = server.url("/update/version");
		Config.RES_UPDATE_URL = server.url("/update/res");
		Config.UPLOAD_EVENT_LOG_URL = server.url("/log/upload");
		Config.MM_IAP_URL = server.url("/pay/mm_order");
		// the update path is read once per process; every test is a new install
		ReflectionHelpers.setStaticField(DownLoadApkUtil.class, "mIsPathUpdated", false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected File serve(String path, byte[] data) throws Exception {
		// The path starts with a slash, so "/pay/info" is written to <root>/serve/pay/info, the
		// file the server answers for that request path.
		File file = new File(folder.getRoot(), "serve" + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	protected File serve(String path, String text) throws Exception {
		return serve(path, text.getBytes(StandardCharsets.UTF_8));
	}

	protected static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The game's work folder on the SD card, as the player sees it. */
	protected static String sdWorkFolder() {
		// replace runs on the whole string, so any dots in the storage directory path itself
		// become underscores as well.
		return (Environment.getExternalStorageDirectory().getAbsolutePath() + "/beldabex/com.ralranor.bbxkp.fzs/")
				.replace(".", "_");
	}

	protected static runrunbear3 startGame() {
		return Robolectric.buildActivity(runrunbear3.class).setup().get();
	}

	/** Every call that reached Lua, as "name(value)". */
	protected static List<String> lua() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lua")) {
			calls.add(item.msg);
		}
		return calls;
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Twenty-second limit; on timeout the failure message lists every Lua call logged so far.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out; Lua got " + lua());
			}
			// Idling runs tasks that background threads have posted to the main thread, so their
			// Lua calls get logged; the short sleep gives those threads time to work.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected static void waitForLua(String call) throws InterruptedException {
		waitFor(() -> lua().contains(call));
	}
}
