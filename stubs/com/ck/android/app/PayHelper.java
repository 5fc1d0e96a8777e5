// Stand-in for the PB payment SDK (Alipay, UnionPay, SZF card), not the real SDK: every payment
// answers PaymentFail, so nothing is paid.
package com.ck.android.app;

import android.content.Context;

public class PayHelper {
	public PayHelper(Context context) {
	}

	public void startAliPay(ProductInfo product, PaymentResultListener listener) {
		listener.PaymentFail();
	}

	public void startUnion(ProductInfo product, PaymentResultListener listener) {
		listener.PaymentFail();
	}

	public void startSZFPay(ProductInfo product, PaymentResultListener listener) {
		listener.PaymentFail();
	}
}
