package com.alviza.billing;

/**
 * Stand-in for Google Play in-app billing, which can't run here. It answers every purchase as
 * unpaid; only a test's own call to answerPaidForTest makes it answer paid.
 */
public class PlayBilling {

	public interface PurchaseListener {
		void onPurchaseFinished(boolean paid, String sku);
	}

	private static boolean sAnswerPaid = false;

	public static void answerPaidForTest(boolean paid) {
		sAnswerPaid = paid;
	}

	public void purchase(String sku, String accountEmail, PurchaseListener listener) {
		listener.onPurchaseFinished(sAnswerPaid, sku);
	}
}
