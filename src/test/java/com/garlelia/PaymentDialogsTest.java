/*
 * Tests the dialogs each payment type shows and what the game's callback then receives. smsFlow
 * runs one SMS payment type through success, send failure and cancel: confirm pays item 1001, taps
 * the positive button and returns the SMS Robolectric captured, and the test fires that SMS's sent
 * PendingIntent with a result code to stand for the radio's answer. The PB test checks the
 * dialog's three labelled buttons and that both a button and canceling the dialog report a cancel.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.widget.Button;

import com.garlelia.example.DeviceHost;
import com.garlelia.gui.UniPaySmsPaymentDialog;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.sdk.PBSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.util.ReflectionHelpers;

public class PaymentDialogsTest extends SdkTestBase {

	@Test
	public void mdoDialogPaysBySmsToPayNumberFailsOnSendErrorAndCancels() throws Exception {
		// Only the start of the SMS text is compared, since more may follow it.
		smsFlow("46000", PaymentSdkType.MDO_TYPE, "10660000", "1#1001#1#1#1000#");
	}

	@Test
	public void uniPaySmsDialogPaysBySmsToBillingNumberFailsOnSendErrorAndCancels() throws Exception {
		smsFlow("46001", PaymentSdkType.UNIPAY_SMS_TYPE, UniPaySmsPaymentDialog.BILLING_NUMBER, "Sample Game#1000#80001#001");
	}

	@Test
	public void paymentFromAGameThreadWaitsForTheDialog() throws Exception {
		startGame("46000", PaymentSdkType.MDO_TYPE, false);
		settle("MDO");
		// doPayment from a non-main thread must return with no result yet, and the callback comes
		// only after a button on the dialog.
		Thread game = new Thread(() -> sdk.doPayment(activity, "1001", results));
		game.start();
		game.join();
		idle();
		assertEquals(null, results.call);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertResult("canceled", PaymentSdkType.MDO_TYPE, "pay cancel");
	}

	@Test
	public void pbDialogOffersThreeChoicesReachesPayHelperAndCancels() throws Exception {
		// PBSdk keeps a static isPaying flag that can outlive a test, so it is cleared before the
		// PB dialog is expected to open.
		ReflectionHelpers.setStaticField(PBSdk.class, "isPaying", false);
		// An empty SIM operator makes the SDK choose PB.
		startGame("", PaymentSdkType.MM_TYPE, false);
		pay("1001");
		Dialog d = ShadowDialog.getLatestDialog();
		String[] words = { "Alipay", "UnionPay", "SZF card" };
		// The choices carry view ids 1 to 3 in this order.
		for (int i = 0; i < 3; i++)
			assertEquals(words[i], ((Button) d.findViewById(i + 1)).getText().toString());
		// Tapping UnionPay (id 2) must close the dialog and report a cancel for PB_TYPE.
		d.findViewById(2).performClick();
		idle();
		assertFalse(d.isShowing());
		assertResult("canceled", PaymentSdkType.PB_TYPE, "pay cancel");
		results.call = null;
		pay("1001");
		// Canceling the dialog itself, as the back key does, also reports a cancel.
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertResult("canceled", PaymentSdkType.PB_TYPE, "pay cancel");
	}

	private void smsFlow(String sim, int type, String number, String text) throws Exception {
		startGame(sim, type, false);
		AppInfo info = ReflectionHelpers.getField(sdk, "mAppInfo");
		// Waits until the service has stored the backend's type for this app, so the payment uses
		// that type and not a default.
		waitFor(() -> ((ICkService) DeviceHost.service.onBind(null)).getPaymentSdkType(info) == type);
		TextSmsParams sms = confirm();
		assertEquals(number, sms.getDestinationAddress());
		assertTrue(sms.getText(), sms.getText().startsWith(text));
		// Firing the sent intent with RESULT_OK stands for a delivered SMS, and the result arrives
		// only after idle runs the receiver.
		sms.getSentIntent().send(app, Activity.RESULT_OK, null);
		idle();
		assertResult("success", type, "pay success");
		// The failure code is carried into the reason, so RESULT_ERROR_GENERIC_FAILURE (1) gives
		// "pay fail: 1".
		confirm().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		idle();
		assertResult("failed", type, "pay fail: " + SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		pay("1001");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertResult("canceled", type, "pay cancel");
	}

	private TextSmsParams confirm() {
		results.call = null;
		pay("1001");
		click(DialogInterface.BUTTON_POSITIVE);
		// No callback yet, because the result waits for the SMS sent intent.
		assertEquals(null, results.call);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	private void assertResult(String call, int type, String reason) {
		assertEquals(call, results.call);
		assertEquals(type, results.result.getSdkType());
		assertEquals(reason, results.result.getReason());
		assertEquals("100 Gold", results.result.getItemName());
	}
}
