/*
 * Runs the game's pay paths and checks what each outcome sends to Lua. MM orders are fetched from
 * the local server at Config.MM_IAP_URL and handed to Billing, which answers unpaid unless a test
 * calls Billing.setPaid(true). The @After resets that static flag so it cannot carry into the next
 * test. Union pay results arrive through onActivityResult, and the other channels arrive as
 * messages on the activity's handler.
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import billing.Billing;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends GameTestBase {
	@After
	public void unpaid() {
		Billing.setPaid(false);
	}

	@Test
	public void mmConfigIsStoredAndReadBackOnTheNextStart() throws Exception {
		mountSdCard();
		startGame();

		runrunbear3.setIapConfigMM("300008", "KEY8", server.url("/pay/mm_order"), "30000801", "30000802", "30000803");
		assertEquals("300008", Config.MM_APPID);
		// The MM settings are also written to backable.xml in the SD work folder, the copy a later
		// start reads back.
		String sdCopy = new String(Files.readAllBytes(new File(sdWorkFolder() + "backable.xml").toPath()), "UTF-8");
		assertTrue(sdCopy, sdCopy.contains(">KEY8<"));

		// Clearing the fields before a second start shows the values come back from stored prefs,
		// not from the earlier call.
		Config.MM_APPID = "";
		Config.MM_APPKEY = "";
		startGame();
		assertEquals("300008", Config.MM_APPID);
		assertEquals("KEY8", Config.MM_APPKEY);
	}

	@Test
	public void mmPurchaseLeftUnpaidReachesLuaAsPayFail() throws Exception {
		// The served order answer has the "0:id,n" shape that getInnerOrder splits, giving order
		// id ORDER7.
		serve("/pay/mm_order", "0:ORDER7,6");
		startGame();

		runrunbear3.executeMMIap("2", "6", "6", "30000807", false);

		// The order is fetched over HTTP, so the test polls instead of asserting at once.
		waitForLua("FromJava_payFail(0|mmiap)");
	}

	@Test
	public void mmPurchasePaidReachesLuaAsSuccess() throws Exception {
		serve("/pay/mm_order", "0:ORDER7,6");
		startGame();
		Billing.setPaid(true);

		runrunbear3.executeMMIap("2", "6", "6", "30000807", false);

		// A paid answer brings the pay code and the order id from the server's answer to Lua.
		waitForLua("FromJava_mmIapSuccess(0|30000807|ORDER7)");
	}

	@Test
	public void mmPurchaseWithoutOrderOrNetworkTellsThePlayer() throws Exception {
		runrunbear3 game = startGame();
		// Nothing is served yet, so the order request gets a 404 and the player is shown the
		// order-failure dialog text.
		runrunbear3.executeMMIap("2", "6", "6", "30000807", false);
		waitForLua("FromJava_popup_alter_dialog(获取订单号失败，请确保你网络通畅，然后重试！)");

		// An answer without the "0:id,n" shape leads to a different dialog text.
		serve("/pay/mm_order", "busy");
		runrunbear3.executeMMIap("2", "6", "6", "30000807", false);
		waitForLua("FromJava_popup_alter_dialog(获取订单号消息出错，请重新发起支付！)");

		// With no active network a third text is expected, distinct from both order errors above.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runrunbear3.executeMMIap("2", "6", "6", "30000807", false);
		waitForLua("FromJava_popup_alter_dialog(网络连接失败，请确认网络已连接，重新发起支付请求！)");
	}

	@Test
	public void unionPayResultsReachLua() {
		runrunbear3 game = startGame();
		for (String result : new String[] { "success", "fail", "cancel" }) {
			// Request code 10 with RESULT_OK: "success" maps to unionpaySuccess, and both "fail"
			// and "cancel" map to payFail.
			game.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
		}
		// A cancelled result with a null intent must send nothing, which is why only three calls
		// are listed below.
		game.onActivityResult(10, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("FromJava_unionpaySuccess(1||)", "FromJava_payFail(1|unionpay)",
				"FromJava_payFail(1|unionpay)"), lua());
	}

	@Test
	public void payMessagesReachLua() {
		runrunbear3 game = startGame();
		Handler handler = game.getHandler();
		Object[][] messages = { { runrunbear3.MSG_ALIPAY_RESULT, new String[] { "success", "p1", "o1" } },
				{ runrunbear3.MSG_ALIPAY_RESULT, new String[] { "fail", "p1", "o1" } },
				{ runrunbear3.MSG_SMSPAY_RESULT, new String[] { "success", "p1", "o1", "t1" } },
				{ runrunbear3.MSG_SMSPAY_RESULT, new String[] { "fail", "p1", "o1", "t1" } },
				{ runrunbear3.MSG_CMGAMEPAY_RESULT, new String[] { "success", "p1", "o1" } },
				{ runrunbear3.MSG_CMGAMEPAY_RESULT, new String[] { "fail", "p1", "o1" } },
				{ runrunbear3.MSG_GOOGLEIAP_RESULT, new String[] { "sku1" } } };
		for (Object[] m : messages) {
			// arg1 is 3 and obj is the String array; every Lua value below starts with that 3
			// except the Google one, which carries only the sku.
			handler.sendMessage(Message.obtain(handler, (Integer) m[0], 3, 0, m[1]));
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("FromJava_alipaySuccess(3|p1|o1)", "FromJava_payFail(3|alipay)",
				"FromJava_smspaySuccess(3|p1|o1|t1)", "FromJava_payFail(3|smspay)", "FromJava_cmgamepaySuccess(3|p1|o1)",
				"FromJava_payFail(3|cmgamepay)", "FromJava_googleIapSuccess(sku1)"), lua());
	}
}
