// Stand-in for the MM SMS purchase SDK, not the real SDK: init succeeds (100) when app id and key
// are given, fails (101) otherwise; every order fails (1201), so nothing is paid.
package mm.sms.purchasesdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class SMSPurchase {
	private static final SMSPurchase INSTANCE = new SMSPurchase();
	private String appId;
	private String appKey;

	public static SMSPurchase getInstance() {
		return INSTANCE;
	}

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void smsInit(Context context, OnSMSPurchaseListener listener) {
		listener.onInitFinish(TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) ? 101 : 100);
	}

	public void smsOrder(Context context, String payCode, OnSMSPurchaseListener listener, String extData) {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("Paycode", payCode);
		listener.onBillingFinish(1201, info);
	}

	public static String getReason(int code) {
		switch (code) {
		case 100:
			return "init ok";
		case 101:
			return "init failed: no app id or key";
		default:
			return "stand-in: not paid (" + code + ")";
		}
	}
}
