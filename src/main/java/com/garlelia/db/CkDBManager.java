package com.garlelia.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one writable database among its users: it stays open while any openDatabase() has no
 * closeDatabase() yet.
 */
public class CkDBManager {
	private static CkDBManager sInstance;
	private final SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	private CkDBManager(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/** Called by CkService.onCreate with the helper every later call uses. */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		sInstance = new CkDBManager(helper);
	}

	public static synchronized CkDBManager getInstance() {
		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter++ == 0)
			mDatabase = mHelper.getWritableDatabase();
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (--mOpenCounter == 0)
			mDatabase.close();
	}
}
