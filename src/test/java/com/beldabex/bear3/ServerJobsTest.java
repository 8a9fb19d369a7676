/*
 * Exercises the game's background jobs that talk to the local server: resource patch download and
 * unzip, pay-info fetch, login-server lookup and event-log upload. Each test serves answers under
 * fixed paths, starts the activity, and fires a job through a static entry point or by running its
 * thread class directly. run() executes the thread body on the test thread, so its effects can be
 * checked at once. start() and the static entry points need waitFor.
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends GameTestBase {
	/**
	 * Builds an in-memory zip with one UTF-8 entry; the entry name is used as given, so it can
	 * hold "..".
	 */
	private static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void resourcePatchIsDownloadedUnzippedAndAnnounced() throws Exception {
		mountSdCard();
		serve("/patch/res.zip", zip("scripts/main.lua", "print(2)"));
		// JSON with code "1" and a url points the check at the zip served just above.
		serve("/update/res", "{\"code\":\"1\",\"url\":\"" + server.url("/patch/res.zip") + "\"}");
		startGame();

		runrunbear3.res_update_check("1");

		String res = sdWorkFolder() + "res/";
		// The Lua call carries the res folder path, and the unzipped entry keeps its relative path
		// under that folder.
		waitForLua("FromJava_update_script_data(" + res + ")");
		assertEquals("print(2)", read(res + "scripts/main.lua"));
	}

	@Test
	public void resourceCheckAnsweredWithCodeZeroOrNoObjectDownloadsNothing() throws Exception {
		mountSdCard();
		serve("/patch/res.zip", zip("scripts/main.lua", "print(2)"));
		serve("/update/res", "{\"code\":\"0\",\"url\":\"" + server.url("/patch/res.zip") + "\"}");
		startGame();
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Exceptions on the job's own threads would not fail the test by themselves, so they are
		// collected and checked for none below; finally resets the handler so later tests are
		// unaffected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			runrunbear3.res_update_check("1");
			// No Lua call is awaited in this case, so a fixed sleep gives the background check
			// time to finish.
			Thread.sleep(1000);
			// A JSON array, even one holding code "1", must also download nothing.
			serve("/update/res", "[{\"code\":\"1\",\"url\":\"" + server.url("/patch/res.zip") + "\"}]");
			runrunbear3.res_update_check("1");
			Thread.sleep(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Collections.emptyList(), crashes);
		assertFalse(new File(sdWorkFolder() + "res/res.zip").exists());
		assertEquals(Collections.emptyList(), lua());
	}

	@Test
	public void unZipFileRefusesEntriesLeavingTheFolder() throws Exception {
		File zip = folder.newFile("evil.zip");
		Files.write(zip.toPath(), zip("../evil.lua", "os.exit()"));
		File out = folder.newFolder("res");
		try {
			// "../evil.lua" would land in the temp root beside res; unZipFile is expected to throw
			// ZipException and write nothing there.
			runrunbear3.unZipFile(zip.getPath(), out.getPath() + "/");
			fail("entry outside the folder was written");
		} catch (ZipException expected) {
		}
		assertFalse(new File(folder.getRoot(), "evil.lua").exists());
	}

	@Test
	public void payInfoIsSavedAndHandedToLua() throws Exception {
		serve("/pay/info", "{\"mm\":[6,12]}");
		startGame();
		String path = folder.getRoot() + "/payinfo.json";

		// The server ignores the query string, so the request reaches /pay/info; the answer is
		// saved at path, and Lua gets "mm|" followed by that path.
		runrunbear3.getInfoFromHttp("mm", server.url("/pay/info?items=1|2"), path);

		waitForLua("FromJava_onUpdatePayInfo(mm|" + path + ")");
		assertEquals("{\"mm\":[6,12]}", read(path));
	}

	@Test
	public void payInfoThatIsNotJsonIsIgnored() throws Exception {
		serve("/pay/info", "<html>busy</html>");
		startGame();
		String path = folder.getRoot() + "/payinfo.json";

		// run() on the test thread, so after idling the outcome is final: a non-JSON answer writes
		// no file and makes no Lua call.
		new runrunbear3.GetPayInfoThread("mm", server.url("/pay/info"), path).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(path).exists());
		assertEquals(Collections.emptyList(), lua());
	}

	@Test
	public void loginServerGoesToLuaOnAnAnswerOrAfterThreeTriesWithout() throws Exception {
		startGame();
		// These static fields outlive a single test, so they are reset before counting tries.
		runrunbear3.GetIPConfigThread.nowCount = 0;
		runrunbear3.GetIPConfigThread.unLock = true;
		String sent = "FromJava_setIpConfig(login.gamesvr.example:8000)";
		// /login/ip is not served yet: the first two tries send nothing, and the third sends the
		// expected host and port to Lua once.
		for (int i = 1; i <= 3; i++) {
			new runrunbear3.GetIPConfigThread("ipconfig_url", server.url("/login/ip")).run();
			assertEquals(i == 3 ? 1 : 0, Collections.frequency(lua(), sent));
		}

		serve("/login/ip", "<ipconfig><host>login.gamesvr.example</host></ipconfig>");
		// Runs on its own thread, so the test polls until the second setIpConfig call arrives.
		new runrunbear3.GetIPConfigThread("ipconfig_url", server.url("/login/ip")).start();
		waitFor(() -> Collections.frequency(lua(), sent) == 2);
		// A further run after an answered lookup sends nothing more, so the count stays at 2.
		new runrunbear3.GetIPConfigThread("ipconfig_url", server.url("/login/ip")).run();
		assertEquals(2, Collections.frequency(lua(), sent));
	}

	@Test
	public void eventLogIsUploadedAndThenRemoved() throws Exception {
		serve("/log/upload", "success");
		runrunbear3 game = startGame();
		File log = new File(game.getFilesDir(), "eventlog_upload");
		// The upload reads eventlog_upload from the app's files dir.
		Files.write(log.toPath(), "level_end|3\n".getBytes(StandardCharsets.UTF_8));

		runrunbear3.upload_eventlog();

		waitForLua("eventlog_upload_finish(success)");
		// The server kept the POST body, which must equal the file byte for byte; the file is
		// removed after the "success" answer.
		assertEquals("level_end|3\n", new String(server.posted("/log/upload"), StandardCharsets.UTF_8));
		assertFalse(log.exists());
	}

	@Test
	public void eventLogUploadFailsWithoutFileOrWithoutSuccessAnswer() throws Exception {
		runrunbear3 game = startGame();
		// With no log file the upload reports fail.
		runrunbear3.upload_eventlog();
		waitForLua("eventlog_upload_finish(fail)");

		File log = new File(game.getFilesDir(), "eventlog_upload");
		Files.write(log.toPath(), "level_end|3\n".getBytes(StandardCharsets.UTF_8));
		runrunbear3.upload_eventlog();
		// Now the file exists but /log/upload is not served, so the server answers 404; the second
		// fail arrives and the file is kept.
		waitFor(() -> Collections.frequency(lua(), "eventlog_upload_finish(fail)") == 2);
		assertTrue(log.exists());
	}
}
