/*
 * Hands each bound client its payment SDK type. registerCallback asks the backend for the type,
 * stores it through saveSdkType, and then calls onInitPaymentSdk whether or not the request
 * worked; getPaymentSdkType later reads the stored row. doPost sends a client's JSON to the
 * backend, stores the returned uid for the uid command, and on failure sends the payload back to
 * every client as onSaveLog. All binder calls that touch the database rely on onCreate having
 * created mDbHelper first.
 */
package com.garlelia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garlelia.db.CkDBHelper;
import com.garlelia.db.CkDBHelper.AppInfoColumns;
import com.garlelia.db.CkDBManager;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkSdkHttpClient;
import com.garlelia.util.LogTag;
import com.garlelia.util.UidXmlParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background service behind ICkService: keeps each app's payment SDK type (from the backend)
 * in the shared database, posts the apps' data to the backend and tells the bound apps of
 * connectivity changes.
 */
public class CkService extends Service {
	/**
	 * The same file is checked in registerCallback and written by saveUid, so both must use this
	 * name.
	 */
	private static final String UID_FILE = "uid_info.xml";

	private final RemoteCallbackList<ICallback> mCallbacks = new RemoteCallbackList<ICallback>();
	/**
	 * Null until onCreate runs, so findSdkType and saveSdkType must not run before it.
	 */
	private CkDBHelper mDbHelper;
	/**
	 * Kept only in memory: it is null until a client calls setCkSdkVersion, and it is lost when
	 * the service is recreated.
	 */
	private String mSdkVersion;

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null command makes broadcast call onNetworkConnectivityChanged instead of
			// onSaveLog.
			broadcast(null, null);
		}
	};

	private final ICkService.Stub mBinder = new ICkService.Stub() {
		@Override
		public String getCkSdkVersion() {
			return mSdkVersion;
		}

		@Override
		public void setCkSdkVersion(String v) {
			mSdkVersion = v;
		}

		@Override
		public void registerCallback(final ICallback cb, final AppInfo app) throws RemoteException {
			// Registering before the request lets this client receive broadcasts while the
			// SDK-type request is still pending.
			mCallbacks.register(cb);
			RequestParams params = new RequestParams();
			params.put(AppInfo.APP_NAME, app.getAppName());
			params.put(AppInfo.APP_ID, app.getAppId());
			params.put(AppInfo.APP_VERSION, app.getAppVersion());
			params.put(AppInfo.APP_CHANNEL, app.getAppChannel());
			params.put(AppInfo.APP_PROVINCE, app.getAppProvince());
			params.put(AppInfo.PACKAGE, app.getPackage());
			// Both outcomes end in initPaymentSdk, so the client starts even if the backend cannot
			// be reached; after a failure no row is saved, and getPaymentSdkType gives UNKNOWN
			// unless an earlier row exists.
			CkSdkHttpClient.doCommand(CkGlobalSetting.COMMAND_GET_SDK, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						// A response without an integer sdk_type throws JSONException here, so
						// nothing is saved, but initPaymentSdk still runs.
						saveSdkType(app, new JSONObject(response).getInt(AppInfoColumns.SDK_TYPE));
					} catch (JSONException e) {
						LogTag.error(e.toString());
					}
					initPaymentSdk(cb);
				}

				@Override
				public void onFailure(Throwable error) {
					LogTag.warn("Get sdk type failed: " + error);
					initPaymentSdk(cb);
				}
			});
			// This does not wait for the request above; onPostAuth is called at once whenever the
			// stored uid is null or empty.
			if (TextUtils.isEmpty(new UidXmlParser(CkService.this, UID_FILE).getUid()))
				cb.onPostAuth();
		}

		@Override
		public void unregisterCallback(ICallback cb) {
			mCallbacks.unregister(cb);
		}

		@Override
		public int getPaymentSdkType(AppInfo app) {
			Integer sdkType = findSdkType(app);
			// For example, an app with no row in the table gets PaymentSdkType.UNKNOWN instead of
			// null.
			return sdkType == null ? PaymentSdkType.UNKNOWN : sdkType;
		}

		@Override
		public void doPost(String req, final int cmd, final String json) {
			LogTag.debug("doPost(): req=%s, cmd=%d", req, cmd);
			RequestParams params = new RequestParams();
			params.put("json", json);
			CkSdkHttpClient.doCommand(cmd, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					// Only the uid command's response is stored; a successful response to any
					// other command is ignored.
					if (cmd == CkGlobalSetting.COMMAND_POST_UID)
						saveUid(response);
				}

				@Override
				public void onFailure(Throwable error) {
					LogTag.warn("Post of command " + cmd + " failed: " + error);
					// Each client gets the original cmd and json back, so the unsent data stays
					// with the client.
					broadcast(cmd, json);
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mDbHelper = new CkDBHelper(this);
		CkDBManager.initializeInstance(mDbHelper);
		// Paired with unregisterReceiver in onDestroy; each connectivity broadcast reaches the
		// clients through mConnectivityReceiver.
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after START_STICKY delivers a null intent, so the check avoids a
		// NullPointerException; only a "command" extra of 10 stops the service.
		if (intent != null && intent.getIntExtra("command", 0) == 10) {
			LogTag.info("CkService stopped by command 10");
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Must mirror the registration in onCreate; Android throws IllegalArgumentException when a
		// receiver that is not registered is unregistered.
		unregisterReceiver(mConnectivityReceiver);
		super.onDestroy();
	}

	private void initPaymentSdk(ICallback cb) {
		try {
			// A RemoteException here usually means the client's process is gone; it is only
			// logged.
			cb.onInitPaymentSdk();
		} catch (RemoteException e) {
			LogTag.error(e.toString());
		}
	}

	/** Tells every callback onSaveLog(command, json), or onNetworkConnectivityChanged() when command is null. */
	private synchronized void broadcast(Integer command, String json) {
		// Synchronized because RemoteCallbackList allows only one broadcast at a time, and this
		// method is called both by the receiver and by failed posts.
		int n = mCallbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				if (command == null)
					mCallbacks.getBroadcastItem(i).onNetworkConnectivityChanged();
				else
					mCallbacks.getBroadcastItem(i).onSaveLog(command, json);
			} catch (RemoteException e) {
				LogTag.error(e.toString());
			}
		}
		// finishBroadcast must follow each beginBroadcast, even when n is 0, or the next
		// beginBroadcast throws.
		mCallbacks.finishBroadcast();
	}

	/** CkDBHelper encrypts the array in place, so each call needs a new one. */
	private static String[] whereArgs(AppInfo app) {
		return new String[] { app.getAppId(), app.getAppChannel(), app.getAppVersion(), app.getAppProvince() };
	}

	/** The stored sdk_type of the app's row, null when there is none. */
	private Integer findSdkType(AppInfo app) {
		Cursor c = mDbHelper.query(AppInfoColumns.TABLE_NAME, new String[] { AppInfoColumns.SDK_TYPE },
				AppInfoColumns.WHERE_CLAUSE, whereArgs(app), null, null, null);
		// With no cursor, the app counts as having no stored type.
		if (c == null)
			return null;
		try {
			// The stored text is decrypted before parsing, and only the first matching row is
			// read; the cursor is closed in every case.
			return c.moveToFirst() ? Integer.valueOf(mDbHelper.decrypt(c.getString(0))) : null;
		} finally {
			c.close();
		}
	}

	private void saveSdkType(AppInfo app, int sdkType) {
		LogTag.info("Sdk type of " + app + ": " + sdkType);
		ContentValues values = new ContentValues();
		values.put(AppInfoColumns.APP_ID, app.getAppId());
		values.put(AppInfoColumns.APP_CHANNEL, app.getAppChannel());
		values.put(AppInfoColumns.APP_VERSION, app.getAppVersion());
		values.put(AppInfoColumns.PROVINCE, app.getAppProvince());
		values.put(AppInfoColumns.PACKAGE_NAME, app.getPackage());
		values.put(AppInfoColumns.SDK_TYPE, sdkType);
		// Inserts a new row or updates the existing one, depending on whether a stored type was
		// found.
		if (findSdkType(app) == null)
			mDbHelper.insert(AppInfoColumns.TABLE_NAME, null, values);
		else
			mDbHelper.update(AppInfoColumns.TABLE_NAME, values, AppInfoColumns.WHERE_CLAUSE, whereArgs(app));
	}

	private void saveUid(String response) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("uid", new JSONObject(response).getString(CkGlobalSetting.CK_UID));
			// The uid is saved with the time it was stored, in epoch milliseconds.
			map.put("uid_time", String.valueOf(System.currentTimeMillis()));
			new UidXmlParser(this, UID_FILE).createXml(map);
		} catch (JSONException e) {
			LogTag.error(e.toString());
		}
	}
}
