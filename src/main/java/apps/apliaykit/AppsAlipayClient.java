/*
 * Stand-in for the Alipay payment client (the Alipay SDK and service are not part of this build).
 * No payment is ever made: every order is answered unpaid through alipayClientDidPayFail. Only a
 * test may switch it to answer paid, with setAnswerPaidForTest.
 */
package apps.apliaykit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import apps.utility.AppsLog;

import java.util.Map;

/**
 * 支付宝支付. One shared client; the screen sets its listener right before payOrder, and the answer
 * comes on the main thread.
 */
public class AppsAlipayClient {

	/**
	 * Created on the first defaultClient call; the class lock makes concurrent first calls create
	 * only one instance.
	 */
	private static AppsAlipayClient instance = null;
	/**
	 * Static, so it applies to every client. payOrder reads it when it is called, not when the
	 * answer is posted.
	 */
	private static boolean answerPaid = false;

	/**
	 * Only one listener at a time: a later set replaces it. An order that has already been posted
	 * keeps the listener it captured.
	 */
	private AppsAlipayClientListener listener;
	/**
	 * Bound to the main looper, so callbacks run on the UI thread even when payOrder is called
	 * from a worker thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private AppsAlipayClient() {

	}

	/**
	 * context is not used; every caller gets the same client.
	 */
	public static synchronized AppsAlipayClient defaultClient(Context context) {
		if (instance == null) {
			instance = new AppsAlipayClient();
		}
		return instance;
	}

	/**
	 * Only tests call this: true makes the stand-in answer paid, false (the default) unpaid.
	 */
	public static void setAnswerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public void setAlipayClientListener(AppsAlipayClientListener listener) {
		this.listener = listener;
	}

	/**
	 * orderInfo keys: orderNo, orderTitle, orderDesc, orderPrice, notifyURL. The notify URL is
	 * never called.
	 */
	public void payOrder(Map<String, String> orderInfo) {
		// orderInfo must not be null. A missing key logs as "null".
		AppsLog.e("AppsAlipayClient", "payOrder " + orderInfo.get("orderNo") + " | " + orderInfo.get("orderPrice"));
		// Captured now, so a listener or flag change after this call does not alter this order's
		// answer.
		final AppsAlipayClientListener currentListener = listener;
		final boolean paid = answerPaid;
		// The answer is always posted, never delivered inside payOrder, so the caller returns
		// before either callback runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (currentListener == null) {
					return;
				}
				if (paid) {
					currentListener.alipayClientDidPaySuccess(AppsAlipayClient.this, "paid");
				} else {
					currentListener.alipayClientDidPayFail(AppsAlipayClient.this, "unpaid");
				}
			}
		});
	}

	/**
	 * For each payOrder with a listener set, exactly one of these is called, on the main thread.
	 */
	public interface AppsAlipayClientListener {
		public void alipayClientDidPaySuccess(AppsAlipayClient client, String result);

		public void alipayClientDidPayFail(AppsAlipayClient client, String result);
	}
}
