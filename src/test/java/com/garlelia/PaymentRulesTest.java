/*
 * Tests which payment type the factory picks for a purchase, based on the SIM operator, the
 * backend's type, network state and item price. payType pays for an item and reads the type the
 * factory chose. settle waits until registration has started the named plugin, so the choice is
 * made with it in place.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.garlelia.gui.PBSelectPayment;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.payment.PaymentSdkType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PaymentRulesTest extends SdkTestBase {

	private int payType(String itemCode) {
		pay(itemCode);
		return PaymentSdkFactory.getInstance().getSdkType();
	}

	@Test
	public void backendTypeOfTheSimOperatorIsKept() throws Exception {
		startGame("46000", PaymentSdkType.HF_TYPE, false);
		settle("HF");
		// On SIM 46000 a backend type of HF is kept.
		assertEquals(PaymentSdkType.HF_TYPE, payType("1002"));
	}

	@Test
	public void backendTypeOfAnotherOperatorFallsBackToTheDefault() throws Exception {
		// UNIPAY_WEB does not fit SIM 46000, so the MM plugin starts instead and is chosen.
		startGame("46000", PaymentSdkType.UNIPAY_WEB_TYPE, false);
		settle("MM");
		assertEquals(PaymentSdkType.MM_TYPE, payType("1002"));
	}

	@Test
	public void unknownSimOperatorGivesPbWithNetworkAndNoneWithout() throws Exception {
		startGame("", PaymentSdkType.MM_TYPE, false);
		assertEquals(PaymentSdkType.PB_TYPE, payType("1002"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof PBSelectPayment);
		// With no active network the same purchase gives UNKNOWN, and no PB dialog is expected.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(PaymentSdkType.UNKNOWN, payType("1002"));
	}

	@Test
	public void itemOverThirtyYuanGoesToPb() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, false);
		settle("MM");
		// Item 1003, priced 5000 in the item list, must open the PB selection dialog even on an MM
		// setup.
		pay("1003");
		assertTrue(ShadowDialog.getLatestDialog() instanceof PBSelectPayment);
	}
}
