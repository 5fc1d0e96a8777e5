package com.garlelia.payment;

/**
 * The game's listener for the outcome of one doPayment.
 */
public interface PaymentCallback {
	public void paySuccess(PaymentResult result);
	public void payFailed(PaymentResult result);
	public void payCanceled(PaymentResult result);
}
