/*
 * Robolectric tests of the update flow: the version check, the download service writing an apk and
 * opening the installer, progress and finish calls to Lua, market redirection, the
 * encrypted-cookie request made by DownLoadAPK2, resumed and cancelled downloads, and failure
 * notifications. Answers come from the inherited server set up through serve, and background work
 * is awaited with waitFor before asserting. controller holds the service under test so the After
 * hook can destroy it.
 */
package com.beldabex.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.beldabex.bear3.GameTestBase;
import com.beldabex.bear3.runrunbear3;
import com.ralranor.bbxkp.fzs.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends GameTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<DownloadService> controller;

	@After
	public void stopService() {
		// controller stays null in tests that build no service, so destroy is skipped there.
		if (controller != null) {
			controller.destroy();
		}
	}

	private static byte[] apk(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			// Byte i is the low 8 bits of i * 7, a repeating pattern, so a lost or misplaced chunk
			// changes the compared arrays.
			data[i] = (byte) (i * 7);
		}
		return data;
	}

	private runrunbear3 startGameWithUpdate(String fUrl, String mUrl) throws Exception {
		// The version answer carries the given urls with force "0"; waitFor then holds until the
		// game has stored it in downInfo.
		serve("/update/version", "{\"fUrl\":\"" + fUrl + "\",\"mUrl\":\"" + mUrl + "\",\"force\":\"0\"}");
		runrunbear3 game = startGame();
		waitFor(() -> ReflectionHelpers.getField(game, "downInfo") != null);
		return game;
	}

	/** The next activity started (the installer, after a download), waiting for it. */
	private Intent nextStartedActivity() throws Exception {
		Intent[] started = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait, since
		// getNextStartedActivity takes it off the queue.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	private Notification notification() {
		// Null once the notification posted under id 12346 has been cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12346);
	}

	private String notificationText() {
		Notification notification = notification();
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Starts the download service on the upgrade url that the prefs keep. */
	private void startDownloadService(String url) {
		// commit stores the url before the service is created.
		app.getSharedPreferences("backable", Context.MODE_PRIVATE).edit().putString("key_upgrade_url", url).commit();
		controller = Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)).create()
				.startCommand(0, 1);
	}

	/** A download service that has been started once, for an apk of size bytes, and finished. */
	private DownloadService downloadedService(int size) throws Exception {
		serve("/app/first.apk", apk(size));
		startDownloadService(server.url("/app/first.apk"));
		// Waiting for the installer intent makes sure the first download has finished before the
		// service is reused.
		nextStartedActivity();
		return controller.get();
	}

	@Test
	public void versionCheckHandsUpdateInfoToTheGame() throws Exception {
		runrunbear3 game = startGameWithUpdate("http://gamesvr.example/bear3.apk", "market://details?id=bear3");

		UpdateInfo info = ReflectionHelpers.getField(game, "downInfo");
		assertEquals("http://gamesvr.example/bear3.apk", info.fUrl);
		assertEquals("market://details?id=bear3", info.mUrl);
		assertEquals("0", info.force);
	}

	@Test
	public void startUpdateDownloadsApkOpensInstallerAndCleansUpOnInstall() throws Exception {
		mountSdCard();
		byte[] apk = apk(30000);
		serve("/app/bear3.apk", apk);
		startGameWithUpdate(server.url("/app/bear3.apk"), "market://details?id=bear3");

		runrunbear3.startUpdate();
		// idle runs pending main-looper work before its effects are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(server.url("/app/bear3.apk"), app.getSharedPreferences("backable", 0).getString("key_upgrade_url", ""));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(server.url("/app/bear3.apk"), ((UpdateInfo) service.getSerializableExtra("updateInfo")).fUrl);
		// Built from the very intent the game started, so the service receives its UpdateInfo
		// extra.
		controller = Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);

		Intent install = nextStartedActivity();
		// The apk is expected under the SD work folder's update directory, named after the url's
		// last segment.
		File file = new File(sdWorkFolder() + "update/bear3.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		waitForLua("FromJava_setUpdateFinish()");
		assertTrue(lua().contains("FromJava_setUpdateProgress(100)"));
		assertEquals(R.drawable.download_success, notification().icon);
		assertEquals("下载完成，点击安装", notificationText());

		// Announcing the package as added must remove the notification and delete the downloaded
		// file.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification());
		assertFalse(file.exists());
	}

	@Test
	public void progressOfA30MbApkReachesLuaAsAPercentage() throws Exception {
		startGame();
		// 30,000,000 bytes produce many progress calls, each of which must lie in 0..100, with the
		// last at 95 or above.
		downloadedService(30000000);
		waitForLua("FromJava_setUpdateFinish()");

		int last = -1;
		for (String call : lua()) {
			if (call.startsWith("FromJava_setUpdateProgress(")) {
				// 27 is the length of the "FromJava_setUpdateProgress(" prefix, so
				// "FromJava_setUpdateProgress(42)" yields 42 once the ')' is dropped.
				last = Integer.parseInt(call.substring(27, call.length() - 1));
				assertTrue(call, last >= 0 && last <= 100);
			}
		}
		assertTrue(last >= 95);
	}

	@Test
	public void startUpdateWithMarketAppOpensMarketAndFinishes() throws Exception {
		// Installing a package of this name makes a market app present for the game.
		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(market);
		runrunbear3 game = startGameWithUpdate(server.url("/app/bear3.apk"), "market://details?id=bear3");

		runrunbear3.startUpdate();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Uri.parse("market://details?id=bear3"), shadowOf(app).getNextStartedActivity().getData());
		// With a market app present the game opens mUrl, finishes itself and starts no download
		// service.
		assertTrue(game.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downLoadApk2PostsEncodedCookieAndResumesTheApkItNames() throws Exception {
		DownloadService service = downloadedService(100);
		byte[] apk = apk(6000);
		serve("/app/bear3.apk", apk);
		serve("/pk", "<answer><respond>1</respond><url>" + server.url("/app/bear3.apk") + "</url></answer>");
		// A 2500-byte prefix of the apk is already in the files folder, so the download must
		// resume and still end with all 6000 bytes.
		Files.write(app.getFileStreamPath("bear3.apk").toPath(), Arrays.copyOf(apk, 2500));
		NetWorkClient.S_COOKIE = "player=7";

		NetWorkClient.DownLoadAPK2(server.url("/pk"), service.new UpdateDataPK("", 0), service);

		assertEquals(Uri.fromFile(app.getFileStreamPath("bear3.apk")), nextStartedActivity().getData());
		assertArrayEquals(apk, Files.readAllBytes(app.getFileStreamPath("bear3.apk").toPath()));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(NetWorkClient.AES_KEY.getBytes("UTF-8"), "AES"));
		// The body posted to /pk must decrypt, with the same key and mode, back to the cookie
		// text.
		assertEquals("player=7", new String(cipher.doFinal(Base64.decode(server.posted("/pk"), Base64.DEFAULT)),
				StandardCharsets.UTF_8));
	}

	@Test
	public void downLoadApk2DownloadsAPackageItself() throws Exception {
		DownloadService service = downloadedService(100);
		byte[] pack = apk(3000);
		serve("/res/skinpack.zip", pack);
		// This time the answer names the file in udburl rather than url, and it is saved under its
		// last path segment.
		serve("/pk", "<answer><respond>1</respond><udburl>" + server.url("/res/skinpack.zip") + "</udburl></answer>");

		NetWorkClient.DownLoadAPK2(server.url("/pk"), service.new UpdateDataPK("", 0), service);

		assertEquals(Uri.fromFile(app.getFileStreamPath("skinpack.zip")), nextStartedActivity().getData());
		assertArrayEquals(pack, Files.readAllBytes(app.getFileStreamPath("skinpack.zip").toPath()));

		// the first answer breaks off after 1000 bytes; the next request goes on from there
		byte[] plugin = apk(5000);
		serve("/res/pluginpack.zip", plugin);
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, plugin.length);
			exchange.getResponseBody().write(plugin, 0, 1000);
			exchange.close();
		});
		broken.start();
		serve("/pk2", "<answer><respond>1</respond><udburl>http://127.0.0.1:" + broken.getAddress().getPort()
				+ "/res/pluginpack.zip</udburl></answer>");
		NetWorkClient.DownLoadAPK2(server.url("/pk2"), service.new UpdateDataPK("", 0), service);
		// Waiting for the first post to /pk2 ensures the broken url was handed out before the
		// answer switches to the good one.
		waitFor(() -> server.posted("/pk2") != null);
		serve("/pk2", "<answer><respond>1</respond><udburl>" + server.url("/res/pluginpack.zip") + "</udburl></answer>");

		assertEquals(Uri.fromFile(app.getFileStreamPath("pluginpack.zip")), nextStartedActivity().getData());
		assertArrayEquals(plugin, Files.readAllBytes(app.getFileStreamPath("pluginpack.zip").toPath()));
		broken.stop(0);
	}

	@Test
	public void downLoadApk2AsksOnceWhenTheAnswerNamesNoFile() throws Exception {
		serve("/pk/text", "busy, try later");
		serve("/pk/nourl", "<answer><respond>1</respond></answer>");
		NetWorkClient.S_COOKIE = "player=7";
		NetWorkClient.DownLoadAPK2(server.url("/pk/text"), null, app);
		NetWorkClient.DownLoadAPK2(server.url("/pk/nourl"), null, app);
		waitFor(() -> server.posted("/pk/text") != null && server.posted("/pk/nourl") != null);
		byte[] text = server.posted("/pk/text");
		byte[] noUrl = server.posted("/pk/nourl");

		// A new cookie and a pause show that no retry happens, since a repeated post would carry a
		// different encrypted body.
		NetWorkClient.S_COOKIE = "player=8";
		Thread.sleep(500);
		assertArrayEquals(text, server.posted("/pk/text"));
		assertArrayEquals(noUrl, server.posted("/pk/nourl"));
	}

	@Test
	public void cancelledDownloadsAreNotReportedAsFinished() throws Exception {
		DownloadService service = downloadedService(100);
		serve("/app/one.apk", apk(3000));
		serve("/app/two.apk", apk(3001));
		AtomicInteger asked = new AtomicInteger();
		// isCanceled always answers true and counts its calls, so the wait below knows that both
		// downloads checked it.
		class Cancelled extends DownloadService.UpdateDataPK {
			Cancelled() {
				service.super("", 0);
			}

			@Override
			public boolean isCanceled() {
				asked.incrementAndGet();
				return true;
			}
		}

		NetWorkClient.download(server.url("/app/one.apk"), new Cancelled(), service);
		NetWorkClient.DirectDownLoadAPK2(server.url("/app/two.apk"), new Cancelled(), service);
		waitFor(() -> asked.get() == 2);
		// The pause and idle give any download that wrongly finished time to start the installer
		// before asserting none did.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void missingApkEndsInFailureAndIsNotInstalled() throws Exception {
		startGame();
		startDownloadService(server.url("/app/missing.apk"));

		// Waits for whichever comes first, the failure text or a finish call, so the assertion
		// below can tell them apart.
		waitFor(() -> "下载失败，请检查网络后重试".equals(notificationText()) || lua().contains("FromJava_setUpdateFinish()"));
		assertFalse(lua().contains("FromJava_setUpdateFinish()"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadFailuresEndInFailureNotifications() throws Exception {
		DownloadService service = downloadedService(100);
		DownloadService.UpdateDataPK task = service.new UpdateDataPK("", 0);

		serve("/pk", "<answer><error>no such file</error></answer>");
		NetWorkClient.DownLoadAPK2(server.url("/pk"), task, service);
		waitFor(() -> "更新文件不存在".equals(notificationText()));
		assertEquals(R.drawable.download_fail, notification().icon);

		// With no active network, DirectDownLoadAPK2 must end with the network failure text.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NetWorkClient.DirectDownLoadAPK2(server.url("/app/first.apk"), task, service);
		waitFor(() -> "下载失败，请检查网络后重试".equals(notificationText()));

		// Handing the result handler null directly must show the connection-failure text with the
		// fail icon.
		task.onPostExecuteWithApk(null);
		assertEquals("网络连接失败", notificationText());
		assertEquals(R.drawable.download_fail, notification().icon);
	}
}
