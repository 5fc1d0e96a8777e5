/*
 * Routes payment and monthly-activation requests to a payment plugin chosen by an integer SDK
 * type, and reports outcomes through a PaymentCallback. pay looks up the item's info for a pay
 * code, may switch the type to PB_TYPE or DEBUG, wraps the info in a one-element JSON array and
 * sends it through exec to the service name that getService maps from the type. The outcome
 * arrives at setPayResult, which rewrites the reason, dispatches to the stored callback and stamps
 * the end time. A single instance, created once by make, holds the callback, pay code, last
 * result, monthly flag and timing, and most methods lock the static mLock.
 */
package com.garlelia.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.garlelia.CkGlobalSetting;
import com.garlelia.CkItemInfo;
import com.garlelia.CkSdkApi;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPluginManager;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.LogTag;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PaymentSdk {
    
    public static final String TAG = "PaymentSdk";

    private int sdkType;
    private CkSdkPluginManager pluginManager;
    private CkSdkInterface ckinc;
    public CkSdkApi ckApi;
    private PaymentCallback callback;
    private String payCode;
    private PaymentResult result;
    /**
     * Monthly activation flag, written by setActivateMonthly and removeMonthly and returned by
     * activateMonthly.
     */
    private boolean monthly;

    private static final Object mLock = new Object();

    private static PaymentSdk mInstance;

    /**
     * Network timestamps of the last payment's start and end, with payDone telling which of the
     * two was set last.
     */
    private long beginPayment = 0;
    private long endPayment = 0;
    private boolean payDone;
    private CkItemMapping mItemMapping;
    
    /**
     * Creates the one instance; a second call throws, and PaymentSdkFactory's constructor calls
     * this, so make must not also be called directly when the factory is used.
     */
    public static PaymentSdk make(CkSdkInterface ckinc) {
        synchronized(mLock) {
            if (mInstance != null)
                throw new RuntimeException("PaymentSdk.make() should only be called once");
            mInstance = new PaymentSdk(ckinc);
            return mInstance;
        }
    }

    public static PaymentSdk getInstance() {
        synchronized(mLock) {
            if (mInstance == null)
                throw new RuntimeException("PaymentSdk.getInstance() can't be called before make()");
            return mInstance;
        }
    }

    private PaymentSdk(CkSdkInterface ckinc) {
        // isInstance is false for null, so a null ckinc also throws; a non-null ckinc must be a
        // CkSdkApi, since ckApi is used for timestamps and log upload.
        if (CkSdkApi.class.isInstance(ckinc)) {
            this.ckinc = ckinc;
            this.ckApi = (CkSdkApi) ckinc;
        }  
        else {
            throw new RuntimeException("Your CkSdkApi must implement CkSdkInterface to work");
        }
    }

    public void setSdkType(int sdkType) {
        synchronized(mLock) {
            this.sdkType = sdkType;
        }
    }
    
    public int getSdkType() {
        synchronized(mLock) {
            return this.sdkType;
        }
    }

    public void setPluginManager(CkSdkPluginManager pluginManager) {
        synchronized(mLock) {
            this.pluginManager = pluginManager;
        }
    }

    /**
     * Stores callback and payCode before any check, so setPayResult and PaymentResult see this
     * call's values. JSONException comes from building the request object.
     */
    public void pay(CkSdkInterface ckinc, String payCode, int sdkType, PaymentCallback c) throws JSONException {
        synchronized(mLock) {
            callback = c;
            this.payCode = payCode;
            mItemMapping = ckinc.getItemMapper();
            Map<String, String> map = null;

            // Without a mapper the call ends here and no callback is invoked.
            if (mItemMapping == null)
                return;

            // Outside debug mode the requested type is kept only when a SIM is ready and the
            // item's price for that type passes checkPaySum; otherwise PB_TYPE is used. Debug mode
            // always uses DEBUG.
            if(!ckinc.debugMode()) {
                boolean isSim = checkSimCard(ckinc.getActivity());
                if (!isSim) {
                    sdkType = PaymentSdkType.PB_TYPE;
                } else {
                    map = mItemMapping.getPaySDKInfo(payCode, sdkType);
                    boolean notOverSum = checkPaySum(map);
                    if(!notOverSum)
                        sdkType = PaymentSdkType.PB_TYPE;
                }
            }else{
                sdkType = PaymentSdkType.DEBUG;
            }

            // The info is looked up again for the final type, since the SIM and price checks may
            // have changed it.
            map = mItemMapping.getPaySDKInfo(payCode, sdkType);
            if (map != null) {
                JSONObject jo = convertToJson(map);
                execPayment(jo, sdkType);
            } else {
                // The result has no reason, so setPayResult reports it through payCanceled with
                // reason "pay cancel", not through payFailed.
                PaymentResult result = new PaymentResult(sdkType, PaymentResult.PAY_FAILED);
                setPayResult(result);
                Toast.makeText(ckinc.getActivity(), "支付文件不匹配", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only when the telephony service exists and reports SIM_STATE_READY; every other SIM
     * state counts as no SIM.
     */
    private boolean checkSimCard(Context cxt) {
        TelephonyManager telephonyManager = (TelephonyManager) cxt.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null){
            int state = telephonyManager.getSimState();
            if(TelephonyManager.SIM_STATE_READY == state)
                return true;
        }
        return false;
    }

    /**
     * Copies each entry as a string property, so the JSON keys are exactly the mapper's keys.
     */
    private synchronized JSONObject convertToJson(Map<String, String> map) throws JSONException {
        JSONObject jo = new JSONObject();
        Set<String> set = map.keySet();
        Iterator<String> iter = set.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String val = map.get(key);
            jo.put(key, val);
        }
        return jo;
    }

    /**
     * Only the itemPrice entry decides: a missing or empty price passes, and a price above
     * PAYMENT_SUM times 100 fails. For example, if PAYMENT_SUM were 20, "2000" passes and "2000.5"
     * fails. A null map or a non-numeric price throws inside the try and returns false, so pay
     * falls back to PB_TYPE.
     */
    private synchronized boolean checkPaySum(final Map<String, String> map) {
        try{
            Set<String> set = map.keySet();
            Iterator<String> iter = set.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String val = map.get(key);
                if (key.equals("itemPrice")) {
                    if (!TextUtils.isEmpty(val) && Double.valueOf(val) > CkGlobalSetting.PAYMENT_SUM * 100.0) {
                        return false;
                    }
                    return true;
                }
            }
            return true;
        }catch (Exception e){
            return false;
        }
    }
    
    /**
     * 跨入包月.
     * 
     * @param ckinc 实现的 CkSdkInterface 接口
     * @param payCode 跨入信息
     * @param sdkType 支持的SDK类型
     * @return true为激活，false为没有
     * @throws JSONException
     */
    public boolean activateMonthly(CkSdkInterface ckinc, String payCode, int sdkType) throws JSONException {
        // Only the map's presence is checked, and the request sends just pay_code under the
        // caller's sdkType. The return value is the flag last stored by setActivateMonthly, which
        // the plugin's get_activate_monthly sets (GB's alone has a branch for it).
        synchronized(mLock) {
            mItemMapping = ckinc.getItemMapper();
            
            if (mItemMapping != null) {
                Map<String, String> map = null;
                // Without a ready SIM, only the PB_TYPE info has to exist for the request to go
                // out.
                boolean isSim = checkSimCard(ckinc.getActivity());
                if (!isSim) {
                    map = mItemMapping.getPaySDKInfo(payCode, PaymentSdkType.PB_TYPE);
                } else {
                    map = mItemMapping.getPaySDKInfo(payCode, sdkType);
                }

                if (map != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("pay_code", payCode);
                    execActivateMonthly(jo, sdkType);
                } else {
                    new AlertDialog.Builder(ckinc.getActivity())
                            .setTitle("提示")
                            .setCancelable(false)
                            .setMessage("支付文件不匹配")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", null).show();
                }
            }

            // mLock is reentrant, so a plugin that calls setActivateMonthly on this thread during
            // exec has already updated the flag when it is read here; otherwise the value from
            // before the call is returned.
            return getActivateMonthly();
        }
    }
    
    /**
     * 请在支付用的元素集列表中找出每个支付项的 itemCode 添加到新的列表中，并返回。
     * 
     * @param context 支付的Activity
     */
    public ArrayList<CkItemInfo> getItemList(Context context) {
        // Parses ItemMapper.xml from assets afresh rather than using the stored mapper. An open
        // failure is logged and yields an empty list; items with an empty itemCode or no info from
        // getPaySdkItemInfo are skipped, and the rest keep file order.
        synchronized(mLock) {
            ArrayList<CkItemInfo> list = new ArrayList<CkItemInfo>();
            CkItemMapping mapping = null;
            AssetManager am = context.getResources().getAssets();
            try {
                InputStream is = am.open("ItemMapper.xml");
                mapping = new CkItemMapping(is);
            } catch (IOException e) {
                LogTag.error(e.toString());
            }

            if (mapping != null) {
                NodeList nl = mapping.getXMLItemObjects();
                if (nl != null) {
                    String payCode = null;
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element item = (Element)nl.item(i);
                        payCode = mapping.getElementAttribute(item, "itemCode");
                        
                        if (!TextUtils.isEmpty(payCode)) {
                            Map<String, String> map = mapping.getPaySdkItemInfo(payCode);
                            if (map != null) {
                                CkItemInfo itemInfo = new CkItemInfo(payCode, 
                                        map.get("itemName"), map.get("itemPrice"), map.get("itemNumber"));
                                list.add(itemInfo);
                            }
                        }
                    }
                }
            }
            
            return list;
        }
    }

    /**
     * Sends an action to a plugin service, preferring ckinc and falling back to pluginManager; a
     * null service, as getService returns for an unmapped type, gives false without any call.
     */
    private boolean exec(String service, String action, String callbackId, String rawArgs) {
        synchronized(mLock) {
            LogTag.debug("exec(): service=%s, action=%s, callbackId=%s, rawArgs=%s", service, action, callbackId, rawArgs);
            if (service == null) return false;
            if (ckinc != null) {
                return ckinc.exec(service, action, callbackId, rawArgs);
            }
            else if (pluginManager != null) {
                return pluginManager.exec(service, action, callbackId, rawArgs);
            }
            else {
                return false;
            }
        }
    }

    public boolean execPayment(JSONObject jo, int sdkType) {
        synchronized(mLock) {
            boolean ret = false;

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jo);
            // A false return, including one caused by an unmapped type, is reported at once as
            // PAY_FAILED with no reason, which setPayResult turns into a cancel.
            ret = exec(getService(sdkType), "do_payment", null, jsonArray.toString());
            if(!ret) {
                PaymentResult result = new PaymentResult(sdkType, PaymentResult.PAY_FAILED);
                setPayResult(result);
            }
            
            return ret;
        }
    }

    public void execActivateMonthly(JSONObject jo, int sdkType) {
        synchronized(mLock) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jo);
            // Unlike execPayment, a false return here is not reported.
            exec(getService(sdkType), "get_activate_monthly", null, jsonArray.toString());
        }
    }
    
    /**
     * Reverse lookup in PAYMENT_SDK_MAP; as PaymentSdkType fills it, each type appears once, so
     * iteration order does not matter. val is unboxed for the ==, comparing values: 254 gives
     * "PB", while UNKNOWN (256) has no entry and gives null.
     */
    public synchronized String getService(int type) {
        try {
        	Map<String, Integer> m = PaymentSdkType.PAYMENT_SDK_MAP;
        	Iterator<String> iter = m.keySet().iterator();
        	String key;
        	Integer val;
        	
        	while (iter.hasNext()) {
        		key = iter.next();
        		val = m.get(key);
        		if (val == type) {
        			return key;
        		}
        	}
        }
        catch (Exception e) {
            LogTag.error(e.toString());
        }
        return null;
    }

    public PaymentCallback getCallback() {
        synchronized(mLock) {
            return callback;
        }
    }

    public String getPayCode() {
        synchronized(mLock) {
            return payCode;
        }
    }

    /**
     * Receives the outcome, including the failures raised in this class; a null result is ignored.
     * The callback stored by pay must be set, since it is invoked without a null check. Reasons
     * get a prefix: failed with "timeout" becomes "pay fail: timeout", success with none becomes
     * "pay success". Codes outside the three constants invoke no callback but still stamp the end
     * time.
     */
    public void setPayResult(PaymentResult result) {
        synchronized(mLock) {
            if (result == null) return;
            this.result = result;
            String reason = result.getReason();
            switch (result.getPayResult()) {
                case PaymentResult.PAY_SUCCESS:
                    result.setReason("pay success" + (TextUtils.isEmpty(reason) ? "" : ": " + reason));
                    callback.paySuccess(result);
                    break;
                case PaymentResult.PAY_FAILED:
                    if (!TextUtils.isEmpty(reason)) {
                        result.setReason("pay fail" + (TextUtils.isEmpty(reason) ? "" : ": " + reason));
                        callback.payFailed(result);
                    } else {
                        result.setPayResult(PaymentResult.PAY_CANCELED);
                        result.setReason("pay cancel");
                        callback.payCanceled(result);
                    }

                    break;
                case PaymentResult.PAY_CANCELED:
                    result.setReason("pay cancel" + (TextUtils.isEmpty(reason) ? "" : ": " + reason));
                    callback.payCanceled(result);
                    break;
            }
            // The end stamp comes after the callback, so callbacks still see isPayDone() as false.
            setEndPaymentTime();
        }
    }

    public PaymentResult getPayResult() {
        synchronized(mLock) {
            return result;
        }
    }
    
    public void setActivateMonthly(boolean activate) {
        synchronized(mLock) {
            monthly = activate;
        }
    }

    public boolean getActivateMonthly() {
        synchronized(mLock) {
            return monthly;
        }
    }

    /**
     * Clears the single flag whatever payCode is given.
     */
    public void removeMonthly(String payCode) {
        synchronized(mLock) {
            monthly = false;
        }
    }

    /**
     * Resets payDone and records the network time from CkSdkApi, then uploads the log; a
     * JSONException from the upload is only printed.
     */
    public void setBeginPaymentTime() {
        synchronized(mLock) {
            this.payDone = false;
            this.beginPayment = CkSdkApi.getInstance().getNetworkTS(ckApi.getContext());
            try {
                ckApi.uploadLog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public long getBeginPaymentTime() {
        synchronized(mLock) {
            return beginPayment;
        }
    }

    /**
     * Counterpart of setBeginPaymentTime, run by setPayResult; marks the payment done before
     * taking the time and uploading the log.
     */
    public void setEndPaymentTime() {
        synchronized(mLock) {
            this.payDone = true;
            this.endPayment = CkSdkApi.getInstance().getNetworkTS(ckApi.getContext());
            try {
                ckApi.uploadLog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public long getEndPaymentTime() {
        synchronized(mLock) {
            return endPayment;
        }
    }

    public boolean isPayDone() {
        synchronized(mLock) {
            return payDone;
        }
    }

}
