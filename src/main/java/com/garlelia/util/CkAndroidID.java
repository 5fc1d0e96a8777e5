/*
 * Reads ANDROID_ID from Settings.Secure through the context's content resolver on every call,
 * caching nothing.
 */
package com.garlelia.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's ANDROID_ID.
 */
public class CkAndroidID {
	private final Context context;

	public CkAndroidID(Context context) {
		this.context = context;
	}

	public String getAndroidID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
