package com.garlelia;

import com.garlelia.AppInfo;
import com.garlelia.ICallback;

/** The interface of CkService, shared by every app on the device that binds it. */
interface ICkService {
	String getCkSdkVersion();
	void setCkSdkVersion(String v);
	void registerCallback(ICallback cb, in AppInfo app);
	void unregisterCallback(ICallback cb);
	int getPaymentSdkType(in AppInfo app);
	void doPost(String req, int cmd, String json);
}
