/*
 * Builds JSON reports about the app, device, SIM and payment log from one CkDeviceInfo, plus a uid
 * read from uid_info.xml. getUpLoadInfo joins these under the keys global, app, device, sim and
 * log, together with a timestamp from getNetworkTS. getUAPInfoURLParas builds a smaller object
 * holding uid, app id and payment channel. The sections use numeric strings as field keys, each
 * section in its own range (2–4, 20–24, 40–45, 60–67, 80–93), so a receiver must read them by
 * those same numbers.
 */
package com.garlelia.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.garlelia.AppInfo;
import com.garlelia.CkDeviceInfo;
import com.garlelia.CkSdkApi;
import com.garlelia.framework.CkSdkInterface;
import com.garlelia.payment.PaymentSdkFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CkLogUtilities {
	private Context mContext;
	private CkDeviceInfo deviceInfo;

	/**
	 * Takes the activity as context and builds one CkDeviceInfo that every getter below reads
	 * from.
	 */
	public CkLogUtilities(CkSdkInterface ckinc) {
		mContext = ckinc.getActivity();
		deviceInfo = new CkDeviceInfo(ckinc);
	}

	public JSONObject getGlobalInfo() throws JSONException {
		UidXmlParser ckParser = new UidXmlParser(mContext,
				"uid_info.xml");

		JSONObject global = new JSONObject();
		global.put("2", ckParser.getUid());
		global.put("3", deviceInfo.getSDKSig());
		global.put("4", ckParser.getUidTime());
		return global;
	}

	public JSONObject getDeviceInfo() throws JSONException {
		JSONObject device = new JSONObject();

		device.put("40", deviceInfo.getAndroidID());
		device.put("41", deviceInfo.getOSVer());
		device.put("42", deviceInfo.getDeviceName());
		device.put("43", deviceInfo.getImei());
		device.put("44", deviceInfo.getMac());
		device.put("45", deviceInfo.getRootStatus());

		return device;
	}

	public JSONObject getAppInfo() throws JSONException {
		JSONObject app = new JSONObject();

		app.put("20", deviceInfo.getAppID());
		app.put("21", deviceInfo.getSDKVer());
		app.put("22", deviceInfo.getAppName());
		app.put("23", deviceInfo.getAppVer());
		app.put("24", deviceInfo.getPackageName());

		return app;
	}

	public JSONObject getSIMInfo() throws JSONException {
		JSONObject sim = new JSONObject();

		sim.put("60", deviceInfo.getSimType());
		sim.put("61", deviceInfo.getNetType());
		sim.put("62", deviceInfo.getIccId());
		sim.put("63", deviceInfo.getImsi());
		sim.put("64", deviceInfo.getRoam());
		sim.put("65", deviceInfo.getCountryCode());
		sim.put("66", deviceInfo.getProvinceCode());
		sim.put("67", deviceInfo.getCellLocation());

		return sim;
	}

	public JSONArray getLogInfo() throws JSONException {
		// The log section is an array holding a single object; keys 85 and 89 are not written in
		// this numbering.
		JSONObject device = new JSONObject();
		JSONArray log = new JSONArray();

		device.put("80", deviceInfo.getRecordTime());
		device.put("81", deviceInfo.getRecordNetStatus());
		device.put("82", deviceInfo.getPayTime());
		device.put("83", deviceInfo.getOrderId());
		device.put("84", deviceInfo.getPayCode());
		device.put("86", deviceInfo.getPayResult());
		device.put("87", deviceInfo.getPayResultParam());
		device.put("88", deviceInfo.getPayResultTime());
		device.put("90", deviceInfo.getMonthly());
		device.put("91", deviceInfo.getPayType());
		device.put("92", deviceInfo.getPayChannelNum());
		device.put("93", deviceInfo.getPayChannel());
		LogTag.verbose("log deviceInfo: " + device.toString());

		log.put(device);

		return log;
	}

	public JSONObject getUpLoadInfo() throws JSONException {
		JSONObject upload = new JSONObject();
		upload.put("time", getNetworkTS(mContext));
		// Each section builder returns a new non-null object, so putOpt always writes all five
		// sections; time is a long from getNetworkTS.
		upload.putOpt("global", getGlobalInfo());
		upload.putOpt("app", getAppInfo());
		upload.putOpt("device", getDeviceInfo());
		upload.putOpt("sim", getSIMInfo());
		upload.putOpt("log", getLogInfo());

		return upload;
	}

	/**
	 * Listener with empty callbacks that only gives requestSingleUpdate a target; getNetworkTS
	 * removes it only when a last known location is found.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};

	/**
	 * Returns wall-clock milliseconds, preferring a value derived from the network provider's last
	 * known fix and otherwise System.currentTimeMillis.
	 */
	public long getNetworkTS(Context context) {
		// 获取定位服务
		LocationManager loc = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		if (loc != null) {
			if(loc.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
		        criteria.setPowerRequirement(Criteria.POWER_HIGH);
		
		        // Requests one update on the main looper; the value read below is still the cached
		        // last known location, not the result of this request.
		        loc.requestSingleUpdate(criteria,locationListener,mContext.getMainLooper());
		        
		        
				Location location = loc
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	
				if (location != null) {
					// Adds the time passed since the fix to the fix time. For example: fix time
					// 1000000 ms, elapsedRealtime 50000 ms, fix elapsedRealtimeNanos 20000000000
					// ns (20000 ms) gives 1000000 + 50000 - 20000 = 1030000 ms.
					long ts = location.getTime() + SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000;
					loc.removeUpdates(locationListener);
					return ts;
				}
			}
		}

		// Reached when there is no LocationManager, the network provider is disabled, or it has no
		// last known location.
		return System.currentTimeMillis();

	}

	public JSONObject getUAPInfoURLParas() throws JSONException {
		// Every key is set with putOpt, so a null uid, app id or channel is left out of the
		// result.
		AppInfo appInfo = CkSdkApi.getInstance().getAppInfo(deviceInfo);
		JSONObject ret = new JSONObject();
		UidXmlParser ckParser = new UidXmlParser(mContext,
				"uid_info.xml");
		ret.putOpt("uid", ckParser.getUid());
		ret.putOpt("app_id", appInfo.getAppId());
		ret.putOpt("pay_channel", PaymentSdkFactory.getInstance().getSdkType());
		return ret;
	}
}
