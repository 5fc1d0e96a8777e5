/*
 * Records the outcome of one native callback, identified by its callback id. Each success and
 * error overload wraps its message in a CkSdkPluginResult with OK or ERROR status and passes it to
 * sendPluginResult. That method stores the result and marks the callback finished unless the
 * result asks to keep it. getPluginResult then returns what was stored last.
 */
package com.garlelia.framework;

import com.garlelia.util.LogTag;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CkSdkCallbackCtx类负责跟回调函数的交互, 返回回调函数所需要的数据
 */
public class CkSdkCallbackCtx {
	private String callbackId;
	private boolean finished;
	private int changingThreads;
    private CkSdkPluginResult result;
    
    public CkSdkCallbackCtx(String callbackId) {
        this.callbackId = callbackId;
    }
    
    public boolean isFinished() {
        return finished;
    }

    public boolean isChangingThreads() {
        return changingThreads > 0;
    }
    
    public String getCallbackId() {
        return callbackId;
    }
    
    /**
     * Stores the given result; a second result is ignored unless the previous one kept the callback.
     */
    public void sendPluginResult(CkSdkPluginResult pluginResult) {
        synchronized (this) {
        	// Assigned before the finished check, so a late result still replaces the stored one
        	// and getPluginResult returns it, even though it is logged as a second callback.
        	this.result = pluginResult;
            if (finished) {
                LogTag.warn("Attempted to send a second callback for ID: " + callbackId + 
	            		"\nResult was: " + pluginResult.getMessage());
                return;
            } else {
                // A result with keepCallback set leaves the callback open, so a series of results
                // can be sent until one without it closes the callback.
                finished = !pluginResult.getKeepCallback();
            }
        }
        // Logged outside the lock; a late result returns before this point and is logged only as a
        // warning.
        LogTag.verbose("sendPluginResult(): pluginResult=" + pluginResult.getMessage() + ", state=" + pluginResult.getStatus());
    }

    public CkSdkPluginResult getPluginResult() {
		return result;
	}
    
    public void success(JSONObject message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.OK, message));
    }
    
    public void success(String message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.OK, message));
    }
    
    public void success(JSONArray message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.OK, message));
    }
    
    public void success(byte[] message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.OK, message));
    }
    
    public void success(int message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.OK, message));
    }
    
    public void success() {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.OK));
    }
    
    public void error(JSONObject message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.ERROR, message));
    }
    
    public void error(String message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.ERROR, message));
    }
    
    public void error(int message) {
    	this.sendPluginResult(new CkSdkPluginResult(CkSdkPluginResult.Status.ERROR, message));
    }
}
