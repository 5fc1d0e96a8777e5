/*
 * Robolectric tests of CkSdkApi entry points other than the payment rules: channel and item
 * lookup, the debug payment dialog, plugin dispatch through exec and postMessage, activity
 * results, monthly activation, network time, splash timing, library loading and crash files. Most
 * tests first call startGame and then run queued main-looper work with idle before asserting. The
 * Probe plugin is registered under service "T" by probe() and records what reaches it, so dispatch
 * can be checked without a real payment plugin.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

import com.garlelia.framework.CkSdkArgs;
import com.garlelia.framework.CkSdkCallbackCtx;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.framework.CkSdkPluginResult;
import com.garlelia.framework.CkSdkPluginEntry;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkCrashHandler;
import com.garlelia.util.CkLogUtilities;
import com.garlelia.util.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ApiJobsTest extends SdkTestBase {

	/** A plugin that records what reaches it (no shipped plugin overrides onMessage). */
	public static class Probe extends CkSdkPlugin {
		/**
		 * Holds id joined to data, so postMessage("hi", 7) leaves "hi7".
		 */
		Object message;
		/**
		 * Stays -1 until onActivityResult runs, so a test can tell no result from any real request
		 * code.
		 */
		int request = -1;

		@Override
		public boolean execute(String action, CkSdkArgs args) {
			// "throw" checks how a plugin exception becomes an ERROR result, and "start" launches
			// an Activity for result with code 42 through ckinc; any other action does nothing and
			// returns true.
			if (action.equals("throw"))
				throw new IllegalStateException(action);
			if (action.equals("start"))
				ckinc.startActivityForResult(this, new Intent("probe"), 42);
			return true;
		}

		@Override
		public Object onMessage(String id, Object data) {
			message = id + data;
			return null;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			request = requestCode;
		}
	}

	/**
	 * Adds an entry for service "T" naming Probe's class, then execs "none" so the entry holds a
	 * plugin instance; the cast holds because the entry names Probe.
	 */
	private Probe probe() {
		sdk.getPluginManager().getCkSdkPluginEntries().put("T", new CkSdkPluginEntry("T", Probe.class.getName(), false));
		assertTrue(sdk.exec("T", "none", null, null));
		return (Probe) sdk.getPluginManager().getCkSdkPluginEntries().get("T").plugin;
	}

	@Test
	public void channelIdAndItemListComeFromTheItemMapper() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		assertEquals("1000", sdk.getChannelId(activity));
		ArrayList<CkItemInfo> items = sdk.getItemList(activity);
		assertEquals(3, items.size());
		// The VIP pack is the third item, and its code, name, price and number are joined with
		// spaces so one assertion checks all four.
		CkItemInfo vip = items.get(2);
		assertEquals("1003 VIP Pack 5000 1",
				vip.getItemCode() + " " + vip.getItemName() + " " + vip.getItemPrice() + " " + vip.getItemNumber());
	}

	@Test
	public void debugFailAndCancelButtonsReachPayCanceled() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		// The negative and neutral buttons of the debug dialog must both count as a cancel, not a
		// failure.
		int[] buttons = { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int button : buttons) {
			// Cleared each round so a "canceled" left from the first button cannot pass the
			// second.
			results.call = null;
			pay("1001");
			// In debug mode the factory reports the DEBUG type for the payment even though the
			// backend was given MM.
			assertEquals(PaymentSdkType.DEBUG, PaymentSdkFactory.getInstance().getSdkType());
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
			idle();
			assertEquals("canceled", results.call);
			assertEquals("pay cancel", results.result.getReason());
			assertEquals(PaymentSdkType.DEBUG, results.result.getSdkType());
			assertEquals("100 Gold", results.result.getItemName());
		}
	}

	@Test
	public void execAndPostMessageReachPlugins() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		// The JSON array is the args string; DEBUG's do_payment shows a dialog, while the unknown
		// service "NONE" makes exec return false.
		assertTrue(sdk.exec("DEBUG", "do_payment", null, "[{\"itemName\":\"Probe item\"}]"));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(sdk.exec("NONE", "do_payment", null, null));
		Probe probe = probe();
		sdk.postMessage("hi", 7);
		assertEquals("hi7", probe.message);
	}

	@Test
	public void pluginNotYetInitializedGivesFalseAndOneThatThrowsAnError() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		// A Probe made directly, not through the plugin manager, makes execute return false
		// without running the action.
		assertFalse(new Probe().execute("none", (String) null, new CkSdkCallbackCtx("a")));
		CkSdkCallbackCtx ctx = new CkSdkCallbackCtx("b");
		// The IllegalStateException does not escape: execute returns false and the callback
		// context holds an ERROR result.
		assertFalse(probe().execute("throw", (String) null, ctx));
		assertEquals(CkSdkPluginResult.Status.ERROR, ctx.getPluginResult().getStatus());
	}

	@Test
	public void networkTimeIsNowWhenTheLastFixIsHoursOld() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		// The fix is three hours old by both wall clock and elapsed realtime, so neither timestamp
		// can make it look fresh.
		fix.setTime(System.currentTimeMillis() - 3 * 3600 * 1000L);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 3 * 3600 * 1000000000L);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// Both getNetworkTS implementations must then give a time within a minute of now.
		assertTrue(System.currentTimeMillis() - sdk.getNetworkTS(activity) < 60000);
		assertTrue(System.currentTimeMillis() - new CkLogUtilities(sdk).getNetworkTS(activity) < 60000);
	}

	@Test
	public void pluginActivityResultComesBack() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, true);
		Probe probe = probe();
		assertTrue(sdk.exec("T", "start", null, null));
		// The request goes out through the game Activity, where the shadow records the intent and
		// code 42.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("probe", started.intent.getAction());
		assertEquals(42, started.requestCode);
		// Feeding code 42 back through the SDK must reach the plugin that made the request.
		sdk.onActivityResult(42, Activity.RESULT_OK, null);
		assertEquals(42, probe.request);
	}

	@Test
	public void monthlyActivationIsReportedAndDropped() throws Exception {
		startGame("46000", PaymentSdkType.GB_TYPE, false);
		settle("GB");
		assertFalse(sdk.isActivateMonthly(activity, "1002"));
		// Only after the activate flag for "002" is set does item 1002 report as activated.
		GameInterface.setActivateFlag("002", true);
		assertTrue(sdk.isActivateMonthly(activity, "1002"));
		// Dropping the activation clears the monthly flag on the current payment SDK.
		sdk.dropActivateMonthly(activity, "1002");
		assertFalse(PaymentSdkFactory.getInstance().getPaymentSdk().getActivateMonthly());
	}

	@Test
	public void splashShowsThenGoesAfterItsTime() {
		// Uses a plain Activity without startGame, since the splash needs no initialized SDK.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CkSdkApi.getInstance().showSplashScreen(activity, 2000);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertNotNull(splash);
		assertTrue(splash.isShowing());
		// Advancing the main looper by 2000 ms, the time given to showSplashScreen, is enough for
		// the dismissal to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(splash.isShowing());
	}

	@Test
	public void loadLibraryFindsGbOnAnApplicationOnlyAndStopsAtAMalformedFile() throws Exception {
		// The log must contain both an ERROR line mentioning "megjb" and the completion message,
		// so a failed load does not stop the loading.
		CkSdkApi.getInstance().loadLibrary(app);
		boolean tried = false, done = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			tried |= item.type == Log.ERROR && item.msg.contains("megjb");
			done |= item.msg.equals("Load library is completed.");
		}
		assertTrue(tried && done);
		// A plugins.xml holding only "<" is malformed; loading it on a daemon thread with a
		// five-second join checks that loadLibrary returns rather than hangs, and the daemon flag
		// keeps a hung thread from holding the JVM open.
		final Application truncated = applicationWithPlugins("<");
		final CkSdkApi api = CkSdkApi.getInstance();
		Thread load = new Thread(() -> api.loadLibrary(truncated));
		load.setDaemon(true);
		load.start();
		load.join(5000);
		assertFalse(load.isAlive());
		try {
			// Passing an Activity instead of an Application must make loadLibrary throw a
			// RuntimeException.
			CkSdkApi.getInstance().loadLibrary(Robolectric.buildActivity(Activity.class).get());
			throw new AssertionError("no exception");
		} catch (RuntimeException expected) {
		}
	}

	/** An Application whose assets hold only plugins.xml, with the given text. */
	private Application applicationWithPlugins(String text) throws Exception {
		// A one-entry zip named .apk is enough for ApkAssets to load as an asset source.
		File apk = File.createTempFile("plugins", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/plugins.xml"));
			zip.write(text.getBytes());
		}
		// AssetManager.Builder and ApkAssets are hidden framework classes, so they are reached
		// through ReflectionHelpers.
		Class<?> apkAssets = Class.forName("android.content.res.ApkAssets");
		Object builder = ReflectionHelpers.callConstructor(Class.forName("android.content.res.AssetManager$Builder"));
		ReflectionHelpers.callInstanceMethod(builder, "addApkAssets", ClassParameter.from(apkAssets,
				ReflectionHelpers.callStaticMethod(apkAssets, "loadFromPath", ClassParameter.from(String.class, apk.getPath()))));
		AssetManager assets = ReflectionHelpers.callInstanceMethod(builder, "build");
		final Resources res = new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
		// Only getResources is overridden, returning the resources built over the temporary apk.
		return new Application() {
			@Override
			public Resources getResources() {
				return res;
			}
		};
	}

	@Test
	public void crashIsWrittenToTheCrashDir() throws Exception {
		// Unless CkCrashHandler is already the default from an earlier test, a do-nothing default
		// handler is put in place before init runs.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CkCrashHandler))
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
		CkCrashHandler.getInstance().init(app);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CkCrashHandler);
		// Calling the handler directly rather than throwing keeps the test thread alive, and the
		// report must already be in the crash directory afterwards.
		handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		File[] files = new FileCache(app, CkGlobalSetting.CRASH_DIR).getFileCache().listFiles();
		boolean found = false;
		// Any file mentioning "boom" counts, since files from earlier crashes may also be in the
		// directory.
		for (File f : files)
			found |= new String(Files.readAllBytes(f.toPath())).contains("boom");
		assertTrue(found);
	}
}
