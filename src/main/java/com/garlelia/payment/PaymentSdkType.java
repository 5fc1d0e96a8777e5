/*
 * Defines the integer payment SDK types and the service names that plugins are addressed by, and
 * fills PAYMENT_SDK_MAP from name to type; PaymentSdk.getService reads it backwards to pick the
 * service for exec.
 */
package com.garlelia.payment;

import java.util.HashMap;
import java.util.Map;

public class PaymentSdkType {

    public static final Map<String, Integer> PAYMENT_SDK_MAP = new HashMap<String, Integer>();

    public static final int GB_TYPE = 0;
    public static final int MM_TYPE = 1;
    public static final int HF_TYPE = 2;
    public static final int MDO_TYPE = 3;
    public static final int UNIPAY_WEB_TYPE = 101;
    public static final int UNIPAY_SMS_TYPE = 102;
    public static final int EGAME_TYPE = 201;
    /**
     * PB_TYPE is the type pay falls back to without a SIM or when the price is over the limit;
     * DEBUG is forced in debug mode.
     */
    public static final int PB_TYPE = 254;
    public static final int DEBUG = 255;
    /**
     * UNKNOWN has no entry in the map, so getService returns null for it and a payment under it
     * fails.
     */
    public static final int UNKNOWN = 256;

    public static final String DEBUG_SDK_SERVICE = "DEBUG";
    public static final String GB_SDK_SERVICE = "GB";
    public static final String MM_SDK_SERVICE = "MM";
    public static final String HF_SDK_SERVICE = "HF";
    public static final String MDO_SDK_SERVICE = "MDO";
    public static final String UNIPAY_WEB_SDK_SERVICE = "UNIPAY_WEB";
    public static final String UNIPAY_SMS_SDK_SERVICE = "UNIPAY_SMS";
    public static final String EGAME_SDK_SERVICE = "EGAME";
    public static final String PB_SDK_SERVICE = "PB";
    
    static {
        PAYMENT_SDK_MAP.put(DEBUG_SDK_SERVICE, DEBUG);
        PAYMENT_SDK_MAP.put(GB_SDK_SERVICE, GB_TYPE);
        PAYMENT_SDK_MAP.put(MM_SDK_SERVICE, MM_TYPE);
        PAYMENT_SDK_MAP.put(HF_SDK_SERVICE, HF_TYPE);
        PAYMENT_SDK_MAP.put(MDO_SDK_SERVICE, MDO_TYPE);
        PAYMENT_SDK_MAP.put(UNIPAY_WEB_SDK_SERVICE, UNIPAY_WEB_TYPE);
        PAYMENT_SDK_MAP.put(UNIPAY_SMS_SDK_SERVICE, UNIPAY_SMS_TYPE);
        PAYMENT_SDK_MAP.put(EGAME_SDK_SERVICE, EGAME_TYPE);
        PAYMENT_SDK_MAP.put(PB_SDK_SERVICE, PB_TYPE);
    }
}
