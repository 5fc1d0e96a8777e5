/*
 * Offers three payment buttons in a vertical list. The buttons have ids 1, 2 and 3, and the
 * caller's listener tells them apart by id. Cancelling the dialog reports a cancelled PB payment
 * to the given PaymentSdk.
 */
package com.garlelia.gui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdk;
import com.garlelia.payment.PaymentSdkType;

/**
 * PB's choice of payment: buttons of ids 1 (Alipay), 2 (UnionPay) and 3 (SZF card) go to the
 * listener; cancelling the dialog is a cancelled payment.
 */
public class PBSelectPayment extends Dialog {

	public PBSelectPayment(Context context, View.OnClickListener listener, final PaymentSdk paymentSdk) {
		super(context);
		setTitle("选择支付方式");
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		String[] words = { "Alipay", "UnionPay", "SZF card" };
		for (int i = 0; i < words.length; i++) {
			Button button = new Button(context);
			// The id is the index plus one, so it matches the 1 to 3 numbering in the class
			// comment.
			button.setId(i + 1);
			button.setText(words[i]);
			button.setOnClickListener(listener);
			root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		setContentView(root);
		// Only a cancel, such as the back key, reports a result here; a plain dismiss() does not
		// call this listener.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				paymentSdk.setPayResult(new PaymentResult(PaymentSdkType.PB_TYPE, PaymentResult.PAY_CANCELED));
			}
		});
	}
}
