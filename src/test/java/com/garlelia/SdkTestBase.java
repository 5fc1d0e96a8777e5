package com.garlelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.garlelia.example.DeviceHost;
import com.garlelia.framework.CkSdkPluginEntry;
import com.garlelia.payment.PaymentCallback;
import com.garlelia.payment.PaymentResult;
import com.garlelia.payment.PaymentSdk;
import com.garlelia.payment.PaymentSdkFactory;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Resets the SDK's per-process singletons, does the device's part through the example's
 * DeviceHost and starts a game Activity on CkSdkApi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Application app;
	protected Activity activity;
	protected CkSdkApi sdk;
	protected final Recorder results = new Recorder();

	/** The game's PaymentCallback: keeps the last result and which call brought it. */
	public static class Recorder implements PaymentCallback {
		public String call;
		public PaymentResult result;

		public void paySuccess(PaymentResult r) {
			call = "success";
			result = r;
		}

		public void payFailed(PaymentResult r) {
			call = "failed";
			result = r;
		}

		public void payCanceled(PaymentResult r) {
			call = "canceled";
			result = r;
		}
	}

	@Before
	public void resetSingletons() {
		ReflectionHelpers.setStaticField(CkSdkApi.class, "sInstance", null);
		ReflectionHelpers.setStaticField(PaymentSdkFactory.class, "mInstance", null);
		ReflectionHelpers.setStaticField(PaymentSdk.class, "mInstance", null);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopBackend() {
		if (DeviceHost.backend != null)
			DeviceHost.backend.stop();
		DeviceHost.backend = null;
	}

	/** Prepares the device, then initializes the SDK on a new Activity and waits until it can pay and has registered with CkService. */
	protected void startGame(String simOperator, int backendSdkType, boolean debug) throws Exception {
		DeviceHost.prepare(app, simOperator, backendSdkType);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = CkSdkApi.getInstance();
		sdk.setDebugMode(debug);
		sdk.initialize(activity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sdk.getItemList(activity) != null && !DeviceHost.backend.getPosts().isEmpty();
			}
		});
	}

	protected CkSdkPluginEntry entry(String service) {
		return sdk.getPluginManager().getCkSdkPluginEntries().get(service);
	}

	/** Waits until the service's registration has stored the backend's type and started the plugin of service. */
	protected void settle(final String service) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return entry(service).plugin != null;
			}
		});
	}

	protected void pay(String itemCode) {
		sdk.doPayment(activity, itemCode, results);
		idle();
	}

	protected static void waitFor(Callable<Boolean> done) throws Exception {
		DeviceHost.waitFor(done);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
