/*
 * Holds the outcome of one payment: a result code, an optional reason and the SDK type, plus item
 * details looked up by pay code. The constructor reads the pay code from the PaymentSdk held by
 * the PaymentSdkFactory singleton, so the factory must already exist, and then fetches the item's
 * name, price and number through the CkSdkApi item mapper. PaymentSdk.setPayResult later rewrites
 * reason and result through the package-private setters before passing the object to callbacks.
 */
package com.garlelia.payment;

import com.garlelia.CkSdkApi;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.LogTag;

import java.util.HashMap;
import java.util.Map;

public class PaymentResult {
    private String payCode;
    private int monthly;
    private String reason;
    private int result;
    private int sdkType = PaymentSdkType.UNKNOWN;
    private PaymentSdk sdk;
    private Map<String, String> map = new HashMap<String, String>();

    /**
     * Result codes matched by the switch in PaymentSdk.setPayResult; a FAILED result with an empty
     * reason is turned into CANCELED there.
     */
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAILED = 1;
    public static final int PAY_CANCELED = 2;

    public static final String FEED_BACK_ITEM_NAME = "feedbackItemName";
    public static final String FEED_BACK_ITEM_CODE = "feedbackItemCode";
    public static final String FEED_BACK_ITEM_NUMBER = "feedbackItemNumber";

    public PaymentResult(int sdkType, int payResult) {
        this(sdkType, payResult, null);
    }

    public PaymentResult(int sdkType, int result, String reason) {
        this.sdkType = sdkType;
        this.result = result;
        this.reason = reason;
        this.sdk = PaymentSdkFactory.getInstance().getPaymentSdk();
        // Copies the code stored by the most recent PaymentSdk.pay call, not a value passed in.
        this.payCode = sdk.getPayCode();

        CkItemMapping itemMapping = CkSdkApi.getInstance().getItemMapper();
        // Replaces the empty HashMap set at the field; the mapper may return null, which the item
        // getters allow for.
        map = itemMapping.getPaySdkItemInfo(payCode);
        LogTag.debug("map: "+map);
    }

    public String getPayCode() {
        return payCode;
    }

    void setMonthly(int monthly) {
        this.monthly = monthly;
    }
    
    public int getMonthly() {
        return monthly;
    }
    
    void setReason(String reason) {
        this.reason = reason;
    }
    
    public String getReason() {
        return reason;
    }
    
    void setPayResult(int result) {
        this.result = result;
    }
    
    public int getPayResult() {
        return result;
    }

    public int getSdkType() {
        return sdkType;
    }

    /**
     * The three item getters return null when there is no map or the key is absent.
     */
    public String getItemName() {
        if (map != null)
            return map.get("itemName");
        else
            return null;
    }

    public String getItemPrice() {
        if (map != null)
            return map.get("itemPrice");
        else
            return null;
    }

    public String getItemNumber() {
        if (map != null)
            return map.get("itemNumber");
        else
            return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PayCode: ").append(payCode);
        return builder.toString();
    }

}
