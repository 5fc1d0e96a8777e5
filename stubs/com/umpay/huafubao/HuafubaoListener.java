// Stand-in for the Huafubao payment SDK's listener, not the real SDK: the listener its calls answer through.
package com.umpay.huafubao;

public interface HuafubaoListener {
	boolean onError(int errorCode, String msg);

	void onResult(String result, String msg);
}
