/*
 * Keeps one static Billing instance: init creates it with the MM app id and key from Config and
 * starts its setup, and the listener sets mInitFinished and forwards every payment outcome to the
 * game's handler. pay calls order on that instance, so init must have run first.
 */
package com.beldabex.mm;

import android.app.Activity;
import android.os.Message;

import com.beldabex.bear3.Config;
import com.beldabex.bear3.runrunbear3;

import billing.Billing;

/**
 * MM 计费：结果以 MSG_MMIAP_RESULT 发给 runrunbear3 的 handler，obj 为 {"success"/"fail", paycode, 订单号}
 **/
public class IAPMM {
	private static Billing mBilling = null;
	private static boolean mInitFinished = false;

	public static void init(Activity activity) {
		// Reset so that a repeated init reports unfinished until the new instance calls back.
		mInitFinished = false;
		mBilling = new Billing(activity, Config.MM_APPID, Config.MM_APPKEY, new Billing.Listener() {
			public void onInitFinish(boolean ok) {
				mInitFinished = true;
			}

			public void onBillingFinish(boolean paid, String paycode, String tradeId) {
				Message message = new Message();
				message.what = runrunbear3.MSG_MMIAP_RESULT;
				message.obj = new String[] { paid ? "success" : "fail", paycode, tradeId };
				runrunbear3.S_INSTANCE.getHandler().sendMessage(message);
			}
		});
		mBilling.init();
	}

	public static boolean isInitFinished() {
		return mInitFinished;
	}

	public static void pay(String paycode, String price, String extra, boolean bCallToWeb) {
		mBilling.order(paycode, extra);
	}
}
