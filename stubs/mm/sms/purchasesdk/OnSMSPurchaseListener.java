// Stand-in for the MM SMS purchase SDK's listener, not the real SDK: the listener its calls answer through.
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {
	void onBillingFinish(int code, HashMap info);

	void onInitFinish(int code);
}
