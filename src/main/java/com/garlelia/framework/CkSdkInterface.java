/*
 * Lets plugins reach the host that runs them: its activity, its thread pool, its plugin manager
 * and item mapping. Plugins also use it to start activities for a result and send messages, and
 * exec dispatches an action by service name and callback id.
 */
package com.garlelia.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garlelia.util.CkItemMapping;

import java.util.concurrent.ExecutorService;

/**
 * CkSdkInterface接口为Plugin提供, 用于呼叫ckSdk的接口, 如: 开启Plugin等
 */
public interface CkSdkInterface {

	public Activity getActivity();
	public boolean exec(String service, String action, String callbackId, String rawArgs);
	/**
	 * Marks the plugin that receives onActivityResult; CkSdkPlugin sets itself here before each
	 * do_payment action.
	 */
	public void setActivityResultCallback(CkSdkPlugin plugin);    
	public void startActivityForResult(CkSdkPlugin command, Intent intent, int requestCode);
	public Object onMessage(String id, Object data);
	public boolean debugMode();
	public ExecutorService getThreadPool();
	public CkSdkPluginManager getPluginManager();
	public int getSimOperator(Context context);
	public CkItemMapping getItemMapper();
}
