package com.garlelia;

/**
 * Shared constants for the SDK. Keep numeric codes distinct, because they identify request types
 * and operators.
 */
public class CkGlobalSetting {
	public static final String ACTION_DO_PAYMENT = "do_payment";
	public static final String ACTION_GET_ACTIVATE_MONTHLY = "get_activate_monthly";
	
	public static final String DATABASE_NAME = "punchbox";
    public static final String CK_UID = "uid";
    
    public static final String CK_SDK_VERSION = "1.3.0"; 
    
    /**
     * A compile-time constant, so code guarded by if (DEBUG) is left out of the build while this
     * is false.
     */
    public static final boolean DEBUG = false;
    
    public static final double PAYMENT_SUM = 30d;

    /**
     * 请求类型
     */
    public static final int COMMAND_GET_SDK = 0;
    public static final int COMMAND_GET_PAY_ID = 1;
    public static final int COMMAND_GET_PAY_RESULT = 2;
    public static final int COMMAND_GET_SDK_SWITCH_TIME = 3;
    public static final int COMMAND_POST_SDK_SWITCH_RESULT = 4;
    public static final int COMMAND_POST_LOG = 5;
    public static final int COMMAND_POST_UID = 6;
    public static final int COMMAND_POST_ACTIVEUSER = 7;
    public static final int COMMAND_POST_SERVICE_UPDATE_RESULT = 8;
    
    /** 默认的地址*/
    public static final String DEFAULT_SERVER_ADDRESS = "http://payment.example/api/sdk";

	/**
	 * Measured in seconds: 2 * 60 * 60 = 7200.
	 */
	public static final int DEFAULT_SDK_SWITCH_TIME = 2 * 60 * 60; // 2h
    
    public static final String ACTION_SMS_SEND = "com.garlelia.sms.send";
    public static final String ACTION_SMS_DELIVERY = "com.garlelia.sms.delivery";
    
    /**
     * Each directory name ends in "/" so a file name can be appended directly.
     */
    public static final String DATA_DIR = "data/";    //data directory
    public static final String LOG_DIR = "log/";      //log directory
    public static final String CRASH_DIR = "crash/";  //crash report directory
    public static final String DB_DIR = "db/";        //sql database directory
    public static final String ITEM_MAPPER = "ItemMapper.xml"; //APP define file

    /**
    *SMS运营商标识
    */
   public static final int OPERATOR_UNKNOWN = -1;
   /**
    * These values match the strings returned by CkDeviceInfo.getSimType, with -1 meaning unknown
    * or no ready SIM.
    */
   public static final int OPERATOR_CMCC = 0;
   public static final int OPERATOR_CUCC = 1;
   public static final int OPERATOR_CTCC = 2;
   
}
