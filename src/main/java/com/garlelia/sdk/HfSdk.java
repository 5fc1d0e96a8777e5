/*
 * Drives Huafubao payments on CMCC devices. execute builds a request map from the first JSON
 * argument plus today's date, then obtains an order id. Offline, the id is generated locally;
 * online, it comes from the server through COMMAND_GET_PAY_ID, with the local id used if that
 * request fails. setRequest is called only after the id has been put in the map. The class is also
 * the HuafubaoListener, turning onResult and onError callbacks into PaymentResult values on the
 * inherited paymentSdk. doCheckPayResult separately polls the server for a pay id's status.
 */
package com.garlelia.sdk;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.garlelia.CkGlobalSetting;
import com.garlelia.CkSdkApi;
import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkLogUtilities;
import com.garlelia.util.CkSdkHttpClient;
import com.garlelia.util.LogTag;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umpay.huafubao.Huafubao;
import com.umpay.huafubao.HuafubaoListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HfSdk extends CkSdkPlugin implements HuafubaoListener {
    /**
     * Created in initSdk only on CMCC, together with setting isOk; execute checks isOk before
     * using it.
     */
    private Huafubao mHf = null;
    private String orderId;
    private boolean isNetQuery;
    private boolean isOk;
    /**
     * Static so that the static doCheckPayResult and its anonymous handler can reread the id being
     * polled.
     */
    private static String payOrderId;
    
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
		 * initialize huafubao payment
		 */
		if(!isOk){
			this.mHf = new Huafubao(this.ckinc.getActivity(), this);
	        this.isNetQuery = false;
			isOk = true;
		}
	}

	@Override
    public boolean execute(String action, CkSdkArgs args) throws Exception {
        if(args==null)
            return false;

        if(action.equals("do_payment")) {
        	if(! isOk){
				return false;
			}
        	
            JSONObject jo = args.getJSONObject(0);
            final Map<String,String> map = new HashMap<String, String>();
            map.put("merId", getJsonStringSafed(jo, "merId"));
            map.put("goodsId", getJsonStringSafed(jo, "goodsId"));
            map.put("merDate", getDate());
            map.put("amount", getJsonStringSafed(jo, "amount"));
            // merPriv, expand and goodsInf are stored as "" when null or empty, so the map never
            // holds null for these three keys.
            map.put("merPriv", TextUtils.isEmpty ( getJsonStringSafed(jo, "merPriv") ) ? "" : getJsonStringSafed(jo, "merPriv"));
            map.put("expand", TextUtils.isEmpty ( getJsonStringSafed(jo, "expand") ) ? "" : getJsonStringSafed(jo, "expand"));
            map.put("goodsInf", TextUtils.isEmpty ( getJsonStringSafed(jo, "goodsInf") ) ? "" : getJsonStringSafed(jo, "goodsInf"));
            
            //without network, use a local order id
            if(! ((CkSdkApi)this.ckinc).isNetworkConnected()){
    			// Offline path: the locally generated unified order ID is used as is and payment
    			// starts at once.
    			orderId = ((CkSdkApi)this.ckinc).getUniOrderID(this.ckinc.getActivity());
    			map.put("orderId",orderId);
    			this.mHf.setRequest(map, this.isNetQuery);
    		}else{
    			// Online path: sends the device's UAP info and the raw payment JSON, then waits
    			// for the server's pay id, so setRequest runs from the HTTP callback rather than
    			// from execute.
    			RequestParams paras = new RequestParams();
    			CkLogUtilities util = new CkLogUtilities(ckinc);
    			String uap= util.getUAPInfoURLParas().toString();
    			paras.put("uapinfo", uap);
    			paras.put("payinfo",jo.toString());
    			//do pay
            	CkSdkHttpClient.doCommand(CkGlobalSetting.COMMAND_GET_PAY_ID,
            			paras, new AsyncHttpResponseHandler(){
            		
            		@Override
    				public void onSuccess(String response) {
            			try {
    						// The reply must be JSON; a parse error is only logged and no payment
    						// request is made.
    						JSONObject jo = new JSONObject(response);
    						HfSdk.this.orderId = HfSdk.this.getJsonStringSafed(jo,"payid");
    						map.put("orderId", HfSdk.this.orderId);
    						HfSdk.this.mHf.setRequest(map, HfSdk.this.isNetQuery);
    					} catch (JSONException e) {
    						LogTag.error(e.toString());
    					}
    				}

            		@Override
    				public void onFailure(Throwable error) {
            			// A failed request falls back to the same local order ID as the offline
            			// path, so payment still goes ahead.
            			HfSdk.this.orderId = ((CkSdkApi)HfSdk.this.ckinc).getUniOrderID(HfSdk.this.ckinc.getActivity());
    					map.put("orderId", HfSdk.this.orderId);
            			HfSdk.this.mHf.setRequest(map, HfSdk.this.isNetQuery);
    				}
            	});
    			
    		}            
        }
        return true;
    }
    
    // 获取商户请求日期
    private String getDate() {
    	// Formats the current date as eight digits, four for the year, then two for the month and
    	// two for the day.
    	return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogTag.debug("onActivityResult(): requestCode="+requestCode+", resultCode="+resultCode+", data="+data);
		if (requestCode == 5554 
				&& resultCode == 5556 && data != null) {
			data.getExtras().getBoolean("succ");
		}
		
		// Every result is logged first and then always handed to the base implementation.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 支付异常情况返回
	 */
	@Override
	public boolean onError(int errorCode, String msg) {
		// Codes 5, 6 and 7 count as handled: a failed result carrying msg is posted and msg is
		// shown in a dialog. Codes 1, 2, 4 and any other code return false and post nothing.
		boolean result = false;
		switch (errorCode) {
		case 1:
		case 2:
		case 4:
			result = false;
			break;
		case 5:
		case 6:
		case 7:
			result = true;
			break;

		default:
			result = false;
			break;
		}
		if (result) {
			PaymentResult feeResult = new PaymentResult(PaymentSdkType.HF_TYPE, PaymentResult.PAY_FAILED, msg);
			paymentSdk.setPayResult(feeResult);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this.ckinc.getActivity());
			builder.setTitle("商户提示").setMessage(msg)
					.setPositiveButton("确定", null);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return result;
	}

	/**
	 * 支付结果返回
	 */
	@Override
	public void onResult(String result, String msg) {
		PaymentResult feeResult = null;
		// "0" posts success. "1" and "2" both post a canceled result whose reason is the code
		// itself. Any other value posts nothing.
		if ("0".equals(result)) {
			feeResult = new PaymentResult(PaymentSdkType.HF_TYPE, PaymentResult.PAY_SUCCESS);
			paymentSdk.setPayResult(feeResult);
		}else if("1".equals(result)){
			feeResult = new PaymentResult(PaymentSdkType.HF_TYPE, PaymentResult.PAY_CANCELED, result);
			paymentSdk.setPayResult(feeResult);
		}else if("2".equals(result)){
			feeResult = new PaymentResult(PaymentSdkType.HF_TYPE, PaymentResult.PAY_CANCELED, result);
			paymentSdk.setPayResult(feeResult);
		}
	}

	/**
	 * 处理联网情况下的支付结果查询
	 * @param payId
	 * @return boolean
	 */
	protected static boolean doCheckPayResult(String payId) {
		
		// Stores the id, then asks the server for its status. A reply whose "payid" field is 0
		// triggers another query for the stored id, so polling repeats until that field is
		// non-zero, the reply fails to parse, or the request fails. The method returns false at
		// once because the query is asynchronous.
		payOrderId = payId;
		RequestParams paras = new RequestParams();
		paras.put("payid",payId);
		CkSdkHttpClient.doCommand(CkGlobalSetting.COMMAND_GET_PAY_RESULT,
    			paras, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject payStatus = new JSONObject(response);
					int pay = payStatus.getInt("payid");
					switch(pay){
					case 0:
						HfSdk.doCheckPayResult(HfSdk.payOrderId);
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					LogTag.error(e.toString());
				}
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});
		
		return false;
	}

}
