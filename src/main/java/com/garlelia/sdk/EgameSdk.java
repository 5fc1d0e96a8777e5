/*
 * Routes "do_payment" requests to EgamePay when the device's SIM operator matches the CTCC
 * setting. The listener's success, failure and cancel callbacks become PaymentResult values posted
 * to the inherited paymentSdk. initialize must run first, because isOk, set only for that
 * operator, gates payment.
 */
package com.garlelia.sdk;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.garlelia.CkGlobalSetting;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkType;

import org.json.JSONObject;

public class EgameSdk extends CkSdkPlugin {

	private boolean isOk;
	
	@Override
	public void initialize(CkSdkInterface ckinc) {
		super.initialize(ckinc);
		initSdk();
	}
	
	private void initSdk(){
		// On any other operator isOk stays false, so execute answers do_payment with false.
		if(ckinc.getSimOperator(ckinc.getActivity()) != CkGlobalSetting.OPERATOR_CTCC){
			return;
		}
		/*
		 * init payment
		 */
		if(!isOk){
			
			isOk = true;
		}
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if(args==null)
			return false;

		if(action.equals("do_payment")){
			if(! isOk){
				return false;
			}
			JSONObject jo = args.getJSONObject(0);
			String alias = getJsonStringSafed(jo, "alias");
			// The alias from the JSON goes straight to EgamePay; the outcome comes later through
			// the listener, not through execute's return value.
			EgamePay.pay(context, alias, new EgamePayListener(){
				public void paySuccess(String alias){
					PaymentResult result = new PaymentResult(PaymentSdkType.EGAME_TYPE, PaymentResult.PAY_SUCCESS);
					paymentSdk.setPayResult(result);
				}
				public void payFailed(String alias,int error){
					// The numeric error code becomes the result's reason text, so error 3 is
					// stored as "3".
					PaymentResult result = new PaymentResult(PaymentSdkType.EGAME_TYPE, PaymentResult.PAY_FAILED, Integer.toString(error));
					paymentSdk.setPayResult(result);
				}
				public void payCancel(String alias){
					PaymentResult result = new PaymentResult(PaymentSdkType.EGAME_TYPE, PaymentResult.PAY_CANCELED);
					paymentSdk.setPayResult(result);
				}
			});
		}
		return true;
	}
}
