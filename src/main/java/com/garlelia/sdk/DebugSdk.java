/*
 * Simulates a payment for testing without any real billing. On "do_payment" it reads item fields
 * from the first JSON argument and switches the payment factory to the DEBUG type. It then shows a
 * dialog whose three buttons post a fixed success, failure or cancel result to the shared
 * PaymentSdk and echo that result in a toast. The result arrives later from the dialog, so execute
 * returns before any result exists.
 */
package com.garlelia.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.garlelia.CkSdkApi;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdk;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.payment.PaymentSdkType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DebugSdk extends CkSdkPlugin {
	
	/**
	 * These hold the values of the latest request; each do_payment call overwrites them.
	 */
	private String orderId;
	private String itemName;
	private String itemPrice;
	private String itemNumber;
	
	@Override
	public void initialize(CkSdkInterface ckinc) {
		super.initialize(ckinc);
	}
	
	@Override
	public boolean execute(String action, CkSdkArgs args) throws Exception {
		// Null arguments report the action as unhandled; any other action name falls through and
		// returns true without doing anything.
		if(args==null)
			return false;

		if(action.equals("do_payment")){
			JSONObject jo = args.getJSONObject(0);
			// Keeps the unified order ID from character 20 onward, so that ID must be at least 20
			// characters long or substring throws StringIndexOutOfBoundsException.
			orderId = ((CkSdkApi)this.ckinc).getUniOrderID(this.ckinc.getActivity()).substring(20);
		    itemName = getJsonStringSafed(jo, "itemName");
		    itemPrice = getJsonStringSafed(jo, "itemPrice");
		    itemNumber = getJsonStringSafed(jo, "itemNumber");
		    
		    Map<String,String> map = new HashMap<String,String>();
			map.put("debug_pay_code", orderId);
			map.put("itemName", itemName);
		    map.put("itemPrice", itemPrice);
		    map.put("itemNumber", itemNumber);
		    
		    // The PaymentSdk is fetched before the type switch and held in a final local so the
		    // button listeners can post to it after execute has returned.
		    final PaymentSdk mPaymentSdk = PaymentSdkFactory.getInstance().getPaymentSdk();
		    
			PaymentSdkFactory.getInstance().setSdkType(PaymentSdkType.DEBUG);
			
			new AlertDialog.Builder( this.ckinc.getActivity() )
			.setTitle("Debug payment")
			.setMessage("Select test action for '" + itemName +"'")
			.setPositiveButton("Success", new DialogInterface.OnClickListener() {
			    // Each button follows the same steps: build a DEBUG result with a fixed status,
			    // store it on the shared PaymentSdk, then show its reason and string form as a
			    // long toast.
			    public void onClick(DialogInterface dialog, int which) {
			    	PaymentResult result = new PaymentResult(PaymentSdkType.DEBUG, PaymentResult.PAY_SUCCESS);
		        	if(result!=null){
		        		mPaymentSdk.setPayResult(result);
		        	}
		        	Toast.makeText(DebugSdk.this.ckinc.getActivity(), 
                      		result.getReason() + ". " + result.toString(), Toast.LENGTH_LONG).show();
		        	
			    }
			})
			.setNegativeButton("Fail", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	PaymentResult result = new PaymentResult(PaymentSdkType.DEBUG, PaymentResult.PAY_FAILED);
		        	if(result!=null){
		        		mPaymentSdk.setPayResult(result);
		        	}
		        	Toast.makeText(DebugSdk.this.ckinc.getActivity(), 
                      		result.getReason() + ". " + result.toString(), Toast.LENGTH_LONG).show();
			    }
			})
			.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	PaymentResult result = new PaymentResult(PaymentSdkType.DEBUG, PaymentResult.PAY_CANCELED);
		        	if(result!=null){
		        		mPaymentSdk.setPayResult(result);
		        	}
		        	Toast.makeText(DebugSdk.this.ckinc.getActivity(), 
                      		result.getReason() + ". " + result.toString(), Toast.LENGTH_LONG).show();
			    }
			})
			.show();
			  
		}
		return true;
	}
}
