/*
 * Runs DataBase on Robolectric and checks its failure contract.
 */
package com.dalneno.sdk.apm2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	@Test
	public void storesQueriesAndUpdatesEvents() {
		DataBase dataBase = DataBase.getInstance(RuntimeEnvironment.getApplication());
		// DELETE first so that rows left by other tests do not change the counts.
		assertTrue(dataBase.execSQL("DELETE FROM " + DataBase.TABLE_NAME));// getInstance后表已存在
		// DEFAULT VALUES rows show the column defaults: host null and errCode -1, as read back
		// below.
		assertTrue(dataBase.execSQL("INSERT INTO " + DataBase.TABLE_NAME + " DEFAULT VALUES"));
		assertTrue(dataBase.execSQL("INSERT INTO " + DataBase.TABLE_NAME + " DEFAULT VALUES"));
		ContentValues values = new ContentValues();
		values.put("host", "b");
		// The subquery limits the update to the newest row, so exactly one row changes.
		assertEquals(1, dataBase.update(DataBase.TABLE_NAME, values,
				"_id = (SELECT MAX(_id) FROM " + DataBase.TABLE_NAME + ")", null));

		Cursor cursor = dataBase.query("SELECT host, errCode FROM " + DataBase.TABLE_NAME + " ORDER BY _id");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertNull(cursor.getString(0));
		assertEquals(-1, cursor.getInt(1));
		cursor.moveToNext();
		assertEquals("b", cursor.getString(0));
		cursor.close();

		// A bad table makes execSQL return false, query return null and update return -1, instead
		// of throwing.
		assertFalse(dataBase.execSQL("DELETE FROM missing"));
		assertNull(dataBase.query("SELECT * FROM missing"));
		assertEquals(-1, dataBase.update("missing", values, null, null));
	}
}
