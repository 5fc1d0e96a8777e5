/*
 * Stores app_info rows in a SQLite database and encrypts every written value and every
 * where-argument with PBAESUtils under SEED, so stored values and lookups match only in encrypted
 * form. insert, delete and update each encrypt first, open the database through CkDBManager, run
 * one statement in a transaction and close it again in finally. On any exception they log it and
 * return -1. query instead reads from this helper's own readable database and hands back an open
 * cursor whose values are still encrypted. onCreate and onUpgrade build the schema for
 * DATABASE_VERSION.
 */
package com.garlelia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.garlelia.util.LogTag;
import com.garlelia.util.PBAESUtils;

import java.util.Map;

public class CkDBHelper extends CkSQLiteOpenHelper {

	private static final String DATABASE_NAME = "sampleco.db";
    /**
     * Raising this makes onUpgrade run, and onUpgrade throws unless one of its steps ends at the
     * new number.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * Key material for every encrypt and decrypt call; changing it leaves existing rows and new
     * where-arguments no longer equal, so lookups stop matching.
     */
    static final String SEED = "SEED_PLACEHOLDER";

    // Table Names
    public static final class AppInfoColumns implements BaseColumns {
    	public static final String TABLE_NAME = "app_info";
    	public static final String APP_ID = "app_id";
    	public static final String APP_CHANNEL = "app_channel";
    	public static final String APP_VERSION = "app_version";
    	public static final String PROVINCE = "province";
    	public static final String SDK_TYPE = "sdk_type";
    	public static final String PACKAGE_NAME = "package_name";
    	public static final String SWITCH_INTERVAL = "switch_interval";
    	/**
    	 * Takes four arguments in the order app_id, app_channel, app_version, province; delete,
    	 * update and query encrypt them, so callers pass plain values.
    	 */
    	public static final String WHERE_CLAUSE = APP_ID + "=? AND "
				+ APP_CHANNEL + "=? AND "
				+ APP_VERSION + "=? AND "
				+ PROVINCE + "=?";
    }
    
    // create tables
    private static final String CREATE_APP_INFO_TABLE = "CREATE TABLE " + AppInfoColumns.TABLE_NAME 
    		+ "(" + AppInfoColumns._ID + " INTEGER PRIMARY KEY, "
    		+ AppInfoColumns.APP_ID + " TEXT, "
    		+ AppInfoColumns.APP_CHANNEL + " TEXT, "
    		+ AppInfoColumns.APP_VERSION + " TEXT, "
    		+ AppInfoColumns.PROVINCE + " TEXT, "
    		+ AppInfoColumns.SDK_TYPE + " INTEGER, "
    		+ AppInfoColumns.PACKAGE_NAME + " TEXT, "
    		+ AppInfoColumns.SWITCH_INTERVAL + " INTEGER DEFAULT 7200000"
    		+ ")";

	// drop tables
    private static final String DROP_APP_INFO_TABLE = "DROP TABLE IF EXISTS " + AppInfoColumns.TABLE_NAME;
    
	public CkDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	LogTag.info("Bootstrapping database version: " + DATABASE_VERSION);
    	db.execSQL(CREATE_APP_INFO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	LogTag.info("Upgrading from version " + oldVersion + " to " + newVersion + ", data will be lost!");
    	// Versions 1 and 2 are rebuilt rather than migrated, so every app_info row is dropped;
    	// setting oldVersion to 3 lets the check below pass when the target is 3.
    	if (oldVersion <= 2) {
			db.execSQL(DROP_APP_INFO_TABLE);
			db.execSQL(CREATE_APP_INFO_TABLE);
			oldVersion = 3;
		}
    	// Any other path, for example 3 to 4, matches no step and throws, so opening the database
    	// fails.
    	if (oldVersion != newVersion) {
    		throw new IllegalStateException("error upgrading the database to version " + newVersion);
    	}
    }
    
    /**
     * Strings are encrypted as they are; Integers become their decimal text first, so 7200000 is
     * stored as encrypt("7200000") in an INTEGER column. Values of any other type, and nulls, are
     * not copied, so those columns get their defaults.
     */
    private ContentValues encrypt(ContentValues values) {
        ContentValues output = new ContentValues();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
        	String name = entry.getKey();
        	Object value = values.get(name);
        	if (value instanceof String) {
        		output.put(name, encrypt((String) value));
        	} else if (value instanceof Integer) {
        		output.put(name, encrypt(String.valueOf(value)));
        	}
        }
        return output;
    }
    
    public String encrypt(String input) {
    	return PBAESUtils.encrypt(SEED, input);
    }
    
    /**
     * query returns ciphertext, so each column read from its cursor has to pass through here.
     */
    public String decrypt(String input) {
    	return PBAESUtils.decrypt(SEED, input);
    }
    
    /**
     * Returns the new row id, or -1 if the insert throws; the values are encrypted before the
     * database is opened.
     */
    public synchronized long insert(String table, String nullColumnHack, ContentValues values) {
    	long result = -1;
    	values = encrypt(values);
        SQLiteDatabase db = CkDBManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
        	result = db.insert(table, nullColumnHack, values);
        	db.setTransactionSuccessful();
    	} catch (Exception e) {
    		LogTag.error(e.toString());
    	} finally {
			db.endTransaction();
			// Runs even on failure, so each openDatabase call is matched by one closeDatabase.
			CkDBManager.getInstance().closeDatabase();
    	}
        return result;
    }
    
    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
    	// Encrypts the caller's array in place: afterwards it holds ciphertext, and passing the
    	// same array to a second call encrypts it twice.
    	if (whereArgs != null) {
	    	for (int i = 0; i < whereArgs.length; i++) {
	    		whereArgs[i] = encrypt(whereArgs[i]);
	    	}
    	}
    	// Stays -1 only when the delete throws, which tells a failure apart from 0 rows deleted.
    	int result = -1;
        SQLiteDatabase db = CkDBManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
        	result = db.delete(table, whereClause, whereArgs);
        	db.setTransactionSuccessful();
    	} catch (Exception e) {
    		LogTag.error(e.toString());
    	} finally {
			db.endTransaction();
			CkDBManager.getInstance().closeDatabase();
    	}
        return result;
    }
    
    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    	// Both the new values and the where-arguments are encrypted, so a plain value written here
    	// can later be found by the same plain value.
    	values = encrypt(values);
    	if (whereArgs != null) {
	    	for (int i = 0; i < whereArgs.length; i++) {
	    		whereArgs[i] = encrypt(whereArgs[i]);
	    	}
    	}
    	int result = -1;
        SQLiteDatabase db = CkDBManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
        	result = db.update(table, values, whereClause, whereArgs);
        	db.setTransactionSuccessful();
    	} catch (Exception e) {
    		LogTag.error(e.toString());
    	} finally {
			db.endTransaction();
			CkDBManager.getInstance().closeDatabase();
    	}
        return result;
    }
    
    /**
     * Returns an open cursor that the caller must close, or null if the query throws;
     * selectionArgs is encrypted in place, as in delete.
     */
    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
    	if (selectionArgs != null) {
	    	for (int i = 0; i < selectionArgs.length; i++) {
	    		selectionArgs[i] = encrypt(selectionArgs[i]);
	    	}
    	}
    	Cursor cursor = null;
    	// Comes from this helper directly rather than from CkDBManager, so this method neither
    	// opens nor closes the shared database.
    	SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        try {
        	cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        	db.setTransactionSuccessful();
        	return cursor;
    	} catch (Exception e) {
    		if (cursor != null) {
    			cursor.close();
    		}
    		LogTag.error(e.toString());
    	} finally {
    		db.endTransaction();
    	}
        return null;
    }
    
}
