package com.garlelia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.garlelia.framework.CkSdkInterface;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.util.CkAndroidID;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.LogTag;
import com.garlelia.util.UidXmlParser;

import java.io.File;

/**
 * Gathers device, SIM, network and payment values as strings. Most SIM-based getters return a
 * fallback unless the SIM state is READY.
 */
public class CkDeviceInfo {
	private Context mContext;
	private UidXmlParser mCkParser;
	private CkSdkInterface ckinc;
	private ConnectivityManager mConnectMgr;
	private CkItemMapping mCkItemMapping; 
	private TelephonyManager tm;
	
	/**
	 * Needs an activity from ci at construction time, because the telephony and connectivity
	 * services are fetched once here and reused.
	 */
	public CkDeviceInfo(CkSdkInterface ci) {
		ckinc = ci;
		mContext = ci.getActivity();
		tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mCkParser = new UidXmlParser(mContext, "uid_info.xml");
		mCkItemMapping = ci.getItemMapper();
	}
	
	public CkItemMapping getCkItemMapping() {
		return mCkItemMapping;
	}
	
	/**
	 * Counts only mobile and Wi-Fi links as connected. Any other active type, or no active
	 * network, gives false.
	 */
	private boolean isNetworkConnected() {
        NetworkInfo mNetworkInfo = mConnectMgr.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            if ((mNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) &&
                (mNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI)){
                return false;
            } else  {
                return true;
            }
        }
        return false;
    }
	
	
	private String getUploadTime(){
		// Assumes ckinc is a CkSdkApi. Any other CkSdkInterface makes this cast throw
		// ClassCastException.
		return String.valueOf(((CkSdkApi)ckinc).getNetworkTS(mContext));
	}
	public String getUID() {
		return mCkParser.getUid();
	}
	
	public String getSDKSig() {
		return "255";
	}
	
	public String getUIDGenTime() {
		return mCkParser.getUidTime();
	}
	
	public String getAppID() {
		return mCkItemMapping.getAppID();
	}
	
	public String getSDKVer() {
		return CkGlobalSetting.CK_SDK_VERSION;
	}
	
	public String getAppName() {
		return mCkItemMapping.getAppName();
	}
	
	public String getAppVer() {
		return mCkItemMapping.getAppVer();
	}
	
	public String getPackageName() {
		return mContext.getPackageName();
	}
	
	public String getAndroidID() {
		return (new CkAndroidID(mContext)).getAndroidID();
	}
	
	public String getOSVer() {
		return Build.VERSION.RELEASE;
	}
	
	public String getDeviceName() {
		return Build.DEVICE;
	}

    public String getImei() {
		String imei = "";
    	if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			imei = tm.getDeviceId();	
		}
		return imei;
	}

    public String getMac() {
    	// Falls back to "0" when there is no Wi-Fi service or connection info. A null or empty
    	// address is returned unchanged.
    	String mac = "0";
    	WifiManager wm =(WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    	if (wm != null) {
    		WifiInfo info = wm.getConnectionInfo();
    		if (info != null) {
    			mac = info.getMacAddress();
    			if (!TextUtils.isEmpty(mac)) {
    				// Drops separators, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
    				mac = mac.replace(":", "");
    			}
    		}
    	}
    	
        return mac;
	}

	public boolean getRootStatus() {
		boolean isRoot = false;
		try{
			// True if an su binary exists at either path. A failed check is logged and reported as
			// false.
			if((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
				isRoot = false;	
		}else{
				isRoot = true;	
		}
		} catch (Exception e) {
			LogTag.error(e.toString());
		}
		return isRoot;
	}
	
	/**
	 * Returns "-1" when the SIM is not ready or the operator is not listed. Otherwise returns 0, 1
	 * or 2, matching the OPERATOR_ constants in CkGlobalSetting.
	 */
	public String getSimType() {
		int cardType = CkGlobalSetting.OPERATOR_UNKNOWN;
		if ( tm.getSimState() == TelephonyManager.SIM_STATE_READY ) {
			String operName = tm.getSimOperator();
			if (operName != null) {
				if (operName.equals("46000") || operName.equals("46002") || operName.equals("46007")) {
					cardType = CkGlobalSetting.OPERATOR_CMCC;
				} else if (operName.equals("46001")) {
					cardType = CkGlobalSetting.OPERATOR_CUCC;
				} else if (operName.equals("46003")) {
					cardType = CkGlobalSetting.OPERATOR_CTCC;
				}
			}
		}
		return String.valueOf(cardType);
	}
	
	public String getNetType() {
		String netType = "";
    	if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
				netType = "GSM";
			} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
				netType = "CDMA";
			}
		}
		return netType;
	}
	
	public String getIccId() {
		String iccId = "";
    	if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			iccId = tm.getSimSerialNumber();
		}
		return iccId;
	}

    public String getImsi() {
		String imsi = "";
    	if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			imsi = tm.getSubscriberId();
		}
		return imsi;
	}

	public String getRoam() {
		int roam = 0;
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			boolean inRoaming = tm.isNetworkRoaming();
			if (inRoaming) {
				roam = 1;
			} else {
				roam = 0;
			}
		}
		return String.valueOf(roam);
	}

	public String getCountryCode() {
		String countryCode = "";
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			countryCode = tm.getSimCountryIso();
		}
		return countryCode;
	}

	/**
	 * Pads to at least two digits: 5 becomes "05", 12 stays "12". A failed parse stays "-1", as
	 * does a SIM that is not READY.
	 */
	public String getProvinceCode(){
		String operCode = "-1";
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			int provinceCode = parseIccId(tm.getSimSerialNumber());
			//no less than 2 digits
			if (provinceCode > -1 && provinceCode < 10) {
				operCode = "0" + String.valueOf(provinceCode);
			} else {
				operCode = String.valueOf(provinceCode);
			}
		}
		return operCode;
    }

    /**
     * Casts the cell location by phone type. Returns "0" when the SIM is not ready, the type is
     * neither GSM nor CDMA, or there is no location.
     */
    public String getCellLocation() {
		int location = 0;
    	if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_GSM) {
				GsmCellLocation gl = (GsmCellLocation) tm.getCellLocation();
				if (gl != null) {
					location = gl.getCid();
				}
			} else if (type == TelephonyManager.PHONE_TYPE_CDMA) {
				CdmaCellLocation cl = (CdmaCellLocation) tm.getCellLocation();
				if (cl != null) {
					location = cl.getBaseStationId();
				}
			}
		}
		
		return String.valueOf(location);
	}
    
    public String getRecordTime() {
    	// Same CkSdkApi cast requirement as getUploadTime.
    	return String.valueOf(((CkSdkApi)ckinc).getNetworkTS(mContext));
    }
    
    public String getRecordNetStatus() {
    	return isNetworkConnected()?String.valueOf(1):String.valueOf(0);
    }
    
    public String getPayTime() {
    	return String.valueOf(PaymentSdkFactory.getInstance().getPaymentSdk().getBeginPaymentTime());
    }
    
    public String getOrderId() {
    	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
    	if (result == null) {
    		return "";
    	}
      	return result.getPayCode();
    }
    
    public String getPayCode() {
    	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
       	if (result == null) {
    		return "";
    	}
    	return result.getPayCode();
    }
    
    public String getPayResult() {
      	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
       	if (result == null) {
    		return "";
    	}
    	// A result alone is not enough. The payment must also be marked done, or this returns "".
    	if (!PaymentSdkFactory.getInstance().getPaymentSdk().isPayDone()) {
    		return "";
    	}
      	return String.valueOf(result.getPayResult());
    }
    
    public String getPayResultParam() {
      	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
       	if (result == null) {
    		return "";
    	}
    	if (!PaymentSdkFactory.getInstance().getPaymentSdk().isPayDone()) {
    		return "";
    	}
    	return result.getReason();
    }
    
    public String getPayResultTime() {
       	// Depends only on isPayDone, not on whether a result exists.
       	if (!PaymentSdkFactory.getInstance().getPaymentSdk().isPayDone()) {
    		return "";
    	}
    	return String.valueOf(PaymentSdkFactory.getInstance().getPaymentSdk().getEndPaymentTime());
    }
    
    public String getMonthly() {
      	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
       	if (result == null) {
    		return "";
    	}
       	return String.valueOf(result.getMonthly());
    }
    
    public String getPayType() {
      	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
        if (result == null) {
        	return "";
        }
    	return String.valueOf(result.getSdkType());
    }
    
    public String getPayChannelNum() {
    	return mCkItemMapping.getChannelID();
    }

    public String getPayChannel() {
      	PaymentResult result = PaymentSdkFactory.getInstance().getPaymentSdk().getPayResult();
       	if (result == null) {
    		return "";
    	}
    	String channelId = mCkItemMapping.getPaySDKChannel(result.getPayCode(), result.getSdkType());
    	if ( channelId == null ) {
    		return "";
    	}
    	return channelId;
    }
    
    /**
     * Returns -1 for a null or empty ICCID. When the first four characters are not "8986", only
     * those four characters are passed on, which fails parseCmcc's length check and gives -1.
     * Other operators under "8986" give 0.
     */
    private int parseIccId(String strIccid) {
		int nResult = -1;
		
		if ((strIccid != null) && strIccid.length()>0) {
			String strTemp = strIccid.substring(0, 4);
			if (strTemp.equals("8986")) {
				// CMCC / CUCC / CTCC
				strTemp = strIccid.substring(4, 6);
				if (strTemp.equals("00") || strTemp.equals("02") || strTemp.equals("07")) {
					// CMCC
					strTemp = strIccid.substring(6, strIccid.length());
					nResult = parseCmcc(strTemp);
				} else if (strTemp.equals("01")) {
					// CUCC
					strTemp = strIccid.substring(6, strIccid.length());
					nResult = parseCucc(strTemp);
				} else if (strTemp.equals("03")) {
					// CTCC
					strTemp = strIccid.substring(6, strIccid.length());
					nResult = parseCtcc(strTemp);
				} else {// other
					nResult = 0;
				}
			} else {
				nResult = parseCmcc(strTemp);
			}
		}
		
		return nResult;
	}
	
	// Reads the two-digit province code of a CMCC ICCID.
	private int parseCmcc(String strID) {
		int nResult = -1;
		// Needs more than four characters and takes the two at index 2..3. For example, "00121234"
		// gives 12. A non-numeric pair is logged and gives -1.
		if ((strID != null) && (strID.length() > 4)) {
			String strTemp = strID.substring(2,4);
			try {
				nResult = Integer.parseInt(strTemp);
			} catch (Exception e) {
				LogTag.error( e.toString());
			}
		}
		
		return nResult;
	}

	// Maps the area code of a CUCC ICCID to a province code.
	private int parseCucc(String strID) {
		int nResult = -1;
		// Picks the two-digit area code from index 3..4 when index 2 is '8', otherwise from index
		// 4..5. For example, "00813x" reads "13", which maps to 2. Unparsable or unlisted codes
		// fall through to 0.
		if ((strID != null) && (strID.length() >= 6)) {
			String strTemp = strID.substring(2, 3);
			if (strTemp.equals("8")) {
				strTemp = strID.substring(3, 5);
			} else {
				strTemp = strID.substring(4, 6);
			}
			try {
				nResult = Integer.parseInt(strTemp);
			} catch (Exception e) {
				LogTag.error( e.toString());
			}
			if (10 == nResult) {
				nResult = 5;
			} else if (11 == nResult) {
				nResult = 1;
			} else if (13 == nResult) {
				nResult = 2;
			} else if (17 == nResult) {
				nResult = 15;
			} else if (18 == nResult) {
				nResult = 3;
			} else if (19 == nResult) {
				nResult = 4;
			} else if (30 == nResult) {
				nResult = 12;
			} else if (31 == nResult) {
				nResult = 9;
			} else if (34 == nResult) {
				nResult = 10;
			} else if (36 == nResult) {
				nResult = 11;
			} else if (38 == nResult) {
				nResult = 13;
			} else if (50 == nResult) {
				nResult = 21;
			} else if (51 == nResult) {
				nResult = 19;
			} else if (59 == nResult) {
				nResult = 20;
			} else if (70 == nResult) {
				nResult = 28;
			} else if (71 == nResult) {
				nResult = 17;
			} else if (74 == nResult) {
				nResult = 18;
			} else if (75 == nResult) {
				nResult = 14;
			} else if (76 == nResult) {
				nResult = 16;
			} else if (79 == nResult) {
				nResult = 25;
			} else if (81 == nResult) {
				nResult = 22;
			} else if (83 == nResult) {
				nResult = 31;
			} else if (84 == nResult) {
				nResult = 26;
			} else if (85 == nResult) {
				nResult = 23;
			} else if (86 == nResult) {
				nResult = 24;
			} else if (87 == nResult) {
				nResult = 27;
			} else if (88 == nResult) {
				nResult = 29;
			} else if (89 == nResult) {
				nResult = 30;
			} else if (90 == nResult) {
				nResult = 7;
			} else if (91 == nResult) {
				nResult = 6;
			} else if (97 == nResult) {
				nResult = 8;
			} else {
				nResult = 0;
			}
		}
		
		return nResult;
	}
 
	/**
	 * Reads the three characters at index 4..6 as a number. For example, "xxxx010" gives 10, which
	 * maps to 1. The first matching branch wins, and a parse failure leaves -1, which matches no
	 * branch and becomes 0.
	 */
	private int parseCtcc(String strID) {
		int nResult = -1;
		if ((strID != null) && (strID.length() >= 6)) {
			String strTemp = strID.substring(4, 7);
			try {
				nResult = Integer.parseInt(strTemp);
			} catch (Exception e) {
				LogTag.error( e.toString());
			}
			if (10 == nResult) {
				nResult = 1;
			} else if (21 == nResult) {
				nResult = 9;
			} else if (22 == nResult) {
				nResult = 2;
			} else if (23 == nResult) {
				nResult = 31;
			} else if (310 <= nResult && 340 >= nResult) {
				nResult = 3;
			} else if (349 <= nResult && 359 >= nResult) {
				nResult = 4;
			} else if (470 <= nResult && 483 >= nResult) {
				nResult = 5;
			} else if (410 <= nResult && 429 >= nResult || 24 == nResult) {
				nResult = 6;
			} else if (431 <= nResult && 448 >= nResult) {
				nResult = 7;
			} else if (451 <= nResult && 469 >= nResult) {
				nResult = 8;
			} else if (510 <= nResult && 527 >= nResult || 25 == nResult) {
				nResult = 10;
			} else if (570 <= nResult && 580 >= nResult) {
				nResult = 11;
			} else if (550 <= nResult && 566 >= nResult) {
				nResult = 12;
			} else if (591 <= nResult && 599 >= nResult) {
				nResult = 13;
			} else if (790 <= nResult && 799 >= nResult || 701 == nResult) {
				nResult = 14;
			} else if (530 <= nResult && 546 >= nResult || 631 <= nResult && 635 >= nResult) {
				nResult = 15;
			} else if (370 <= nResult && 398 >= nResult) {
				nResult = 16;
			} else if (710 <= nResult && 728 >= nResult || 27 == nResult) {
				nResult = 17;
			} else if (730 <= nResult && 746 >= nResult) {
				nResult = 18;
			} else if ((660 <= nResult && 668 >= nResult)
					|| (750 <= nResult && 769 >= nResult) || 20 == nResult) {
				nResult = 19;
			} else if (770 <= nResult && 779 >= nResult) {
				nResult = 20;
			} else if (898 == nResult) {
				nResult = 21;
			} else if (812 <= nResult && 839 >= nResult || 28 == nResult) {
				nResult = 22;
			} else if (851 <= nResult && 859 >= nResult) {
				nResult = 23;
			} else if ((691 <= nResult && 692 >= nResult)
					|| (870 <= nResult && 888 >= nResult)) {
				nResult = 24;
			} else if (891 <= nResult && 897 >= nResult) {
				nResult = 25;
			} else if (910 <= nResult && 919 >= nResult || 29 == nResult) {
				nResult = 26;
			} else if (930 <= nResult && 943 >= nResult) {
				nResult = 27;
			} else if (951 <= nResult && 955 >= nResult) {
				nResult = 29;
			} else if (970 <= nResult && 979 >= nResult) {
				nResult = 28;
			} else if ((901 <= nResult && 909 >= nResult)
					|| (990 <= nResult && 999 >= nResult)) {
				nResult = 30;
			} else {
				nResult = 0;
			}
		}
		
		return nResult;
	}
}
