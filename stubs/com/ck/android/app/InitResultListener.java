// Stand-in for the PB payment SDK's init listener, not the real SDK: the listener its calls answer through.
package com.ck.android.app;

public interface InitResultListener {
	void InitSuccess();

	void InitFail();
}
