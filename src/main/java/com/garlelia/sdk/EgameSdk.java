package com.garlelia.sdk;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;

import org.json.JSONObject;

public class EgameSdk extends CkSdkPlugin {

	private boolean isOk;
	
	@Override
	public void initialize(CkSdkInterface ckinc) {
		super.initialize(ckinc);
		initSdk();
	}
	
	private void initSdk(){
		if(ckinc.getSimOperator(ckinc.getActivity()) != 2){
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
			EgamePay.pay(context, alias, new EgamePayListener(){
				public void paySuccess(String alias){
					PaymentResult result = new PaymentResult(201, 0);
					paymentSdk.setPayResult(result);
				}
				public void payFailed(String alias,int error){
					PaymentResult result = new PaymentResult(201, 1, Integer.toString(error));
					paymentSdk.setPayResult(result);
				}
				public void payCancel(String alias){
					PaymentResult result = new PaymentResult(201, 2);
					paymentSdk.setPayResult(result);
				}
			});
		}
		return true;
	}
}
