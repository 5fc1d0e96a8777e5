/*
 * Bridges GameInterface billing for devices on the CMCC operator. initialize calls
 * GameInterface.initializeApp once. execute either starts billing for a billing index or queries
 * the monthly activation flag for a pay code. The shared callback maps billing result codes onto
 * PaymentResult values sent to the inherited paymentSdk. onDestroy routes exit through
 * GameInterface and finishes the activity only when the user confirms.
 */
package com.garlelia.sdk;

import android.text.TextUtils;

import cn.cmgame.billing.api.GameInterface;

import com.garlelia.CkGlobalSetting;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkType;

import java.util.Map;

import org.json.JSONObject;

public class GbSdk extends CkSdkPlugin {
	
	private boolean isOk;
	
	@Override
	public void initialize(CkSdkInterface ckinc) {
		super.initialize(ckinc);
		initSdk();
	}
	
	private void initSdk(){
		if(ckinc.getSimOperator(ckinc.getActivity()) != CkGlobalSetting.OPERATOR_CMCC){
			return;
		}
		/*
		 * init billing
		 */
		if(!isOk){
			GameInterface.initializeApp(ckinc.getActivity());
			isOk = true;
		}
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if(args==null)
			return false;
		
		// Read before the action is dispatched because both actions take their fields from this
		// object.
		JSONObject jo = args.getJSONObject(0);
		if(action.equals("do_payment")){
			if(! isOk){
				return false;
			}
			
			String billingIndex = getJsonStringSafed(jo,"billing_index");
			// A missing or empty use_sms defaults to "true"; any other text except "true" in any
			// case disables SMS, so "yes" gives false. is_repeated below follows the same rule.
			String gbUseSms = TextUtils.isEmpty(getJsonStringSafed(jo,"use_sms"))?Boolean.TRUE.toString():getJsonStringSafed(jo,"use_sms");
			boolean useSms = gbUseSms.equalsIgnoreCase("true");
			String gbIsRepeated = TextUtils.isEmpty(getJsonStringSafed(jo,"is_repeated"))?Boolean.TRUE.toString():getJsonStringSafed(jo,"is_repeated");
			boolean isRepeated = gbIsRepeated.equalsIgnoreCase("true");
			//order by the billingIndex
			GameInterface.doBilling(
					ckinc.getActivity(), 
					useSms, 
					isRepeated, 
					billingIndex, 
					null, 
					callback);

		}else if(action.equals("get_activate_monthly")){
			// Looks up the item's GB billing info by pay_code; with no mapping the monthly flag is
			// set to false without asking GameInterface.
			Map<String, String> map = ckinc.getItemMapper().getPaySDKInfo(getJsonStringSafed(jo,"pay_code"), PaymentSdkType.GB_TYPE);
			paymentSdk.setActivateMonthly(map != null && GameInterface.getActivateFlag(map.get("billing_index")));
		}	
		
		return true;
	}
	
	private GameInterface.IPayCallback callback = new GameInterface.IPayCallback(){
		@Override
		public void onResult(int resultCode, String billingIndex,
				Object reason) {
			PaymentResult result;
			// Code 1 maps to success and code 2 to failure, both carrying the reason cast to
			// String; every other code is reported as canceled with no reason.
			switch (resultCode) {
			case 1:
				result = new PaymentResult(PaymentSdkType.GB_TYPE, PaymentResult.PAY_SUCCESS, (String) reason);
				paymentSdk.setPayResult(result);
				break;
			case 2:
				result = new PaymentResult(PaymentSdkType.GB_TYPE, PaymentResult.PAY_FAILED, (String) reason);
				paymentSdk.setPayResult(result);
				break;
			default:
				result = new PaymentResult(PaymentSdkType.GB_TYPE, PaymentResult.PAY_CANCELED);
				paymentSdk.setPayResult(result);
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// The exit dialog is only requested when billing was initialised on this device.
		if(isOk){
			GameInterface.exit(ckinc.getActivity(), new GameInterface.GameExitCallback(){
				@Override
				public void onCancelExit() {}
				@Override
				public void onConfirmExit() {
					ckinc.getActivity().finish();
				}

			});
		}
	}
}
