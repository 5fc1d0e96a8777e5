package com.garlelia.gui;

import android.app.Activity;

import com.garlelia.payment.PaymentSdkType;

import java.util.Map;

/**
 * UniPay SMS payment: the player confirms the item, then one SMS to the billing number carries
 * the order.
 */
public class UniPaySmsPaymentDialog extends SmsPaymentDialog {
	/** The operator's SMS billing number. */
	public static final String BILLING_NUMBER = "10655090";

	private UniPaySmsPaymentDialog(Activity activity, Map<String, String> map) {
		super(activity, map, PaymentSdkType.UNIPAY_SMS_TYPE, BILLING_NUMBER,
				join(map, "ContentName", "Channel", "CpId", "payCode"),
				"内容: " + map.get("ContentName"));
	}

	public static UniPaySmsPaymentDialog newInstance(Activity activity, Map<String, String> map) {
		return new UniPaySmsPaymentDialog(activity, map);
	}
}
