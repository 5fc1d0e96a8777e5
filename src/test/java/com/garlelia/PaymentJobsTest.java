/*
 * In debug mode, paying for item 1002 must open an AlertDialog whose positive button reports
 * success carrying that item's name and price.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garlelia.payment.PaymentSdkType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaymentJobsTest extends SdkTestBase {

	@Test
	public void debugPaymentReachesTheCallbackWithTheItem() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		pay("1002");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the main-looper work the click queued before the callback is checked.
		idle();
		assertEquals("success", results.call);
		assertEquals("Magic Sword", results.result.getItemName());
		assertEquals("1000", results.result.getItemPrice());
	}
}
