/*
 * Tests the SDK's binding to CkService and its traffic to the backend: registration storing the
 * backend's payment type, log upload with a file fallback, one-time posting of device info and
 * uid, replacement of a service from an older SDK, command 10 and restart on connectivity change.
 * posted scans the recorded backend posts for a command number, and bound wraps the service's
 * binder in an ICkService proxy.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.TextUtils;

import com.garlelia.example.DeviceHost;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.FileCache;
import com.garlelia.util.UidXmlParser;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ServiceJobsTest extends SdkTestBase {

	private boolean posted(int command) {
		for (server.SdkBackend.Post p : DeviceHost.backend.getPosts())
			if (p.command == command)
				return true;
		return false;
	}

	/** Starts the game on a China Mobile SIM; waits until registering started the plugin of service. */
	private void play(int type, String service) throws Exception {
		startGame("46000", type, false);
		settle(service);
	}

	private ICkService bound() {
		return ICkService.Stub.asInterface(DeviceHost.service.onBind(null));
	}

	private AppInfo appInfo() {
		// Builds the AppInfo that getPaymentSdkType and registerCallback are called with.
		return sdk.getAppInfo(new CkDeviceInfo(sdk));
	}

	@Test
	public void registeringStoresTheBackendTypeAndStartsItsPlugin() throws Exception {
		play(PaymentSdkType.GB_TYPE, "GB");
		assertEquals(PaymentSdkType.GB_TYPE, bound().getPaymentSdkType(appInfo()));
		// Only the backend's plugin starts, so MM's entry keeps a null plugin.
		assertNull(entry("MM").plugin);
	}

	@Test
	public void uploadLogReachesTheBackendOrIsSavedWhenItIsDown() throws Exception {
		play(PaymentSdkType.MM_TYPE, "MM");
		sdk.uploadLog();
		waitFor(() -> posted(CkGlobalSetting.COMMAND_POST_LOG));
		File dir = new FileCache(app, CkGlobalSetting.LOG_DIR).getFileCache();
		// With the backend stopped, the next upload fails and exactly one .log file must appear in
		// the log cache.
		DeviceHost.backend.stop();
		sdk.uploadLog();
		waitFor(() -> dir.list((d, n) -> n.endsWith(".log")).length == 1);
	}

	@Test
	public void deviceInfoIsPostedOnceAndTheUidKept() throws Exception {
		play(PaymentSdkType.MM_TYPE, "MM");
		waitFor(() -> posted(CkGlobalSetting.COMMAND_POST_UID) && posted(CkGlobalSetting.COMMAND_POST_ACTIVEUSER));
		// The uid file is parsed again on each check until it holds a non-empty uid.
		waitFor(() -> !TextUtils.isEmpty(new UidXmlParser(app, "uid_info.xml").getUid()));
		// Registering the callback a second time must leave no message with what 3 queued on
		// mHandler.
		bound().registerCallback(ReflectionHelpers.getField(sdk, "serviceCallback"), appInfo());
		assertFalse(((Handler) ReflectionHelpers.getField(sdk, "mHandler")).hasMessages(3));
	}

	@Test
	public void aServiceOfANewerSdkIsKeptAndOneOfAnOlderSdkReplaced() throws Exception {
		startGame("46000", PaymentSdkType.MM_TYPE, false);
		ICkService service = ReflectionHelpers.getField(sdk, "ckService");
		ServiceConnection conn = ReflectionHelpers.getField(sdk, "serviceConn");
		// 1.10.0 must be kept and 1.2.9 replaced, so plain string order, where "1.10.0" sorts
		// before "1.2.9", would fail this check.
		String[] versions = { "1.10.0", "1.2.9" };
		for (String version : versions) {
			// Cleared each round so getNextStartedService sees only a start caused by this
			// connection.
			shadowOf(app).clearStartedServices();
			service.setCkSdkVersion(version);
			conn.onServiceConnected(new ComponentName(app, CkService.class), service.asBinder());
			assertEquals(version, version.equals("1.2.9"), shadowOf(app).getNextStartedService() != null);
		}
	}

	@Test
	public void command10StopsTheService() {
		// The first command uses start id 1, and command 10 with start id 2 must make the service
		// stop itself.
		CkService s = Robolectric.buildService(CkService.class, new Intent()).create().startCommand(0, 1).get();
		assertFalse(shadowOf(s).isStoppedBySelf());
		s.onStartCommand(new Intent().putExtra("command", 10), 0, 2);
		assertTrue(shadowOf(s).isStoppedBySelf());
	}

	@Test
	public void connectivityChangeRestartsThePaymentSdk() throws Exception {
		play(PaymentSdkType.MM_TYPE, "MM");
		// With plugin objects cleared, the MM plugin can come back only through the connectivity
		// broadcast, and settle waits for that.
		sdk.getPluginManager().clearPluginObjects();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle("MM");
	}
}
