package com.garlelia.gui;

import android.app.Activity;

import com.garlelia.payment.PaymentSdkType;

import java.util.Map;

/**
 * MDO payment: the player confirms the item, then one SMS to pay_number carries the order.
 */
public class MdoPaymentDialog extends SmsPaymentDialog {

	private MdoPaymentDialog(Activity activity, Map<String, String> map) {
		super(activity, map, PaymentSdkType.MDO_TYPE, map.get("pay_number"),
				join(map, "content_index", "content_id", "bussiness_index", "pay_code_index", "channel", "order_id"),
				"内容: " + map.get("content_name") + "\n业务: " + map.get("bussiness_name"));
	}

	public static MdoPaymentDialog newInstance(Activity activity, Map<String, String> map) {
		return new MdoPaymentDialog(activity, map);
	}
}
