package com.garlelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garlelia.CkService;
import com.garlelia.util.CkSdkHttpClient;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import server.SdkBackend;

/**
 * The device's part under Robolectric, the host: a SIM with an operator, an ANDROID_ID, CkService
 * created and bound (Robolectric doesn't bind services by itself), and the backend stand-in on
 * 127.0.0.1 with the SDK's address setting pointed at it.
 */
public class DeviceHost {

	public static SdkBackend backend;
	public static CkService service;

	public static void prepare(Application app, String simOperator, int backendSdkType) throws IOException {
		backend = new SdkBackend(backendSdkType);
		System.setProperty(CkSdkHttpClient.SERVER_ADDRESS_PROPERTY, backend.start());
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2d8c3a9b7e4d10");
		service = Robolectric.setupService(CkService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app.getPackageName(), CkService.class.getName()), service.onBind(null));
	}

	/** Runs the main looper, its clock included, until done answers true; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}
}
