// Stand-in for the China Unicom payment SDK, not the real SDK: every pay answers flag 2 (failed)
// with a reason, so nothing is paid. initSDK answers nothing: its only listener is the pay
// listener.
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {
	private static final Utils INSTANCE = new Utils();

	public enum MonthType {
		Other
	}

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, String error);
	}

	public static Utils getInstances() {
		return INSTANCE;
	}

	public void initSDK(Context context, String appId, String cpId, String cpCode, String cpName, String cpTel,
			String gameName, String channel, UnipayPayResultListener listener) {
	}

	public void pay(Context context, MonthType type, String gameAccount, String orderId, String price, String vacMode,
			String itemName, String vacCode, UnipayPayResultListener listener) {
		listener.PayResult(vacCode, 2, "stand-in: not paid");
	}
}
