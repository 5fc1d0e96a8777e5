// Stand-in for the PB payment SDK's init, not the real SDK: it succeeds when app id and secret
// are given, fails otherwise.
package com.ck.android.app;

import android.content.Context;
import android.text.TextUtils;

public class InitHelper {
	public InitHelper(Context context) {
	}

	public void initSDK(String appId, String secret, InitResultListener listener) {
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secret))
			listener.InitFail();
		else
			listener.InitSuccess();
	}
}
