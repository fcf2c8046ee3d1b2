/*
 * Tests DbManager's single shared instance over a DBHelper: the schema it creates, the insert into
 * the scan history that replaces an existing row, and the counting of open and close calls on the
 * one database handle. Each test builds a fresh manager, so no handle or open count carries over
 * from an earlier test.
 */
package com.valmero.hpndiscovery.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbManagerTest {

	/**
	 * Clears the private static field instance by reflection, so the manager made next is new and
	 * uses a DBHelper of this test's application.
	 */
	private DbManager freshManager() throws Exception {
		Field instance = DbManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		DbManager.initializeInstance(new DBHelper(RuntimeEnvironment.getApplication()), null);
		return DbManager.getInstance();
	}

	/**
	 * Reads the single row of count(*); the table name goes straight into the SQL, so only
	 * DBHelper's table constants are passed.
	 */
	private int count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void schemaHasBothTables() throws Exception {
		SQLiteDatabase db = freshManager().openDatabase();
		assertEquals(0, count(db, DBHelper.TBL_SNMP));
		assertEquals(0, count(db, DBHelper.TBL_SCAN_HISTORY));
		Cursor c = db.rawQuery("select * from " + DBHelper.TBL_SNMP, null);
		// getColumnIndex gives -1 for a column the result lacks, so this proves the column exists
		// even though the table has no rows.
		assertTrue(c.getColumnIndex(DBHelper.SNMP_TIMEDISCOVER) >= 0);
		c.close();
	}

	@Test
	public void scanHistoryReplacesSameIpAndMac() throws Exception {
		DbManager manager = freshManager();
		SQLiteDatabase db = manager.openDatabase();
		// Two inserts with the same IP and MAC, times 1 and 2: one row remains and it holds 2, so
		// the second insert replaced the first.
		for (int time = 1; time <= 2; time++) {
			ContentValues values = new ContentValues();
			values.put(DBHelper.SCAN_IP, "10.200.0.2");
			values.put(DBHelper.SCAN_MAC, "aa:bb:cc:dd:ee:ff");
			values.put(DBHelper.SCAN_TIME, time);
			manager.insert(DBHelper.TBL_SCAN_HISTORY, values);
		}
		assertEquals(1, count(db, DBHelper.TBL_SCAN_HISTORY));
		Cursor c = manager.getDetails("select " + DBHelper.SCAN_TIME + " from " + DBHelper.TBL_SCAN_HISTORY);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();
	}

	@Test
	public void sharedHandleStaysOpenUntilLastClose() throws Exception {
		DbManager manager = freshManager();
		SQLiteDatabase first = manager.openDatabase();
		// A second open returns the same handle; the first close leaves it open and only the close
		// matching the second open shuts it.
		assertSame(first, manager.openDatabase());
		manager.closeDatabase();
		assertTrue(first.isOpen());
		manager.closeDatabase();
		assertFalse(first.isOpen());
	}
}
