/*
 * Connects a payment plugin to the Utils payment library. initialize sets the library up once, and
 * only when the SIM operator equals CkGlobalSetting.OPERATOR_CUCC. execute starts a payment for
 * the "do_payment" action. The one listener mListener is handed to both initSDK and pay, and it
 * turns each PayResult callback into a PaymentResult passed to paymentSdk. execute refuses
 * payments until initSdk has set isOk, so initialize has to run first.
 */
package com.garlelia.sdk;

import com.garlelia.CkGlobalSetting;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkItemMapping;
import com.unicom.dcLoader.Utils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class UniSdk extends CkSdkPlugin{
	/**
	 * Set once the operator check in initSdk passes; while it is false, execute returns false for
	 * do_payment.
	 */
	private boolean isOk;
	/**
	 * Pattern giving a 14-digit timestamp, from year down to second, that starts each order id
	 * built in execute.
	 */
	private Format format = new SimpleDateFormat("yyyyMMddHHmmss");
	
	@Override
	public void initialize(CkSdkInterface iface) {
		super.initialize(iface);
		initSdk();
	}
	
	private void initSdk() {
		// Leaving here on any other operator keeps isOk false, so every later do_payment call
		// returns false.
		if (ckinc.getSimOperator(ckinc.getActivity()) != CkGlobalSetting.OPERATOR_CUCC) {

			return;
		}
		if(!isOk){
			CkItemMapping mapping = ckinc.getItemMapper();
			if(mapping != null)
				Utils.getInstances().initSDK(context, mapping.getUniPayWebAppId(),
					mapping.getUniPayWebCpId(),
					mapping.getUniPayWebCpCode(),
					mapping.getUniPayWebCpName(),
					mapping.getUniPayWebCpTel(),
					mapping.getUniPayWebGameName(),
					mapping.getUniPayWebChannelCode(), mListener);
			isOk = true;
		}
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if (args == null) {
			return false;
		}
		// The payload is read before the action is checked, so even actions other than do_payment
		// read args at index 0.
		JSONObject jo = args.getJSONObject(0);
		if (action.equals("do_payment")) {
			if(!isOk)
				return false;
			String priceText = getJsonStringSafed(jo,"itemPrice");
			// itemPrice is treated as hundredths: "600" parses to 600.0 and becomes "6.0". Text
			// that parseDouble cannot read makes it throw, and execute declares Exception, so the
			// caller receives it.
			String price = String.valueOf(Double.parseDouble(priceText) / 100.0);
			// The order id is the current time in format's pattern followed by a fixed ten-digit
			// suffix; the outcome arrives later through mListener, not as a return value.
			Utils.getInstances().pay(context, 
					Utils.MonthType.Other,
					getJsonStringSafed(jo,"gameaccount"),
					format.format(new Date()) + "1111111111",
					price,
					getJsonStringSafed(jo,"vacmode"),
					getJsonStringSafed(jo,"itemName"),
					getJsonStringSafed(jo,"vaccode"), mListener);
		}
		// Any action other than do_payment is accepted and returns true without doing anything.
		return true;
	}

	private Utils.UnipayPayResultListener mListener = new Utils.UnipayPayResultListener() {

		@Override
		public void PayResult(String paycode, int flag, String error) {
			// Maps the library's flag to a result: 1 success, 2 failure carrying the error text, 3
			// cancel, and every other value is also reported as cancel.
			switch (flag) {
				case 1:{
					PaymentResult result = new PaymentResult(PaymentSdkType.UNIPAY_WEB_TYPE, PaymentResult.PAY_SUCCESS);
					paymentSdk.setPayResult(result);
					break;
				}
				case 2:{
					//支付失败回调
					PaymentResult result = new PaymentResult(PaymentSdkType.UNIPAY_WEB_TYPE, PaymentResult.PAY_FAILED, error);
					paymentSdk.setPayResult(result);
					break;
				}
				case 3:{
					//取消支付回调
					PaymentResult result = new PaymentResult(PaymentSdkType.UNIPAY_WEB_TYPE, PaymentResult.PAY_CANCELED);
					paymentSdk.setPayResult(result);
					break;
				}
				default:{
					PaymentResult result = new PaymentResult(PaymentSdkType.UNIPAY_WEB_TYPE, PaymentResult.PAY_CANCELED);
					paymentSdk.setPayResult(result);
					break;
				}
			}
		}
	};
	
}
