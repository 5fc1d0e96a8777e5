// Stand-in for the Huafubao payment SDK, not the real SDK: every request answers onError(5, ...),
// which the plugin counts as a failed payment.
package com.umpay.huafubao;

import android.app.Activity;

import java.util.Map;

public class Huafubao {
	private final HuafubaoListener listener;

	public Huafubao(Activity activity, HuafubaoListener listener) {
		this.listener = listener;
	}

	public void setRequest(Map<String, String> request, boolean netQuery) {
		listener.onError(5, "stand-in: not paid");
	}
}
