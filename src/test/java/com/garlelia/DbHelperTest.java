/*
 * Tests CkDBHelper's app_info table on a Robolectric database: values are stored in encrypted
 * form, yet the helper's query, update and delete still match them with the WHERE clause and plain
 * key values. key() supplies the WHERE clause arguments, and row() writes the same four values
 * into app id, channel, version and province plus an sdk_type. onUpgrade from version 2 must
 * recreate an empty table, while from version 3 it must throw.
 */
package com.garlelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garlelia.db.CkDBHelper;
import com.garlelia.db.CkDBHelper.AppInfoColumns;
import com.garlelia.db.CkDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own helper object.
	 */
	private final CkDBHelper h = new CkDBHelper(RuntimeEnvironment.getApplication());

	private String[] key() {
		return new String[] { "A1", "1000", "1.0", "11" };
	}

	/** sdk_type of the row matching key(), decrypted; null when there is none. */
	private String type() {
		// Goes through the helper, so the plain values from key() must match what was stored
		// encrypted.
		Cursor c = h.query(AppInfoColumns.TABLE_NAME, new String[] { AppInfoColumns.SDK_TYPE },
				AppInfoColumns.WHERE_CLAUSE, key(), null, null, null);
		try {
			return c.moveToFirst() ? h.decrypt(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	private ContentValues row(int sdkType) {
		ContentValues v = new ContentValues();
		String[] k = key();
		v.put(AppInfoColumns.APP_ID, k[0]);
		v.put(AppInfoColumns.APP_CHANNEL, k[1]);
		v.put(AppInfoColumns.APP_VERSION, k[2]);
		v.put(AppInfoColumns.PROVINCE, k[3]);
		v.put(AppInfoColumns.SDK_TYPE, sdkType);
		return v;
	}

	@Test
	public void rowsAreStoredEncryptedAndMatchedByTheWhereClause() {
		CkDBManager.initializeInstance(h);
		assertNotEquals(-1, h.insert(AppInfoColumns.TABLE_NAME, null, row(1)));
		// A raw query bypasses the helper and shows the stored form, so neither app_id nor the
		// integer sdk_type comes back as plain text.
		Cursor c = h.getReadableDatabase().rawQuery("SELECT app_id, sdk_type FROM app_info", null);
		c.moveToFirst();
		assertNotEquals("A1", c.getString(0));
		assertNotEquals("1", c.getString(1));
		assertEquals("A1", h.decrypt(c.getString(0)));
		c.close();
		assertEquals("1", type());
		// Updating with row(3) must hit exactly one row, turning the decrypted sdk_type from "1"
		// to "3".
		assertEquals(1, h.update(AppInfoColumns.TABLE_NAME, row(3), AppInfoColumns.WHERE_CLAUSE, key()));
		assertEquals("3", type());
		assertEquals(1, h.delete(AppInfoColumns.TABLE_NAME, AppInfoColumns.WHERE_CLAUSE, key()));
		assertNull(type());
	}

	@Test
	public void upgradeFrom2RecreatesAnEmptyTableAndFrom3Throws() {
		CkDBManager.initializeInstance(h);
		h.insert(AppInfoColumns.TABLE_NAME, null, row(1));
		SQLiteDatabase db = h.getWritableDatabase();
		// Upgrading from 2 loses the inserted row, leaving the table in place but empty.
		h.onUpgrade(db, 2, 3);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, AppInfoColumns.TABLE_NAME));
		assertThrows(IllegalStateException.class, () -> h.onUpgrade(db, 3, 4));
	}
}
