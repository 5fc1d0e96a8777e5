package com.garlelia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlelia.CkGlobalSetting;
import com.garlelia.util.FileCache;

import java.io.File;

/**
 * Keeps the database file in the shared directory CkGlobalSetting.DB_DIR, so every app on the
 * device that binds the one CkService reads the same data.
 */
public abstract class CkSQLiteOpenHelper extends SQLiteOpenHelper {

	public CkSQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, new File(new FileCache(context, CkGlobalSetting.DB_DIR).getFileCache(), name).getAbsolutePath(),
				factory, version);
	}
}
