// Stand-in for the PB payment SDK's payment listener, not the real SDK: the listener its calls answer through.
package com.ck.android.app;

public interface PaymentResultListener {
	void PaymentFail();

	void PaymentCancel();

	void PaymentSuccess(String orderNum, int productId, String productName);
}
