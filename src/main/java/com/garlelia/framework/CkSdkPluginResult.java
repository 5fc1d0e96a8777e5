package com.garlelia.framework;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The status and message of a plugin call, passed through CkSdkCallbackCtx. Each message is kept
 * as text: JSON in its string form, bytes in Base64, a number in decimal, none as null.
 */
public class CkSdkPluginResult {
	public enum Status { OK, ERROR }

	private final Status status;
	private final String message;

	public CkSdkPluginResult(Status status) {
		this(status, (String) null);
	}

	public CkSdkPluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public CkSdkPluginResult(Status status, JSONObject message) {
		this(status, String.valueOf(message));
	}

	public CkSdkPluginResult(Status status, JSONArray message) {
		this(status, String.valueOf(message));
	}

	public CkSdkPluginResult(Status status, byte[] message) {
		this(status, Base64.encodeToString(message, Base64.NO_WRAP));
	}

	public CkSdkPluginResult(Status status, int message) {
		this(status, String.valueOf(message));
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * No result keeps its callback open: each callback finishes with its first result.
	 */
	public boolean getKeepCallback() {
		return false;
	}
}
