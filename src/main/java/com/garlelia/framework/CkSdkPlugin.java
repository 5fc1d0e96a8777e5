package com.garlelia.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garlelia.payment.PaymentSdk;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.util.CkCrashHandler;
import com.garlelia.util.LogTag;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CkSdkPlugin类负责plugin的生命周期管理, 包括
 * 1. onPause, onResume, onNewIntent, onDestroy等Activity的生命周期接口
 * 2. execute, onActivityResult等跟ckSdk操作有关的接口
 */
public abstract class CkSdkPlugin {

	public static final String TAG = "CkSdkPlugin";
    public String id;
    private boolean result;
    private boolean isDone;
    public Context context;
	public PaymentSdk paymentSdk;
	public CkSdkInterface ckinc;
    
    /**
     * Meant to run once per plugin; the assert only fires when assertions are enabled. Until this
     * runs, isDone is false and execute returns false.
     */
    public void initialize(CkSdkInterface ckinc) {
        assert this.ckinc == null;
        this.ckinc = ckinc;
        this.context = ckinc.getActivity();
        paymentSdk = PaymentSdkFactory.getInstance().getPaymentSdk();
        isDone = true;
    }
    
    public boolean execute (String action, String rawArgs, CkSdkCallbackCtx callbackContext) throws JSONException {
    	JSONArray args = null;
    	// Null args become [{}], a one-element array holding an empty object; malformed JSON
    	// throws JSONException.
    	if (rawArgs == null) {
        	JSONObject jsonObj = new JSONObject();
        	args = new JSONArray();
        	args.put(jsonObj);
        }else{
        	args = new JSONArray(rawArgs);
        }
    	return execute(action, args, callbackContext);
    }
    
    public boolean execute(String action, JSONArray args, CkSdkCallbackCtx callbackContext) throws JSONException {
    	if (args == null) {
        	JSONObject jsonObj = new JSONObject();
        	args = new JSONArray();
        	args.put(jsonObj);
        }
    	CkSdkArgs ckArgs = new CkSdkArgs(args);
    	return execute(action, ckArgs, callbackContext);
    }
    
    public boolean execute(final String act, final CkSdkArgs ckArgs, final CkSdkCallbackCtx callback) throws JSONException { 
    	LogTag.verbose("execute(): action=" + act + ", args=" + ckArgs);
    	if (isDone == false) return false;
    	CkCrashHandler.getInstance().init(ckinc.getActivity());
    	// Registers this plugin for activity results before the payment starts, so
    	// onActivityResult reaches it.
    	if (act.equals("do_payment")) {
			ckinc.setActivityResultCallback(this);
			if (paymentSdk != null) {
				paymentSdk.setBeginPaymentTime();
			}	
		}
    	// runOnUiThread runs the work at once only when already on the UI thread. Otherwise it
    	// runs later: the call returns true, for handed on, and the result reaches the callback.
    	final boolean onUiThread = Looper.myLooper() == Looper.getMainLooper();
    	ckinc.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// If the subclass throws, the exception is logged, the call gives false and the
					// callback gets an error.
					result = execute(act, ckArgs);
					if (result) {
						callback.success(act);
					} else {
						callback.error(act);
					}
				} catch (Exception e) {
					LogTag.error(e.toString());
					result = false;
					callback.error(act);
				}
			}
    	});
    	return onUiThread ? this.result : true;
    }

    /**
     * A missing key yields an empty string; a null jo still throws.
     */
    public String getJsonStringSafed(JSONObject jo, String tag) {
    	String ret = "";
    	try {
    		ret = jo.getString(tag);	
    	} catch (JSONException e) {
    		
    	}
    	return ret;
    }
    
    /**
     * 由子类实现的具体操作, 在UI线程中被调用
     */
    public abstract boolean execute(String action, CkSdkArgs args) throws Exception;
    
    /**
     * Called when the host activity is paused.
     */
    public void onPause(boolean multitasking) {
    	
    }
    
    /**
     * Called when the host activity is resumed.
     */
    public void onResume(boolean multitasking) {
    	
    }  
    
    /**
     * Called when the host activity receives a new intent.
     */
    public void onNewIntent(Intent intent) {
    	
    }   
    
    /**
     * Called when the host activity is destroyed.
     */
    public void onDestroy() {
    	
    }  
    
    /**
     * Called when a message is sent to plugin. 
     *
     * @param id            The message id
     * @param data          The message data
     */
    public Object onMessage(String id, Object data) {
    	return null;
    }

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 * 
	 * @param requestCode		The request code originally supplied to startActivityForResult(), 
	 * 							allowing you to identify who this result came from.
	 * @param resultCode		The integer result code returned by the child activity through its setResult().
	 * @param intent			An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	}

}
