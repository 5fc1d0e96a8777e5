package com.garlelia.framework;

import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.LogTag;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one CkSdkPluginEntry per service of assets/plugins.xml, creates their plugins on demand
 * and passes calls, messages and lifecycle events to the plugins created so far.
 */
public class CkSdkPluginManager {
	private final CkSdkInterface ckinc;
	private final HashMap<String, CkSdkPluginEntry> entries = new HashMap<String, CkSdkPluginEntry>();
	private boolean loaded;

	public CkSdkPluginManager(CkSdkInterface ckinc) {
		this.ckinc = ckinc;
	}

	/**
	 * Reads assets/plugins.xml: each {@code <plugin name class onload default/>} becomes an entry
	 * keyed by its service name. No plugin is created here, since a plugin's initialize needs
	 * PaymentSdkFactory, which CkSdkApi makes after this call; startupPlugins and exec create them
	 * (so appInitialized has nothing to steer here).
	 */
	public void init(boolean appInitialized) {
		try (InputStream in = ckinc.getActivity().getAssets().open("plugins.xml")) {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(in, "UTF-8");
			for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
				if (ev == XmlPullParser.START_TAG && "plugin".equals(xpp.getName())) {
					String service = xpp.getAttributeValue(null, "name");
					Integer type = PaymentSdkType.PAYMENT_SDK_MAP.get(service);
					entries.put(service, new CkSdkPluginEntry(service, xpp.getAttributeValue(null, "class"),
							type == null ? PaymentSdkType.UNKNOWN : type,
							Boolean.parseBoolean(xpp.getAttributeValue(null, "onload")),
							Boolean.parseBoolean(xpp.getAttributeValue(null, "default"))));
				}
			}
			loaded = true;
		} catch (Exception e) {
			LogTag.error(e.toString());
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public HashMap<String, CkSdkPluginEntry> getCkSdkPluginEntries() {
		return entries;
	}

	/**
	 * Creates the plugin of service and every plugin marked onload.
	 */
	public void startupPlugins(boolean appInitialized, String service) {
		for (CkSdkPluginEntry entry : entries.values()) {
			if (entry.onload || entry.service.equals(service)) {
				entry.createPlugin(ckinc, appInitialized);
			}
		}
	}

	/**
	 * Runs action on the plugin of service, creating it on first use. False for a service with no
	 * entry, a plugin that can't be created, or a call that throws.
	 */
	public boolean exec(String service, String action, String callbackId, String rawArgs) {
		CkSdkPluginEntry entry = entries.get(service);
		CkSdkPlugin plugin = (entry == null) ? null : entry.createPlugin(ckinc, true);
		if (plugin == null) {
			return false;
		}
		try {
			return plugin.execute(action, rawArgs, new CkSdkCallbackCtx(callbackId));
		} catch (Exception e) {
			LogTag.error(e.toString());
			return false;
		}
	}

	public void postMessage(String id, Object data) {
		for (CkSdkPluginEntry entry : entries.values()) {
			if (entry.plugin != null) {
				entry.plugin.onMessage(id, data);
			}
		}
	}

	public void onPause(boolean multitasking) {
		for (CkSdkPluginEntry entry : entries.values()) {
			if (entry.plugin != null) {
				entry.plugin.onPause(multitasking);
			}
		}
	}

	public void onDestroy() {
		for (CkSdkPluginEntry entry : entries.values()) {
			if (entry.plugin != null) {
				entry.plugin.onDestroy();
			}
		}
	}

	/**
	 * Drops the created plugins; the next use creates them anew.
	 */
	public void clearPluginObjects() {
		for (CkSdkPluginEntry entry : entries.values()) {
			entry.plugin = null;
		}
	}
}
