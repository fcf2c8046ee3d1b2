/*
 * Defines the SQLite schema for two tables, one for devices found by discovery and one for barcode
 * scan history, plus the column-name constants that other classes use to build queries. The
 * framework calls onCreate when the database file is first made and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. The upgrade drops both tables and rebuilds them through
 * onCreate, so every stored row is lost.
 */
package com.valmero.hpndiscovery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "HPNDiscovery.sqlite";
	/**
	 * Raising this number makes the framework call onUpgrade on the next open, which discards all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 1;

	// BarCode Scan History Table
	public static String TBL_SCAN_HISTORY = "BarCodeScanHistory";
	public static String SCAN_ID = "id";
	public static String SCAN_IP = "ipaddress";
	public static String SCAN_TIME = "lastscantime";
	public static String SCAN_MAC = "macaddress";

	// SNMP Discovery Table
	public static String TBL_SNMP = "SNMPDiscovery";
	public static String SNMP_ID = "id";
	public static String SNMP_IP = "ipaddress";
	public static String SNMP_NAME = "name";
	public static String SNMP_MAC = "macaddress";
	public static String SNMP_HPNDEVICE = "hpndevice";
	public static String SNMP_UPTIME = "uptime";
	public static String SNMP_STATUS = "status";
	public static String SNMP_CONTACT = "contact";
	public static String SNMP_LOCATION = "location";
	public static String SNMP_DESC = "description";
	public static String SNMP_DISCTYPE = "discoverytype";
	public static String SNMP_TIMEDISCOVER = "numoftimediscover";

	/**
	 * SQLite does not enforce column types strictly, so boolean and double are stored with numeric
	 * affinity. Because of AUTOINCREMENT, ids of deleted rows are not reused.
	 */
	private String TBL_CREATE_SNMP = "" + "CREATE TABLE " + TBL_SNMP + " ( " + SNMP_ID + " integer PRIMARY KEY AUTOINCREMENT, " + SNMP_IP + " varchar(50), " + SNMP_NAME + " text, " + SNMP_MAC + " varchar(50), " + SNMP_HPNDEVICE + " boolean, " + SNMP_UPTIME + " double, " + SNMP_STATUS + " text, " + SNMP_CONTACT + " text, " + SNMP_LOCATION + " text, " + SNMP_DESC + " text, " + SNMP_DISCTYPE + " integer, " + SNMP_TIMEDISCOVER + " integer )";

	private String TBL_CREATE_SCAN_HISTORY = "" + "CREATE TABLE " + TBL_SCAN_HISTORY + " ( " + SCAN_ID + " integer PRIMARY KEY AUTOINCREMENT, " + SCAN_IP + " varchar(50), " + SCAN_MAC + " varchar(50), " + SCAN_TIME + " double, " + "UNIQUE( " + SCAN_IP + " , " + SCAN_MAC + " ) ON CONFLICT REPLACE" + ")";

	private final String TABLE_SNMP_DROP = "DROP TABLE IF EXISTS " + TBL_SNMP;
	private final String TABLE_SCAN_HISTORY_DROP = "DROP TABLE IF EXISTS " + TBL_SCAN_HISTORY;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both tables are made inside one try, so if the first statement fails the second never
		// runs. The exception is only printed, and the helper still treats the database as
		// created.
		try {
			db.execSQL(TBL_CREATE_SNMP);
			db.execSQL(TBL_CREATE_SCAN_HISTORY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TABLE_SNMP_DROP);
		db.execSQL(TABLE_SCAN_HISTORY_DROP);
		// The drops must run first, since CREATE TABLE without IF NOT EXISTS fails on a table that
		// already exists.
		onCreate(db);
	}

}
