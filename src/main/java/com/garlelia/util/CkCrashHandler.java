package com.garlelia.util;

import android.content.Context;

import com.garlelia.CkGlobalSetting;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default uncaught-exception handler: writes each crash with its stack trace to a file under
 * CkGlobalSetting.CRASH_DIR, then hands it to the handler it replaced.
 */
public class CkCrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CkCrashHandler INSTANCE = new CkCrashHandler();
	private Context context;
	private Thread.UncaughtExceptionHandler previous;

	private CkCrashHandler() {
	}

	public static CkCrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Installs the handler on the first call; later calls do nothing.
	 */
	public synchronized void init(Context context) {
		if (this.context != null) {
			return;
		}
		this.context = context.getApplicationContext();
		previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			new FileCache(context, CkGlobalSetting.CRASH_DIR)
					.writeJsonData(trace.toString(), "crash_" + System.currentTimeMillis() + ".log", false);
		} finally {
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}
}
