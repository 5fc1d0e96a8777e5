package com.garlelia;

/** Calls from CkService to the apps bound to it. */
interface ICallback {
	void onNetworkConnectivityChanged();
	void onInitPaymentSdk();
	void onSaveLog(int command, String json);
	void onPostAuth();
}
