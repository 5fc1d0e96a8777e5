/*
 * Describes one plugin by service name and class name, and creates it lazily through reflection.
 * createPlugin builds the instance once, caches it in plugin and initializes it, so later calls
 * return the same object.
 */
package com.garlelia.framework;

import com.garlelia.payment.PaymentSdkType;
import com.garlelia.util.LogTag;

/**
 * CkSdkPluginEntry类负责plugin的属性, 包括如何生成plugin的方式
 */
public class CkSdkPluginEntry {
	public String service = "";
    public String pluginClass = "";
    public CkSdkPlugin plugin = null;
    /**
     * Stays PaymentSdkType.UNKNOWN when the three-argument constructor is used.
     */
    public int type = PaymentSdkType.UNKNOWN;
    public boolean onload = false;
    public boolean isDefault = false;
    
	public CkSdkPluginEntry(String service, String pluginClass, boolean onload) {
		this(service, pluginClass, PaymentSdkType.UNKNOWN, onload, false);
	}
	
	public CkSdkPluginEntry(String service, String pluginClass, int type, boolean onload, boolean isDefault) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.type = type;
        this.onload = onload;
        this.isDefault = isDefault;
    }
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("service: " + this.service)
		.append(", pluginClass: " + this.pluginClass)
		.append(", type: " + this.type)
		.append(", onload: " + this.onload)
		.append(", isDefault: " + this.isDefault);
		return builder.toString();
	}
	
	/**
	 * When appIsInitialized is true, initialize is posted to the UI thread, so the plugin returned
	 * here may not be initialized yet; otherwise it is initialized before returning. A class that
	 * is missing or does not extend CkSdkPlugin gives null, and a failed construction is logged
	 * and gives null.
	 */
	public CkSdkPlugin createPlugin(final CkSdkInterface ctx, boolean appIsInitialized) {
        // A cached instance is returned as is, and ctx and appIsInitialized are ignored.
        if (this.plugin != null) {
            return this.plugin;
        }
        try {
			Class c = getClassByName(this.pluginClass);
            if (isCkSdkPlugin(c)) {
                this.plugin = (CkSdkPlugin) c.newInstance();
                if (appIsInitialized) {
                	ctx.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							plugin.initialize(ctx);
						}
					});	
                } else {
                	this.plugin.initialize(ctx);
                }
                return this.plugin;
            }
            return null;
        } catch (Exception e) {
			LogTag.error(e.toString());
			return null;
        }
    }

	/**
	 * A null class name gives a null class instead of an exception, and isCkSdkPlugin then rejects
	 * it.
	 */
	private Class getClassByName(String clazz) throws ClassNotFoundException {
        Class c = null;
        if (clazz != null) {
            c = Class.forName(clazz);
        }
        return c;
    }
    
    private boolean isCkSdkPlugin(Class c) {
        if (c != null) {
            return CkSdkPlugin.class.isAssignableFrom(c);
        }
        return false;
    }
}
