/*
 * Shares one SQLiteDatabase across the process through a singleton with a reference count, so
 * several callers can open and close it without closing it under each other. initializeInstance
 * must run before getInstance. openDatabase must run before any query method, because those
 * methods read mDb directly.
 */
package com.valmero.hpndiscovery.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DbManager {

	private static DbManager instance;
	private static SQLiteOpenHelper mDatabaseHelper;
	private AtomicInteger mOpenCounter = new AtomicInteger();
	private SQLiteDatabase mDb;

	public static synchronized void initializeInstance(SQLiteOpenHelper helper, Context context) {
		if (instance == null) {
			instance = new DbManager();
			mDatabaseHelper = helper;
		}
	}

	public static synchronized DbManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DbManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() throws Exception {
		// Only the first open fetches the database. For example, two openDatabase calls take the
		// counter to 2 with one getWritableDatabase call; the first closeDatabase drops it to 1
		// and leaves mDb open, and the second reaches 0 and closes it.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDb = mDatabaseHelper.getWritableDatabase();
		}

		return mDb;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			if (mDb != null) {
				mDb.close();
			}
		}
	}

	/**
	 * Returns the SNMP rows whose MAC equals the argument, or null if the query throws. The caller
	 * must close the returned cursor.
	 */
	public Cursor checkForMac(String mac) {
		Cursor c = null;
		try {
			c = mDb.rawQuery("select * from " + DBHelper.TBL_SNMP + " where " + DBHelper.SNMP_MAC + " = ?",
					new String[] { String.valueOf(mac) });

		} catch (Exception e) {
		}

		return c;
	}

	/**
	 * Uses replace, so a row that clashes on a unique key overwrites the stored row instead of
	 * failing. Returns true unless SQLite reports -1 or throws.
	 */
	public boolean insert(String tableName, ContentValues values) {
		try {
			return mDb.replace(tableName, null, values) != -1;
		} catch (SQLiteException e) {

		}
		return false;
	}

	/**
	 * Matches on the id column, which both tables share, and returns true only if at least one row
	 * changed.
	 */
	public boolean update(String tableName, ContentValues values, String id) {
		try {
			return mDb.update(tableName, values, DBHelper.SNMP_ID + " =? ", new String[] { id }) > 0;
		} catch (SQLiteException e) {

		}
		return false;
	}

	/**
	 * Runs the given SQL as it is, with no bound arguments; unlike checkForMac, exceptions reach
	 * the caller.
	 */
	public Cursor getDetails(String query) {
		Cursor c = mDb.rawQuery(query, null);
		return c;
	}
}
