package com.garlelia.util;

import com.garlelia.CkGlobalSetting;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Posts commands to the SDK's backend. The address is read from the system property
 * SERVER_ADDRESS_PROPERTY on each call, CkGlobalSetting.DEFAULT_SERVER_ADDRESS when unset.
 */
public class CkSdkHttpClient {
	public static final String SERVER_ADDRESS_PROPERTY = "ck.server.address";
	private static final AsyncHttpClient sClient = new AsyncHttpClient();

	/** Posts params as a form with the field "command" = cmd; adds that field to params. */
	public static void doCommand(int cmd, RequestParams params, AsyncHttpResponseHandler handler) {
		params.put("command", String.valueOf(cmd));
		String address = System.getProperty(SERVER_ADDRESS_PROPERTY, CkGlobalSetting.DEFAULT_SERVER_ADDRESS);
		LogTag.debug("doCommand(): command=%d, address=%s", cmd, address);
		sClient.post(address, params, handler);
	}
}
