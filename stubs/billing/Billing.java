/*
 * Stand-in for the MM billing service, which is not rebuilt here. It answers init at once and
 * answers every order unpaid; only a test's own call to setPaid(true) makes it answer paid.
 */
package billing;

import android.content.Context;

public class Billing {
	public interface Listener {
		void onInitFinish(boolean ok);

		void onBillingFinish(boolean paid, String paycode, String tradeId);
	}

	private static boolean paid = false;
	private final Listener listener;

	public Billing(Context context, String appId, String appKey, Listener listener) {
		this.listener = listener;
	}

	/** For tests only. */
	public static void setPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public void init() {
		listener.onInitFinish(true);
	}

	public void order(String paycode, String tradeId) {
		listener.onBillingFinish(paid, paycode, tradeId);
	}
}
