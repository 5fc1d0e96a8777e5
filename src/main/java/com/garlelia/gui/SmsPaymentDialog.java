/*
 * Shows the confirm dialog. Its positive button calls send, which registers a one-shot receiver
 * and then sends the SMS. The receiver turns the sent status into a result through finish, and the
 * negative button calls finish directly.
 */
package com.garlelia.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.garlelia.CkGlobalSetting;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.util.LogTag;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Shared part of the SMS payment dialogs: shows the item, and on confirm sends one SMS whose sent
 * result becomes the payment result of the given SDK type.
 */
abstract class SmsPaymentDialog {
	private final Activity activity;
	private final int sdkType;
	private final String number;
	private final String text;
	private final String message;

	SmsPaymentDialog(Activity activity, Map<String, String> map, int sdkType, String number, String text, String names) {
		this.activity = activity;
		this.sdkType = sdkType;
		this.number = number;
		this.text = text;
		// Converts the price from fen to yuan: "150" becomes 1.50 and "5" becomes 0.05. An empty
		// or non-numeric price throws NumberFormatException.
		String yuan = new BigDecimal(map.get("itemPrice")).movePointLeft(2).toPlainString();
		this.message = "道具: " + map.get("itemName") + "\n价格: " + yuan + " 元\n" + names;
	}

	/** The SMS text: the values joined by '#'. */
	static String join(Map<String, String> map, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0)
				sb.append('#');
			// A missing key adds the text "null"; for example, values x, missing and z give
			// "x#null#z".
			sb.append(map.get(key));
		}
		return sb.toString();
	}

	public void show() {
		// Because the dialog cannot be cancelled, only the two buttons can close it, so every
		// close produces a result.
		new AlertDialog.Builder(activity)
				.setTitle("确认支付")
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						send();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish(PaymentResult.PAY_CANCELED, null);
					}
				}).show();
	}

	private void send() {
		final Context app = activity.getApplicationContext();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistering first makes the receiver handle only one sent status per send.
				app.unregisterReceiver(this);
				int code = getResultCode();
				LogTag.debug("SMS sent result: " + code);
				// Any code other than RESULT_OK counts as a failure, and the code becomes the
				// reason text.
				if (code == Activity.RESULT_OK)
					finish(PaymentResult.PAY_SUCCESS, null);
				else
					finish(PaymentResult.PAY_FAILED, Integer.toString(code));
			}
		};
		IntentFilter filter = new IntentFilter(CkGlobalSetting.ACTION_SMS_SEND);
		// The flag argument exists from API 33 on; older versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= 33)
			app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			app.registerReceiver(receiver, filter);
		PendingIntent sent = PendingIntent.getBroadcast(app, 0,
				new Intent(CkGlobalSetting.ACTION_SMS_SEND), PendingIntent.FLAG_IMMUTABLE);
		// Only the sent intent is passed and no delivery intent, so the result reflects the sent
		// status alone.
		SmsManager.getDefault().sendTextMessage(number, null, text, sent, null);
	}

	private void finish(int result, String reason) {
		PaymentSdkFactory.getInstance().getPaymentSdk().setPayResult(new PaymentResult(sdkType, result, reason));
	}
}
