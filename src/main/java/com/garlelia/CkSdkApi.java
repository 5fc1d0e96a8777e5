/*
 * Implements a single shared SDK object that an Activity-based game uses to start the payment
 * framework, list items and run payments, and that plugins use through CkSdkInterface. initialize
 * stores the Activity and, on a pool thread, loads the item mapper, builds the app info, starts
 * and binds CkService, and then creates the plugin manager and payment SDK. Once bound, CkService
 * calls back through serviceCallback. Each callback becomes a delayed message to mHandler, so
 * plugin startup, log saving and device posts run on the looper of the thread that first called
 * getInstance. The payment SDK type is chosen from the service's answer, the SIM operator and the
 * installed plugin entries, in that order. onDestroy must run last to release plugins and the
 * binding.
 */
package com.garlelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garlelia.framework.CkSdkInterface;
import com.garlelia.framework.CkSdkPlugin;
import com.garlelia.framework.CkSdkPluginEntry;
import com.garlelia.framework.CkSdkPluginManager;
import com.garlelia.payment.PaymentCallback;
import com.garlelia.payment.PaymentSdk;
import com.garlelia.payment.PaymentSdkFactory;
import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.CkAndroidID;
import com.garlelia.util.CkCrashHandler;
import com.garlelia.util.CkItemMapping;
import com.garlelia.util.CkLogUtilities;
import com.garlelia.util.FileCache;
import com.garlelia.util.LogTag;
import com.garlelia.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CkSdkApi implements CkSdkInterface {
	// The Single CkSdkApi instance
	private static CkSdkApi sInstance;
	
	/**
	 * The Activity given to initialize; doPayment, getItemList and isActivateMonthly throw if
	 * handed any other context, getActivity casts it back, and getChannelId overwrites it.
	 */
	private Context mContext;
	private volatile CkItemMapping mapper;	// Written on the pool thread by initialize.
	/**
	 * Written on the pool thread by initialize, so it stays null until that task finishes; every
	 * public use here checks for null first.
	 */
	private volatile CkSdkPluginManager pluginManager;
	/**
	 * Set at the end of initialize's pool task; while it is null, doPayment shows a toast,
	 * getItemList returns null and isActivateMonthly throws.
	 */
	private volatile PaymentSdk mPaymentSdk;
	/**
	 * The dialog currently shown by showSplashScreen, reset to null by removeSplashScreen after
	 * dismissal.
	 */
	private Dialog splashDialog;
	private ConnectivityManager mConnectMgr;
	private TelephonyManager tm;
	/**
	 * Set to this in initialize and passed to the plugin manager and payment factory as their host
	 * interface.
	 */
	private CkSdkInterface ckinc;
	/**
	 * Remote proxy to CkService, non-null only between onServiceConnected and
	 * onServiceDisconnected; each remote call in this class checks it and logs a warning instead
	 * when it is null.
	 */
	private ICkService ckService;
	private String versionName;
	private int versionCode;
	/**
	 * Runs initialize's setup off the calling thread and is handed to plugins through
	 * getThreadPool.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * The one plugin that receives onActivityResult; each startActivityForResult or
	 * setActivityResultCallback call replaces the previous one.
	 */
	protected CkSdkPlugin activityResultCallback;
	/**
	 * Fixed to "1.3.0" by initialize; while it is empty, onServiceConnected stops before
	 * registering the callback.
	 */
	private String ckSdkVersion;
	/**
	 * When true, getPaymentSdkType returns the DEBUG type without asking the service or reading
	 * the SIM.
	 */
	private boolean debugMode;
	/**
	 * Once set by the first splash that reaches its dialog, later showSplashScreen calls return at
	 * once; nothing in this class clears it.
	 */
	private boolean isSplashLoaded;
	
	/**
	 * The what codes dispatched by mHandler's switch; they must stay distinct.
	 */
	private static final int ACTION_INIT_PAYMENT_SDK = 0;
	private static final int ACTION_SAVE_LOG_FILE = 1;
	private static final int ACTION_INIT_DEFAULT_PAYMENT_SDK = 2;
	private static final int ACTION_POST_AUTH = 3;
	
	/**
	 * Built on the pool thread in initialize; onServiceConnected returns early without registering
	 * while it is still null.
	 */
	private AppInfo mAppInfo;
	
	// Defines a ServiceConnection class that is for ICkService.
    private ServiceConnection serviceConn = new ServiceConnection() {  
    	
        @Override  
        public void onServiceConnected(ComponentName name, IBinder service) {  
        	// Runs on the main thread after each bind, including the rebind that accessService
        	// starts after an older service is stopped.
        	ckService = ICkService.Stub.asInterface(service);  
        	
        	// Without the callback or the app info there is nothing to register, so the proxy is
        	// kept but the version handshake is skipped.
        	if(serviceCallback == null || mAppInfo == null)
        		return;
        	
        	try {
        		String sdkVersion = ckService.getCkSdkVersion();
        		LogTag.debug("ckSdkVersion: " + ckSdkVersion + ", sdkVersion: " + sdkVersion);
        		
        		if(TextUtils.isEmpty(ckSdkVersion))
        			return;
        		
				ckService.setCkSdkVersion(ckSdkVersion);
				
				// When this SDK is newer than the running service, other packages' copies are
				// stopped and binding starts over, so this method runs again. For example, ours
				// 1.3.0 against theirs 1.2.5 gives a positive compare. An equal or older version
				// registers the callback on the current binding instead. The 500 ms sleep blocks
				// the main thread.
				if(!TextUtils.isEmpty(sdkVersion) && compareVersion(ckSdkVersion, sdkVersion) > 0) {
					killOtherService(mContext);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LogTag.error(e.toString());
					}
					accessService(mContext);
				} else {
		        	ckService.registerCallback(serviceCallback, mAppInfo);
				}
			} catch (RemoteException e) {
				LogTag.error(e.toString());
			}
        }  

        @Override  
        public void onServiceDisconnected(ComponentName name) {  
        	// Unregisters before dropping the proxy so the service stops calling a callback whose
        	// proxy is gone.
        	try {
				ckService.unregisterCallback(serviceCallback);
			} catch (RemoteException e) {
				LogTag.error(e.toString());
			}
        	ckService = null;
        }  
    };
    
    /**
     * Reached from service callbacks on a binder thread; the type is chosen there, which includes
     * a remote call, and the plugin start is handed to mHandler 100 ms later. An UNKNOWN type
     * instead asks for the default plugin derived from installed entries.
     */
    private void initPaymentSdk() {
    	int sdkType = getPaymentSdkType(mContext);
    	if(sdkType == PaymentSdkType.UNKNOWN) {
    		postMessage(ACTION_INIT_DEFAULT_PAYMENT_SDK, 0, 0, null, 100);
    	} else {
    		String service = PaymentSdk.getInstance().getService(sdkType);
	    	postMessage(ACTION_INIT_PAYMENT_SDK, 0, 0, service, 100);
    	}
    }
    
    /**
     * Starts or binds CkService so that serviceConn ends up with a proxy; the service may live in
     * this package or in another app that also ships it.
     */
    private void accessService(Context context) {
    	LogTag.debug("accessService(): context=" + context);
    	
        // The action is the AIDL interface name, while the explicit component targets this
        // package's own CkService.
        Intent intent = new Intent(ICkService.class.getName());  
        intent.setComponent(new ComponentName(context.getPackageName(), CkService.class.getName()));
        
		// With no CkService running anywhere, this app starts its own and binds to it. When one is
		// running, a copy from another package is preferred, and this package's copy is the
		// fallback.
		if(!isServiceRunning(context)) {
	    	context.startService(intent);
	    	context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
		} else {
			if(!bindOtherService(context))
				context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
		}
    }
    
    /**
     * Binds to the first running CkService that belongs to a different package and returns true;
     * returns false when only this package's copy, or none, is found.
     */
    private boolean bindOtherService(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
    	for(RunningServiceInfo service : services) {
    		String packageName = service.service.getPackageName();
    		String className = service.service.getClassName();
    		if(CkService.class.getName().equals(className)) {
    			if(packageName.equals(context.getPackageName()))
    				continue;
		        Intent intent = new Intent(ICkService.class.getName());
		        ComponentName cn = new ComponentName(packageName, className);
		        intent.setComponent(cn);
				context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
				return true;
		    }
    	}
		return false;
    }
    
    /**
     * Matches on class name only, so a CkService running in any package counts.
     */
    private boolean isServiceRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
    	for(RunningServiceInfo service : services) {
    		String className = service.service.getClassName();
    		if(CkService.class.getName().equals(className))
		    	return true;
    	}
    	return false;
    }
    
    /**
     * Compares dotted versions part by part, so that 1.10.0 is newer than 1.3.0.
     */
    private static int compareVersion(String a, String b) {
    	// Example: "1.10.0" against "1.3.0" splits into [1,10,0] and [1,3,0]. The first parts tie,
    	// then "10" is longer than "3" and gives 1, so 1.10.0 ranks newer.
    	String[] x = a.split("\\."), y = b.split("\\.");
    	for(int i = 0; i < x.length && i < y.length; i++) {
    		// For digit-only parts, the longer string is the larger number; equal lengths fall
    		// back to string order, which then matches numeric order.
    		int d = (x[i].length() != y[i].length()) ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
    		if(d != 0)
    			return d;
    	}
    	// When all shared parts tie, the longer version wins; "1.3.0" against "1.3" returns 1.
    	return x.length - y.length;
    }
    
    /**
     * For each CkService running in another package, it drops this app's binding, sends that
     * service a start intent carrying a command extra, waits 500 ms and then stops it. Each wait
     * runs on the calling thread.
     */
    private void killOtherService(Context context) {
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
    	for(RunningServiceInfo service : services) {
    		String packageName = service.service.getPackageName();
    		String className = service.service.getClassName();
    		if(CkService.class.getName().equals(className)) {
    			LogTag.debug("killOtherService(): " + packageName + "/" + className);
    			// This package's own copy is left running.
    			if(packageName.equals(context.getPackageName()))
    				continue;
    			// Unbinding first matters because the system does not destroy a service that is
    			// still bound, even after stopService.
    			unbindService(context);
    			Bundle args  = new Bundle();
    			// The receiving service reads this value from the intent extras.
    			args.putInt("command", 10);
		        Intent oIntent = new Intent(ICkService.class.getName());
		        oIntent.setComponent(new ComponentName(packageName, className));
		        
		        // Put data into intent.
		        oIntent.putExtras(args);
		        
		        context.startService(oIntent);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					LogTag.error(e.toString());
				}
		        Intent intent = new Intent(ICkService.class.getName());
		        intent.setComponent(new ComponentName(packageName, className));
				context.stopService(intent);
    		}
    	}
    }
    
	/**
	 * Unregisters the callback while the proxy still exists, then unbinds. Unbinding a connection
	 * that is not bound throws, and that exception is caught and logged here.
	 */
	private void unbindService(Context context) {
    	if(ckService != null) {
			try {
				ckService.unregisterCallback(serviceCallback);
			} catch (RemoteException e) {
				LogTag.error(e.toString());
			}
    	} else {
    		LogTag.warn("WTF!!! CkService is not started or killed?");
    	}
    	
		if(serviceConn != null) {
			try {
				context.unbindService(serviceConn);
			}catch(Exception ex) {
				LogTag.error(ex.toString());
			}
		}
	}
	
    // Private Constructor to ensure the Singleton pattern.
    private CkSdkApi() {}
    
    /**
     * Get the single instance, creating it on first use.
     * @return The CkSdkApi Instance
     */
    public static CkSdkApi getInstance() {
        // Return the instance
        if(sInstance == null)
        	sInstance = new CkSdkApi();
        return sInstance;
    }	
	
	/**
	 * Get the Application's basic information. Such as appId, appName, ...
	 * Typically we don't change it frequently.
	 */
	public AppInfo getAppInfo(CkDeviceInfo info) {
		// Copies the device-reported fields into a new AppInfo and takes the package name from
		// mContext, so initialize must have set mContext first.
		String name = info.getAppName();
		String appId = info.getAppID();
		String version = info.getAppVer();
		String channel = info.getPayChannelNum();
		String province = info.getProvinceCode();
		String packageName = mContext.getPackageName();
		
		AppInfo app = new AppInfo();
		app.setAppName(name);
		app.setAppId(appId);
		app.setAppVersion(version);
		app.setAppChannel(channel);
		app.setAppProvince(province);
		app.setPackage(packageName);
		
		return app;
	}
	
	/**
	 * Builds the body for device posts with the current time. putOpt leaves out any section whose
	 * value is null.
	 */
	private JSONObject getBodyInfo() throws JSONException {
		CkLogUtilities util = new CkLogUtilities(this);

		JSONObject bodyInfo = new JSONObject();
		bodyInfo.put("time", System.currentTimeMillis());
		bodyInfo.putOpt("global", util.getGlobalInfo());
		bodyInfo.putOpt("app", util.getAppInfo());
		bodyInfo.putOpt("device", util.getDeviceInfo());
		bodyInfo.putOpt("sim", util.getSIMInfo());
		
		return bodyInfo;
	}
	
	/**
	 * Sends the upload payload through doPost, so it is lost with only a warning when the service
	 * is unbound.
	 */
	public void uploadLog() throws JSONException {
		CkLogUtilities util = new CkLogUtilities(this);
		JSONObject jo = util.getUpLoadInfo();
		this.doPost("log", CkGlobalSetting.COMMAND_POST_LOG, jo);
	}
	
	/**
	 * Each call starts a new thread that writes under the "log//" cache folder, keyed by the
	 * command code; unknown commands write nothing.
	 */
	private void saveLogFile(final int command, final String json) {
		new Thread() {
			public void run() {
				LogTag.debug("run saveLogFile(): command=%d", command);
			
				FileCache mfc = new FileCache(mContext, "log//");
				switch(command) {
				case CkGlobalSetting.COMMAND_POST_LOG:
					// The file name comes from the hash of FileCache's date string, so all log
					// writes with the same date string share one file.
					String filename = String.valueOf(mfc.getDate().hashCode()) + ".log";
					File f = new File(mfc.getFileCache(), filename);
					if(!f.exists())	// If the log file of this date doesn't exist, write json data.
						mfc.writeJsonData(json, filename, true);
					else {
						try {
							CkLogUtilities util = new CkLogUtilities(CkSdkApi.this);
							// For an existing file, the json argument is not written. Instead, the
							// first entry of the current log info is appended to the stored "log"
							// array, and the whole file is written back.
							JSONArray logArray = util.getLogInfo();
							String log = mfc.readJsonData(f.getAbsolutePath());
							JSONObject jObj = new JSONObject(log);
							JSONArray jsonArray = jObj.getJSONArray("log");
							// add log to the end of the json for uploading log.
							jsonArray.put(logArray.getJSONObject(0));
							mfc.writeJsonData(jObj.toString(), filename, false);
						} catch (JSONException e) {
							LogTag.error(e.toString());
						}
					}
					break;
				case CkGlobalSetting.COMMAND_POST_UID:
					// UID and active-user payloads go to fixed file names with no date.
					mfc.writeJsonData(json, "uid", true);
					break;
				case CkGlobalSetting.COMMAND_POST_ACTIVEUSER:
					mfc.writeJsonData(json, "activeuser", true);
					break;
				}
			}
		}.start();
	}
	
    /**
     * Forwards the request to the service as a JSON string. When no proxy is bound, the request is
     * dropped with a warning and is not queued.
     */
    public void doPost(String req, int cmd, JSONObject jo) {
    	if(ckService != null) {
	        try {
				ckService.doPost(req, cmd, jo.toString());
			} catch (RemoteException e) {
				LogTag.error(e.toString());
			}
    	} else {
    		LogTag.warn("WTF!!! CkService is not started or killed?");
    	}
    }
    
    /**
     * Internal interface of CKSDK.
     */
	public CkSdkInterface getInterface() {
		return ckinc;
	}
	
	/**
	 * Local time as 14 digits, year down to seconds.
	 */
	private String getTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	
    /**
     * Caches the name in a field, so a lookup failure returns the last successful value, or null
     * if there was none.
     */
    public String getVersionName(Context context) {
        try {
        	versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
        	LogTag.error(e.toString());
        }
        return versionName;
    }
    
    /**
     * Same caching as getVersionName, so a failure before any success returns 0.
     */
    public int getVersionCode(Context context) {
        try {
        	versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
        	LogTag.error(e.toString());
        }
        return versionCode;
    }
    
    /**
     * Concatenates the Android ID and the 14-digit time, so two calls within the same second
     * return the same ID.
     */
    public String getUniOrderID(Context context){
    	return String.valueOf(new CkAndroidID(context).getAndroidID()) + getTime();
    }
    
    /**
     * Get Network TimeStamp
     */
    public long getNetworkTS(Context context) {
    	// Only the network provider is consulted; when it is disabled or has no fix, the device
    	// clock is returned.
    	LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	if(lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {    
    		// Get the network location
    		Criteria criteria = new Criteria();
  
    		criteria.setAccuracy(Criteria.ACCURACY_FINE);
    		criteria.setPowerRequirement(Criteria.POWER_HIGH);
    		
    		// Requests one fix on the main looper through the empty listener.
    		lm.requestSingleUpdate(criteria, locationListener, mContext.getMainLooper());
    		
    		Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    		if(location != null) {
    			// The fix's time, moved on by the time that has passed since the fix.
    			long time = location.getTime() + SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000;
    			// Updates are removed only on this path; when no last fix exists, the
    			// single-update request stays pending.
    			lm.removeUpdates(locationListener);
    			return time;
    		}
    	}
    	return System.currentTimeMillis();	// No network time stamp available, return local time instead.  
    }
    
    /**
     * Has empty callbacks; it exists so that requestSingleUpdate and removeUpdates have a listener
     * to pass.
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
     * Only mobile or Wi-Fi connections count; mConnectMgr is set by initialize, which must run
     * first.
     */
    public boolean isNetworkConnected() {
    	NetworkInfo ni = mConnectMgr.getActiveNetworkInfo();
		if (ni != null && (ni.getType() == ConnectivityManager.TYPE_MOBILE ||
							ni.getType() == ConnectivityManager.TYPE_WIFI)) { 
			return true;
		} else {
			return false;
		}
	} 
	
	/**
	 * Debug mode wins outright. Otherwise the service's choice is kept only if it belongs to the
	 * SIM's carrier, and anything else falls back to getDefaultPaymentSdk.
	 */
	private int getPaymentSdkType(Context context) {
		int sdkType = PaymentSdkType.UNKNOWN;
		if(debugMode) {
			sdkType = PaymentSdkType.DEBUG;
		} else {
			if(ckService != null) {
				try {
					sdkType = ckService.getPaymentSdkType(mAppInfo);
				} catch (RemoteException e) {
					LogTag.error(e.toString());
				}
			} else {
				LogTag.warn("WTF!!! CkService is not started or killed?");
			}
			
			// For example, a China Mobile SIM with a service answer of EGAME_TYPE does not match,
			// so it breaks out to the default lookup.
			int simType = getSimOperator(context);
			switch(simType) {
			case CkGlobalSetting.OPERATOR_CMCC:
				if(sdkType == PaymentSdkType.GB_TYPE ||
					sdkType == PaymentSdkType.MM_TYPE ||
					sdkType == PaymentSdkType.HF_TYPE ||
					sdkType == PaymentSdkType.MDO_TYPE) {
					return sdkType;
				}
				break;
			case CkGlobalSetting.OPERATOR_CUCC:
				if(sdkType == PaymentSdkType.UNIPAY_WEB_TYPE ||
					sdkType == PaymentSdkType.UNIPAY_SMS_TYPE) {
					return sdkType;
				}
				break;
			case CkGlobalSetting.OPERATOR_CTCC:
				if(sdkType == PaymentSdkType.EGAME_TYPE) {
					return sdkType;
				}
				break;
			// No SIM and no network returns UNKNOWN at once; no SIM with a network goes on to the
			// default lookup, which then looks only for the PB plugin.
			case CkGlobalSetting.OPERATOR_UNKNOWN:	// Can not find sim card
				if(!isNetworkConnected()) {
					// No sim card and no network: no payment sdk available.
					return PaymentSdkType.UNKNOWN;
				}
				break;
			default:
				break;
			}
			
			sdkType = getDefaultPaymentSdk(context);
		}
		return sdkType;
	}
	
	/**
	 * Sorts installed plugin entries into carrier groups by their PAYMENT_SDK_MAP value, then
	 * picks one for the SIM's carrier. It reads pluginManager without a null check, so
	 * initialize's pool task must have finished.
	 */
	private int getDefaultPaymentSdk(Context context) {
		int sdkType = PaymentSdkType.UNKNOWN;
		
		HashMap<String, CkSdkPluginEntry> entries = pluginManager.getCkSdkPluginEntries();
		Map<String, Integer> map = PaymentSdkType.PAYMENT_SDK_MAP;
		
		List<CkSdkPluginEntry> cmList = new ArrayList<CkSdkPluginEntry>();
		List<CkSdkPluginEntry> cuList = new ArrayList<CkSdkPluginEntry>();
		List<CkSdkPluginEntry> ctList = new ArrayList<CkSdkPluginEntry>();
		
		for(CkSdkPluginEntry entry : entries.values()) {
			Iterator<String> iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				Integer val = map.get(key);
				// Value ranges mark the carrier: 0–9 China Mobile, 100–109 China Unicom, 200–209
				// China Telecom; keys outside these ranges are never grouped.
				if(val >= 0 && val < 10) {
					if(entry.service.equals(key)) {	
						cmList.add(entry);
					}
				} else if(val >= 100 && val < 110) {
					if(entry.service.equals(key)) {	
						cuList.add(entry);
					}
				} else if(val >= 200 && val < 210) {
					if(entry.service.equals(key)) {	
						ctList.add(entry);
					}
				}
			}
		}
		
		int simType = getSimOperator(context);
		switch(simType) {
		case CkGlobalSetting.OPERATOR_CMCC:
			Iterator<CkSdkPluginEntry> cmIt = cmList.iterator();
			while (cmIt.hasNext()) {
				CkSdkPluginEntry listItem = cmIt.next();
				// A single entry is taken as is. With several entries, the last one visited that
				// is marked isDefault wins, and visiting order follows HashMap values. With none
				// marked, or an empty list, the result stays UNKNOWN.
				if(cmList.size() > 1) {
					if(listItem.isDefault) {
						sdkType = findSdkTypeValue(CkGlobalSetting.OPERATOR_CMCC, listItem, map);	
					}
				} else {
					sdkType = findSdkTypeValue(CkGlobalSetting.OPERATOR_CMCC, listItem, map);
				}
			}
			break;
		case CkGlobalSetting.OPERATOR_CUCC:
			Iterator<CkSdkPluginEntry> cuIt = cuList.iterator();
			while (cuIt.hasNext()) {
				CkSdkPluginEntry listItem = cuIt.next();
				if(cuList.size() > 1) {
					if(listItem.isDefault) {
						sdkType = findSdkTypeValue(CkGlobalSetting.OPERATOR_CUCC, listItem, map);	
					}
				} else {
					sdkType = findSdkTypeValue(CkGlobalSetting.OPERATOR_CUCC, listItem, map);
				}
			}
			break;
		case CkGlobalSetting.OPERATOR_CTCC:
			Iterator<CkSdkPluginEntry> ctIt = ctList.iterator();
			while (ctIt.hasNext()) {
				CkSdkPluginEntry listItem = ctIt.next();
				if(ctList.size() > 1) {
					if(listItem.isDefault) {
						sdkType = findSdkTypeValue(CkGlobalSetting.OPERATOR_CTCC, listItem, map);	
					}
				} else {
					sdkType = findSdkTypeValue(CkGlobalSetting.OPERATOR_CTCC, listItem, map);
				}
			}
			break;
		// Without a SIM, only a plugin whose service is "PB" is chosen; otherwise the result is
		// UNKNOWN.
		case CkGlobalSetting.OPERATOR_UNKNOWN:
			Iterator<CkSdkPluginEntry> it = entries.values().iterator();
			while (it.hasNext()) {
				CkSdkPluginEntry listItem = it.next();
				if(listItem.service.equals("PB")) {
					sdkType = PaymentSdkType.PB_TYPE;
					break;
				}
			}
			break;
		}
		return sdkType;
	}
	
	/**
	 * Returns the map value whose key equals the entry's service and lies in the carrier's range,
	 * or UNKNOWN when there is none; the other carrier constants never match.
	 */
	private int findSdkTypeValue(int simType, CkSdkPluginEntry entry, Map<String, Integer> map) {
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Integer val = map.get(key);
			switch(simType) {
			case CkGlobalSetting.OPERATOR_CMCC:
				if(val >= 0 && val < 10) {
					if(entry.service.equals(key)) {	
						return val;
					}
				}
				break;
			case CkGlobalSetting.OPERATOR_CUCC:
				if(val >= 100 && val < 110) {
					if(entry.service.equals(key)) {	
						return val;
					}
				}
				break;
			case CkGlobalSetting.OPERATOR_CTCC:
				if(val >= 200 && val < 210) {
					if(entry.service.equals(key)) {	
						return val;
					}
				}
				break;
			}
		}
		return PaymentSdkType.UNKNOWN; 
	}
	
	/**
	 * Check whether a ready sim card is present.
	 */
	public boolean checkSimCard(Context context) {
		// tm is set only by initialize, so this returns false before that.
		if(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY)
			return true;
		else 
			return false;
	}
	
	/**
	 * Reads the stream byte by byte up to its end and decodes it with the platform default charset
	 * before decrypting. The stream is consumed, so a caller wanting the raw file must open it
	 * again.
	 */
	private String decryptionMapperFile(InputStream is, String strEncryptKey) {
		int iReadByte = -1;
		 
		ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();		
		try {
			while((iReadByte = is.read())!= -1){
					bOutStream.write(iReadByte);
				}
            } catch (IOException e) {
            	LogTag.error(e.toString());
            } 
        
         String content = bOutStream.toString();
         String decrypted = PBAESUtils.decrypt("MAPPER_ENCRYPT_KEY", content.toString());
         
         return decrypted;
	}
	
	/**
	 * Starts plugins for the default type only; when the plugin manager is not yet created, the
	 * request is dropped.
	 */
	private void initDefaultPaymentSdk(Context context) {
		if(pluginManager != null) {
			int sdkType = getDefaultPaymentSdk(context);
			String service = PaymentSdk.getInstance().getService(sdkType);
			pluginManager.startupPlugins(true, service);
		}
	}
	
	/**
	 * Remove our splashscreen safely
	 */  
	private void removeSplashScreen() {
		// Dismissal can throw if the window is gone, so the exception is logged and the field is
		// cleared anyway.
		if (splashDialog != null && splashDialog.isShowing()) {			
			try {
				splashDialog.dismiss();
			} catch (Exception e) {
				LogTag.error(e.toString());
			}
			
			splashDialog = null;
		}
	}
	
	/**
	 * Posts to the UI thread. Nothing is shown when a splash has already loaded or when no image
	 * exists for the current orientation; otherwise a dialog fills the display and is removed
	 * after time ms.
	 */
	public void showSplashScreen(final Activity activity, final int time) {
		Runnable runnable = new Runnable() {
			public void run() {
				if(isSplashLoaded) return;

				// Get reference to display
				Display display = activity.getWindowManager().getDefaultDisplay();
				
				// Create the layout for the dialog
				LinearLayout root = new LinearLayout(activity);
				
				// Minimum sizes from the display keep the image covering the whole screen.
				root.setMinimumHeight(display.getHeight());
				root.setMinimumWidth(display.getWidth());
				root.setBackgroundColor(Color.TRANSPARENT);
				root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0F));
								
				Bitmap bm = loadSplashLogo(activity);
				if(bm == null)
					return;
				
				BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bm);
				if(bd != null)
					root.setBackgroundDrawable(bd);
				
				// A new dialog is made only when none is showing, so a second call cannot stack
				// dialogs.
				if(splashDialog == null || !splashDialog.isShowing()) {
					splashDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
					// The dialog copies the Activity's fullscreen flag so the status bar does not
					// reappear over it.
					if((activity.getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) == LayoutParams.FLAG_FULLSCREEN) {
						splashDialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
					}
					
					try {
						splashDialog.setContentView(root);
						splashDialog.setCancelable(false);
						splashDialog.show();
					} catch (Exception e) {
						LogTag.error(e.toString());
					}
					
					// Set Runnable to remove splash screen just in case
					isSplashLoaded = true;
					// Created inside the UI runnable, so it posts the removal to the UI thread's
					// looper.
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							removeSplashScreen();
						}
					}, time);
				}
			}
		};
		activity.runOnUiThread(runnable);
	}
		
	/**
	 * Scans assets/plugins.xml for a plugin named "GB" and loads the native library only when one
	 * is found. A missing file, parse error or absent library is logged, and no exception reaches
	 * the caller. Any context that is not an Application throws.
	 */
	public void loadLibrary(final Context context) {
		LogTag.info("Load library: context=" + context);
		if(Application.class.isInstance(context)) {
			boolean isLoad = false;
			InputStream in = null;
			try {
				in = context.getResources().getAssets().open("plugins.xml");
			} catch (Exception e) {
				LogTag.error(e.toString());
			}
			
			if (in != null) {
				InputStream xmlStream = in;
				// A non-empty decrypted result is parsed from memory; otherwise the plain file is
				// parsed.
				String decrypted = decryptionMapperFile(in, "MAPPER_ENCRYPT_KEY");
				if(!TextUtils.isEmpty(decrypted))
					xmlStream = new ByteArrayInputStream(decrypted.getBytes());
				
				try {
					if(xmlStream == in)	// The decryption attempt read in to its end: open the plain file anew.
						xmlStream = context.getResources().getAssets().open("plugins.xml");
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(xmlStream, "UTF-8");	
					int eventType = xpp.getEventType();
					
					// Iterate over entries.
					while(eventType != XmlPullParser.END_DOCUMENT && !isLoad) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							String strNode = xpp.getName();
							if(strNode.equals("plugin")) {
								String service = xpp.getAttributeValue(null, "name");
								// A plugin tag without a name attribute throws here, and the outer
								// catch ends the scan with isLoad still false.
								if(service.equals("GB")) {
									isLoad = true;
									// This break leaves only the switch; the loop ends because
									// isLoad is now true.
									break;
								}
							}
							break;
						default:
							break;
						}

						try {
							eventType = xpp.next();
						} catch (XmlPullParserException e) {
							LogTag.error(e.toString());
							break;	// The parser stays where it failed: a malformed file ends the search.
						} catch (IOException e) {
							LogTag.error(e.toString());
							break;
						}	// Jump to next item.
					}
				} catch (Exception e) {
					LogTag.error(e.toString());
				}
				try {
					in.close();
					xmlStream.close();
				} catch (IOException e) {
					LogTag.error(e.toString());
				}
			}
			
			if(isLoad) {
				try {
					System.loadLibrary("megjb");
				} catch (UnsatisfiedLinkError e) {
					LogTag.error(e.toString());
				}
				LogTag.info("Load library is completed.");
			}
		} else {
			throw new RuntimeException("Your context must implement Application to work");
		}
	}
	
	/**
	 * Picks splash_h.jpg for landscape and splash_v.jpg for portrait; any other orientation or a
	 * missing asset returns null.
	 */
	private Bitmap loadSplashLogo(Context context) {
		InputStream is = null;
        // Determine if device currently has a landscape or portrait orientation.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				is = context.getResources().getAssets().open("splash/splash_h.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}  
        }
        // Otherwise, check for portrait orientation.
        else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			try {
				is = context.getResources().getAssets().open("splash/splash_v.jpg");
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        if(is != null) {
        	Bitmap logo = BitmapFactory.decodeStream(is);
        	try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	return logo;
        } else
        	return null;
	}
	
	/**
	 * Initialize sdk.
	 */
	public void initialize(final Context context) {
		// The Activity check and the setting of mContext, tm and mConnectMgr happen before
		// returning. Everything else runs later on the pool thread, so getItemMapper,
		// getPluginManager and the payment methods may see null right after this call.
		LogTag.info("Initialize sdk: context=" + context);
		if(Activity.class.isInstance(context)) {
			mContext = context;
			
			// Initialize crash handler.
			CkCrashHandler.getInstance().init(context);
			
			ckinc = this;
			ckSdkVersion = "1.3.0";	// Given sdk version number
			
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mConnectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			threadPool.submit(new Runnable() {
				public void run() {
					AssetManager assetManager = mContext.getResources().getAssets();
					try {
						InputStream is = assetManager.open("ItemMapper.xml");
						mapper = new CkItemMapping(is);
					} catch (IOException e) {
						LogTag.error(e.toString());
					}
					
					CkDeviceInfo info = new CkDeviceInfo(CkSdkApi.this);
					mAppInfo = getAppInfo(info);
					// Binding is asynchronous; onServiceConnected arrives later on the main thread
					// and needs mAppInfo, which is set just above.
					accessService(mContext);	// Start and bind CkService
			        // The payment SDK is built after the plugin manager because it is handed that
			        // manager.
			        pluginManager = new CkSdkPluginManager(ckinc);
			        pluginManager.init(true);
			        
			        // Create PaymentSdk.
			        PaymentSdkFactory factory = PaymentSdkFactory.makePaymentSdk(ckinc);
			    	mPaymentSdk = factory.getPaymentSdk();
			    	mPaymentSdk.setPluginManager(pluginManager);
				}
			});
		} else {
			throw new RuntimeException("Your context must implement Activity to work");
		}
	}
	
	/**
	 * Get ChannelId
	 */
	public String getChannelId(Context context) {
		// Replaces mContext with the given Activity and parses ItemMapper.xml anew on each call;
		// returns null when the asset cannot be opened.
		if(Activity.class.isInstance(context)) {
			mContext = context;
			CkItemMapping mapping = null;
			AssetManager assetManager = mContext.getResources().getAssets();
			try {
				InputStream is = assetManager.open("ItemMapper.xml");
				mapping = new CkItemMapping(is);
			} catch (IOException e) {
				LogTag.error(e.toString());
			}
			
			if(mapping != null)
				return mapping.getChannelID();
			else
				return null;
		} else {
			throw new RuntimeException("Your context must implement Activity to work");
		}
	}
	
	/**
	 * Start billing confirm from PaymentSdk.
	 */
	public void doPayment(Context context, String payCode, PaymentCallback callback) {
		// Chooses the SDK type on every call, so a SIM or network change since the last payment is
		// taken into account. The chosen type is recorded on the factory before pay runs.
		if(Activity.class.isInstance(context)) {
			if(context != mContext) {
				throw new RuntimeException("Your context cannot be changed!");
			}
			if(mPaymentSdk != null) {
				int sdkType = getPaymentSdkType(context);
				LogTag.info("Do payment: payCode=" + payCode + ", sdkType=" + sdkType);
				PaymentSdkFactory.getInstance().setSdkType(sdkType);
				try {
					mPaymentSdk.pay(this, payCode, sdkType, callback);
				} catch (JSONException e) {
					LogTag.error(e.toString());
				}
			} else {
				Toast.makeText(context, "No available payment.", Toast.LENGTH_SHORT).show();
			}
		} else {
			throw new RuntimeException("Your context must implement Activity to work");
		}
	}
	
	/**
	 * Returns null until initialize's pool task has created the payment SDK.
	 */
	public ArrayList<CkItemInfo> getItemList(Context context) {
		if(Activity.class.isInstance(context)) {
			if(context != this.mContext) {
				throw new RuntimeException("Your context cannot be changed!");
			}
			LogTag.info("Get item list ...");
			
			if(mPaymentSdk != null) {
				return mPaymentSdk.getItemList(context);
			} else {
				return null;
			}
		} else {
			throw new RuntimeException("Your context must implement Activity to work");
		}
	}
	
	/**
	 * Get activate monthly from CkSdk
	 */
	public boolean isActivateMonthly(Context context, String payCode) {
		// Unlike getItemList, a missing payment SDK throws here instead of returning a value.
		if(Activity.class.isInstance(context)) {
			if(context != this.mContext) {
				throw new RuntimeException("Your context cannot be changed!");
			}
			if(mPaymentSdk != null) {
				int sdkType = getPaymentSdkType(context);
				LogTag.info("Get activate monthly: payCode=" + payCode + ", sdkType=" + sdkType);
				try {
					return mPaymentSdk.activateMonthly(this, payCode, sdkType);
				} catch (JSONException e) {
					LogTag.error(e.toString());
					return false;
				}
			} else {
				throw new RuntimeException("PaymentSdk is missing!");
			}
		} else {
			throw new RuntimeException("Your context must implement Activity to work");
		}
	}
	
	/**
	 * Drop activate monthly
	 */
	public void dropActivateMonthly(Context context, String payCode) {
		// Needs no Activity check; it does nothing before the payment SDK exists.
		if(mPaymentSdk != null) {
			LogTag.info("Drop activate monthly: payCode=" + payCode);
			mPaymentSdk.removeMonthly(payCode);
		}
	}
	
	/**
	 * Set Debug Mode, when enabled the test payment sdk type is used
	 */
	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}
	
    /**
     * Get SimOperator by SimCard information.
     * @return 0 for China Mobile, 1 for China Unicom, 2 for China Telecom, -1 otherwise
     */
	@Override
	public int getSimOperator(Context context) {
		// Reads the SIM's MCC+MNC code only when the SIM is ready. A SIM that is not ready, a null
		// code or an unlisted code all give OPERATOR_UNKNOWN.
		int cardState = CkGlobalSetting.OPERATOR_UNKNOWN;
		if(tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			String operator = tm.getSimOperator();	/* MCC + MNC of the sim card */
			if(operator != null) {	
				if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
					/* China Mobile */
					cardState = CkGlobalSetting.OPERATOR_CMCC;
				} else if (operator.equals("46001")) {
					/* China Unicom */
					cardState = CkGlobalSetting.OPERATOR_CUCC;
				} else if (operator.equals("46003")) {
					/* China Telecom */
					cardState = CkGlobalSetting.OPERATOR_CTCC;
				}
			}
		}
		
		return cardState;
	}
	
    /**
     * Get Activity Context from CkSdk
     */
	@Override
	public Activity getActivity() {
		// Throws ClassCastException only if mContext is not an Activity, which initialize and
		// getChannelId rule out.
		return (Activity)mContext;
	}
	
	public void onPause() {
		if(pluginManager != null)
			pluginManager.onPause(false);
	}
	
	/**
	 * Shuts the plugins down and clears them before unbinding, so they do not outlive the service
	 * link; the singleton and its thread pool remain.
	 */
	public void onDestroy() {
		if(pluginManager != null) {
			pluginManager.onDestroy();
			pluginManager.clearPluginObjects();
		}
		
		unbindService(mContext); // Unregister CkService
	}

	@Override
	public Object onMessage(String id, Object data) {
		// This host does not answer plugin messages.
		return null;
	}
	
	/**
	 * Delivers a message to the plugins when the manager exists; otherwise the message is dropped.
	 */
	public void postMessage(String id, Object data) {
		if(pluginManager != null)
			pluginManager.postMessage(id, data);
	}
	
  	/**
  	 * Built on the looper of the thread that creates the singleton, and every delayed action from
  	 * service callbacks runs there.
  	 */
  	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case ACTION_INIT_PAYMENT_SDK:
				// A start request that arrives before plugins are loaded is dropped, not retried.
				if(pluginManager != null && pluginManager.isLoaded()) {
					String service = (String)msg.obj;
					pluginManager.startupPlugins(true, service);
				}	
				break;
			case ACTION_SAVE_LOG_FILE:
				int command = msg.arg1;
				String json = (String)msg.obj;
				saveLogFile(command, json);
				break;
			case ACTION_INIT_DEFAULT_PAYMENT_SDK:
				initDefaultPaymentSdk(mContext);
				break;
			case ACTION_POST_AUTH:
				try {
					// Builds the body twice, so each post carries its own timestamp.
					doPost("deviceinfo", CkGlobalSetting.COMMAND_POST_UID, getBodyInfo());
					doPost("deviceinfo", CkGlobalSetting.COMMAND_POST_ACTIVEUSER, getBodyInfo());
				} catch (JSONException e) {
					LogTag.error(e.toString());
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * All service-driven work goes through here with a 100 ms delay, off the binder thread.
	 */
	private void postMessage(int what, int arg1, int arg2, Object obj, long delayMillis) {
		mHandler.sendMessageDelayed(mHandler.obtainMessage(what, arg1, arg2, obj), delayMillis);
	}
	
	/**
	 * Records the requesting plugin before launching, so onActivityResult can route the result
	 * back to it.
	 */
	@Override
	public void startActivityForResult(CkSdkPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		getActivity().startActivityForResult(intent, requestCode);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CkSdkPlugin callback = this.activityResultCallback;
		if(callback != null) {
			callback.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void setActivityResultCallback(CkSdkPlugin plugin) {
		this.activityResultCallback = plugin;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}
	
	@Override
	public CkSdkPluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public boolean exec(String service, String action, String callbackId, String rawArgs) {
		// Returns false while the plugin manager has not been created.
		return (pluginManager != null) ? pluginManager.exec(service, action, callbackId, rawArgs) : false;
	}
	
	/**
	 * Its methods run on binder threads in this process; each one only hands work to
	 * initPaymentSdk or mHandler.
	 */
	private ICallback.Stub serviceCallback = new ICallback.Stub() {
		@Override
		public void onNetworkConnectivityChanged() throws RemoteException {
			// A connectivity change makes the SDK choose the payment type again, because with no
			// SIM that choice depends on the network.
			initPaymentSdk();
		}
		@Override
		public void onInitPaymentSdk() throws RemoteException {
			initPaymentSdk();
		}
		@Override
		public void onSaveLog(int command, String json) throws RemoteException {
			postMessage(ACTION_SAVE_LOG_FILE, command, 0, json, 100);
		}
		@Override
		public void onPostAuth() throws RemoteException {
			postMessage(ACTION_POST_AUTH, 0, 0, null, 100);
		}
	};
	
	@Override
	public boolean debugMode() {
		return debugMode;
	}

	@Override
	public CkItemMapping getItemMapper() {
		return mapper;
	}
}
