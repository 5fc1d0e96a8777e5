/*
 * Wraps SMSPurchase for CMCC devices. Initialisation registers app info from the item mapper and
 * starts smsInit with this class as listener. isOk becomes true only when onInitFinish is called
 * back. execute then orders by mm_code with optional ext_data, and onBillingFinish converts the
 * billing code into a PaymentResult for the inherited paymentSdk.
 */
package com.garlelia.sdk;

import com.garlelia.CkGlobalSetting;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.LogTag;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

import org.json.JSONObject;

public class MmSdk extends CkSdkPlugin implements OnSMSPurchaseListener {

	private SMSPurchase mSmsPurchase;
	private boolean isOk;
	/**
	 * Holds the pay code of the latest order; each do_payment overwrites it.
	 */
	private String cmgCode;
	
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
		 * initialize mm
		 */
		if(!isOk){
			mSmsPurchase = SMSPurchase.getInstance();
			CkItemMapping mapping = this.ckinc.getItemMapper();
			// Without an item mapper, setAppInfo is skipped but smsInit still runs.
			if(mapping!=null){
				this.mSmsPurchase.setAppInfo(mapping.getMMID(), mapping.getMMKey());
			}
			
			mSmsPurchase.smsInit(this.ckinc.getActivity(),this);
		}
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		if(args==null)
			return false;
		
		JSONObject jo = args.getJSONObject(0);

		if(action.equals("do_payment")){
			if(! isOk){
				return false;
			}
			this.cmgCode = getJsonStringSafed(jo, "mm_code");
			String extData = getJsonStringSafed(jo, "ext_data");
			
			mSmsPurchase.smsOrder(this.ckinc.getActivity(),
					cmgCode,
			        this, 
			        extData);	
		}
		return true;
	}
	
	@Override
	public void onBillingFinish(int code, HashMap info) {
		try{
			String tradeID = (String)info.get("TradeID");
			String payCode = (String)info.get("Paycode");
			String reason = SMSPurchase.getReason(code);
			
			// Codes 1001 and 1214 count as success, and every other code as failure, both carrying
			// the SDK's reason text. An exception while reading info, such as a null map, is
			// reported as canceled instead.
			if(code == 1001 || code == 1214){
				PaymentResult result = new PaymentResult(PaymentSdkType.MM_TYPE, PaymentResult.PAY_SUCCESS,reason);
				paymentSdk.setPayResult(result);
			}else{
				PaymentResult result = new PaymentResult(PaymentSdkType.MM_TYPE, PaymentResult.PAY_FAILED,reason);
				paymentSdk.setPayResult(result);
			}
		}catch(Exception e){
			PaymentResult result = new PaymentResult(PaymentSdkType.MM_TYPE, PaymentResult.PAY_CANCELED);
			paymentSdk.setPayResult(result);
		}	
	}

	@Override
	public void onInitFinish(int result) {
		LogTag.info("onInitFinish(): "+SMSPurchase.getReason(result));
		// Called by SMSPurchase after smsInit; this is the only place isOk becomes true, so
		// do_payment returns false until it runs.
		isOk = true;
	}
	
}
