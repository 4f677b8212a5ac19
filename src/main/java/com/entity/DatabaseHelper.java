/*
 * Every public data method is synchronized on the helper, opens the database, runs one statement
 * and ends in release(). release() closes the helper only when it is no longer the shared one.
 * getInstance and destoryInstance must be paired: each getInstance adds one to sUsers, and the
 * last destoryInstance closes and forgets the helper, so the next getInstance builds a new one.
 * Reads return rows as string arrays, so no cursor outlives a call.
 */
package com.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database "ads.db", shared through a counted instance: getInstance adds a user,
 * destoryInstance drops one, and the last one out closes it. Every call opens the database
 * through getWritableDatabase(), so a caller whose helper was closed meanwhile still works.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ads.db";
	private static final int DB_VERSION = 1;

	private static volatile DatabaseHelper sInstance = null;
	/**
	 * Changed only under the class lock, by getInstance and destoryInstance, and never below 0.
	 */
	private static int sUsers = 0;

	// 应用信息：列的顺序固定，适配器按下标读取
	private static final String CREATE_APPINFOS = "CREATE TABLE IF NOT EXISTS APPINFOS ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "WIFI_ENABLE TEXT DEFAULT '1', "
			+ "MOBILE_ENABLE TEXT DEFAULT '1', "
			+ "LAST_RX INTEGER DEFAULT 0, "
			+ "LAST_TX INTEGER DEFAULT 0, "
			+ "WTOTAL INTEGER DEFAULT 0, "
			+ "MTOTAL INTEGER DEFAULT 0, "
			+ "WMONTH INTEGER DEFAULT 0, "
			+ "WWEEK INTEGER DEFAULT 0, "
			+ "WDAY INTEGER DEFAULT 0, "
			+ "MMONTH INTEGER DEFAULT 0, "
			+ "MWEEK INTEGER DEFAULT 0, "
			+ "MDAY INTEGER DEFAULT 0, "
			+ "APPNAME TEXT, "
			+ "APPPACAGENAME TEXT, "
			+ "T_ENABLE TEXT DEFAULT '0')";

	// 保护应用
	private static final String CREATE_PROTECTED = "CREATE TABLE IF NOT EXISTS PROTECTED ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "P_ENABLE INTEGER DEFAULT 0)";

	// 流量设置，只有 _id 0 一行
	private static final String CREATE_NETCTRL = "CREATE TABLE IF NOT EXISTS NETCTRL ("
			+ "_id INTEGER PRIMARY KEY, "
			+ "THRESHOLD_FLAG INTEGER DEFAULT 0, "
			+ "THRESHOLD_VALUE INTEGER DEFAULT 0, "
			+ "LAST_TIME TEXT, "
			+ "MOBILE_TOTAL INTEGER DEFAULT 0, "
			+ "MAX_TRAFFIC INTEGER DEFAULT 0, "
			+ "CUR_USE INTEGER DEFAULT 0, "
			+ "ACCOUNT_DAY INTEGER DEFAULT 1, "
			+ "WIFI_FLAG TEXT DEFAULT '1', "
			+ "MOBILE_FLAG TEXT DEFAULT '1', "
			+ "TIME_FLAG TEXT DEFAULT '0', "
			+ "START_TIME TEXT DEFAULT '23:00', "
			+ "END_TIME TEXT DEFAULT '07:30', "
			+ "MOBILE_LAST INTEGER DEFAULT 0)";

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			// The application context, so no activity is kept alive by the shared instance.
			Context app = context.getApplicationContext();
			sInstance = new DatabaseHelper(app != null ? app : context);
		}
		// Counted even when the instance already existed, so every call needs its own
		// destoryInstance.
		sUsers++;
		return sInstance;
	}

	public static synchronized void destoryInstance() {
		// An extra destoryInstance with no users left still closes an existing helper, and the
		// count stays at 0.
		if (sUsers > 0)
			sUsers--;
		if (sUsers == 0 && sInstance != null) {
			// Forgotten first, so a late call on it closes it again (see release); close() waits
			// for a call in flight on this helper (both lock the helper).
			DatabaseHelper old = sInstance;
			sInstance = null;
			old.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_APPINFOS);
		db.execSQL(CREATE_PROTECTED);
		db.execSQL(CREATE_NETCTRL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops all three tables and their data before recreating them.
		db.execSQL("DROP TABLE IF EXISTS APPINFOS");
		db.execSQL("DROP TABLE IF EXISTS PROTECTED");
		db.execSQL("DROP TABLE IF EXISTS NETCTRL");
		onCreate(db);
	}

	public synchronized int getCount(String table) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return (int) DatabaseUtils.queryNumEntries(db, table);
		} finally {
			release(db);
		}
	}

	/**
	 * -1 when the row could not be inserted (e.g. its _id is taken).
	 */
	public synchronized long insert(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.insert(table, null, values);
		} finally {
			release(db);
		}
	}

	public synchronized int delete(String table, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.delete(table, where, noArgs(args));
		} finally {
			release(db);
		}
	}

	public synchronized int update(String table, ContentValues values, String where, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			return db.update(table, values, where, noArgs(args));
		} finally {
			release(db);
		}
	}

	/**
	 * First column of the first row; "" when there is no row or the value is NULL.
	 */
	public synchronized String exeScalar(String sql, String... args) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, noArgs(args));
			// Only the first row is read; any further rows are ignored.
			if (cursor.moveToFirst() && !cursor.isNull(0))
				return cursor.getString(0);
			return "";
		} finally {
			if (cursor != null)
				cursor.close();
			release(db);
		}
	}

	/**
	 * The first n columns of each row, NULL (or a missing column) as "".
	 */
	public synchronized List<String[]> exeScalars(int n, String sql, String... args) {
		List<String[]> rows = new ArrayList<String[]>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, noArgs(args));
			// Asking for more columns than the query returns pads the extras with "", so callers
			// can index up to n-1 without a bounds error.
			int columns = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++) {
					if (i < columns && !cursor.isNull(i))
						row[i] = cursor.getString(i);
					else
						row[i] = "";
				}
				rows.add(row);
			}
		} finally {
			if (cursor != null)
				cursor.close();
			release(db);
		}
		return rows;
	}

	/**
	 * Runs the work as one transaction (for AdsTrafficStatistics); close() waits until it ends.
	 */
	synchronized void runInTransaction(Runnable work) {
		SQLiteDatabase db = getWritableDatabase();
		// The work's own calls on this helper re-enter its lock, and release() skips closing while
		// the transaction is open. The transaction therefore ends before any close.
		db.beginTransaction();
		try {
			work.run();
			// Reached only when work returns normally. An exception leaves the transaction
			// unmarked, so endTransaction rolls it back and the exception propagates.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			release(db);
		}
	}

	private static String[] noArgs(String[] args) {
		// An empty varargs array is passed on as null.
		return (args == null || args.length == 0) ? null : args;
	}

	/**
	 * A helper that destoryInstance has already let go of is closed again after each call made on
	 * it by a late caller, unless that caller is inside a transaction on it.
	 */
	private void release(SQLiteDatabase db) {
		// Checking inTransaction keeps a late caller's transaction open until runInTransaction's
		// own release after endTransaction.
		if (this != sInstance && !db.inTransaction())
			close();
	}
}
