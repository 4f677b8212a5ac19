/*
 * Each counting pass is run by notifyUpdateDB inside one transaction. It reads NETCTRL row 0 and
 * clears the per-period columns whose day, week or billing month has passed. It then turns the gap
 * between each stored TrafficStats baseline and the current reading into bytes, added to either
 * the WLAN or the mobile columns depending on mNetType. Setters that change how traffic is counted
 * (network type, counting switch, clear day, calibration) run a pass first, so earlier bytes land
 * under the old rules. Every database use takes a DatabaseHelper user through open() and hands it
 * back with destoryInstance in finally.
 */
package com.entity;

import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;

import com.quavenor.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The filter's traffic settings (NETCTRL row _id 0, APPINFOS switches) and the traffic figures,
 * counted from android.net.TrafficStats into the database. One shared instance; it reaches the
 * app through AdsApplication.getInstance().
 */
public class AdsTrafficStatistics {

	private static final String TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";

	private static AdsTrafficStatistics sInstance = null;

	// 是否统计移动流量（流量监控开关）
	private volatile boolean mGprsOn = true;
	// 流量记到哪个网络：1 WLAN，2 移动网络
	private volatile int mNetType = Constants.MOBILENET;
	private boolean mInited = false;

	/**
	 * Created lazily under the class lock, so concurrent first calls get the same instance.
	 */
	public static synchronized AdsTrafficStatistics singleTrafficStatistics() {
		if (sInstance == null) {
			sInstance = new AdsTrafficStatistics();
		}
		return sInstance;
	}

	private AdsTrafficStatistics() {
		app();
	}

	/**
	 * The application; the switches start from its stored state the first time it is there.
	 */
	private synchronized Context app() {
		Context app = AdsApplication.getInstance();
		// mInited is set only when the application exists, so an instance built before it keeps
		// retrying here. Once set, later network changes reach mNetType only through
		// setNetworkType.
		if (app != null && !mInited) {
			mInited = true;
			mGprsOn = Helper.ReadConfigBooleanData(app, Constants.RATESUPERSET, true);
			AdsNetworkInfo.init(app);
			// A disconnected device counts to mobile until setNetworkType says otherwise.
			mNetType = AdsNetworkInfo.isNetworkConnected() ? netType(AdsNetworkInfo.getNetworkType())
					: Constants.MOBILENET;
		}
		return app;
	}

	private DatabaseHelper open() {
		Context app = app();
		// Every non-null result adds one DatabaseHelper user, which the caller must give back with
		// destoryInstance.
		return app == null ? null : DatabaseHelper.getInstance(app);
	}

	// ---------------- 流量统计 ----------------

	/**
	 * Starts the day, week and month again where a period has passed since LAST_TIME, then adds
	 * the bytes counted since the last reading: per app to the current network's columns, and the
	 * device's mobile bytes to CUR_USE and MOBILE_TOTAL.
	 */
	public synchronized void notifyUpdateDB() {
		final DatabaseHelper db = open();
		if (db == null)
			return;
		try {
			db.runInTransaction(new Runnable() {
				@Override
				public void run() {
					// update's writes commit together. If it throws, the transaction rolls back
					// and LAST_TIME and every baseline keep their old values, so the next pass
					// counts the same bytes again.
					update(db, Calendar.getInstance());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	private void update(DatabaseHelper db, Calendar now) {
		ensureRow(db);
		// ensureRow guarantees the row, so get(0) always has one. Values come back as text, empty
		// for NULL.
		String[] ctrl = db.exeScalars(5,
				"select LAST_TIME, ACCOUNT_DAY, MOBILE_LAST, CUR_USE, MOBILE_TOTAL from NETCTRL where _id=?", "0").get(0);
		// A missing or unreadable LAST_TIME gives null, which skips every reset this pass. The
		// time written at the end gives the next pass a value.
		Calendar last = parseTime(ctrl[0]);
		int clearDay = clearDay(ctrl[1]);
		long mobileLast = toLong(ctrl[2]);
		long curUse = toLong(ctrl[3]);
		long mobileTotal = toLong(ctrl[4]);

		// 跨天、跨周、过了结算日：清零
		if (last != null) {
			// The daily columns and the device's MOBILE_TOTAL start over once the calendar day
			// differs. A week can only change together with the day, hence the nested check
			// comparing the two Mondays.
			if (dayKey(last) != dayKey(now)) {
				resetApps(db, "WDAY", "MDAY");
				mobileTotal = 0;
				if (dayKey(monday(last)) != dayKey(monday(now)))
					resetApps(db, "WWEEK", "MWEEK");
			}
			// With clear day 15, a last pass on the 14th and now the 16th: lastClearDate(now) is
			// the 15th, later than the 14th, so the month columns and CUR_USE restart. A last pass
			// on the 15th itself gives equal keys and no second reset.
			if (dayKey(lastClearDate(now, clearDay)) > dayKey(last)) {
				resetApps(db, "WMONTH", "MMONTH");
				curUse = 0;
			}
		}

		// 每个应用
		boolean wifi = mNetType == Constants.WIFI;
		// Column order matters: indexes 5 to 7 hold WMONTH, WWEEK, WDAY and 8 to 10 hold MMONTH,
		// MWEEK, MDAY, which base plus 0, 1 and 2 pick below.
		List<String[]> apps = db.exeScalars(11, "select _id, LAST_RX, LAST_TX, WTOTAL, MTOTAL, "
				+ "WMONTH, WWEEK, WDAY, MMONTH, MWEEK, MDAY from APPINFOS");
		for (String[] row : apps) {
			int uid;
			try {
				// A non-numeric _id cannot name a uid and is skipped.
				uid = Integer.parseInt(row[0]);
			} catch (NumberFormatException e) {
				continue;
			}
			long rx = TrafficStats.getUidRxBytes(uid);
			long tx = TrafficStats.getUidTxBytes(uid);
			if (rx < 0 && tx < 0)
				continue; // no reading: no traffic, the baseline stays
			// One unavailable half counts as 0 while the other still counts.
			rx = Math.max(rx, 0);
			tx = Math.max(tx, 0);
			long lastRx = toLong(row[1]);
			long lastTx = toLong(row[2]);
			// If either half dropped below its baseline, the counters restarted and the whole new
			// total counts. Baseline 300+200 and reading 100+250 add 350, not -150.
			long delta = delta(rx + tx, lastRx + lastTx, rx < lastRx || tx < lastTx);
			// Skips the write only when nothing moved. A changed reading with no bytes to add
			// still moves the baselines.
			if (delta == 0 && rx == lastRx && tx == lastTx)
				continue;

			ContentValues values = new ContentValues();
			values.put("LAST_RX", rx);
			values.put("LAST_TX", tx);
			// The total and the three period columns of the current network grow by the same
			// delta. On WLAN, for example, 350 is added to WTOTAL, WMONTH, WWEEK and WDAY.
			if (delta > 0) {
				int base = wifi ? 5 : 8;
				values.put(wifi ? "WTOTAL" : "MTOTAL", toLong(row[wifi ? 3 : 4]) + delta);
				values.put(wifi ? "WMONTH" : "MMONTH", toLong(row[base]) + delta);
				values.put(wifi ? "WWEEK" : "MWEEK", toLong(row[base + 1]) + delta);
				values.put(wifi ? "WDAY" : "MDAY", toLong(row[base + 2]) + delta);
			}
			db.update("APPINFOS", values, "_id=?", row[0]);
		}

		// 整机移动流量，只在流量监控打开时计入；读数照常前移
		long mobile = reading(TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes());
		// -1 means the device reports no mobile counters. MOBILE_LAST then stays and nothing is
		// added.
		if (mobile >= 0) {
			long delta = delta(mobile, mobileLast, mobile < mobileLast);
			if (mGprsOn) {
				curUse += delta;
				mobileTotal += delta;
			}
			mobileLast = mobile;
		}

		ContentValues values = new ContentValues();
		values.put("CUR_USE", curUse);
		values.put("MOBILE_TOTAL", mobileTotal);
		values.put("MOBILE_LAST", mobileLast);
		// LAST_TIME marks this pass and is the reference for the next pass's reset checks.
		values.put("LAST_TIME", formatTime(now.getTime()));
		db.update("NETCTRL", values, "_id=?", "0");
	}

	/**
	 * Bytes since the last reading; a counter that went down (e.g. a reboot) counts from 0.
	 */
	private static long delta(long now, long last, boolean wentDown) {
		// 500 after 300 adds 200. 100 after 300 adds 100, because the counter restarted from 0.
		if (wentDown || now < last)
			return now;
		return now - last;
	}

	/**
	 * rx + tx, a negative part as 0; -1 when neither is available.
	 */
	private static long reading(long rx, long tx) {
		if (rx < 0 && tx < 0)
			return -1;
		return Math.max(rx, 0) + Math.max(tx, 0);
	}

	/**
	 * A null where clause clears the two columns in every APPINFOS row.
	 */
	private static void resetApps(DatabaseHelper db, String wifiColumn, String mobileColumn) {
		ContentValues values = new ContentValues();
		values.put(wifiColumn, 0);
		values.put(mobileColumn, 0);
		db.update("APPINFOS", values, null);
	}

	/**
	 * 本月已用（字节），先更新统计
	 */
	public synchronized String getUsedTraffic() {
		notifyUpdateDB();
		return readNumber("CUR_USE");
	}

	/**
	 * 今日已用移动流量（字节），先更新统计
	 */
	public synchronized String getTodayUsedTraffic() {
		notifyUpdateDB();
		return readNumber("MOBILE_TOTAL");
	}

	/**
	 * Today's allowance in bytes: the warning value (MB) over the days left to the next clear
	 * day, today included.
	 */
	public synchronized String getTodayWaringTraffic() {
		DatabaseHelper db = open();
		if (db == null)
			return "0";
		try {
			List<String[]> rows = db.exeScalars(2,
					"select THRESHOLD_VALUE, ACCOUNT_DAY from NETCTRL where _id=?", "0");
			if (rows.isEmpty())
				return "0";
			// THRESHOLD_VALUE is stored in MB, as setMaxTrafficValue writes it. 300 MB with 5 days
			// left gives 314572800 / 5 = 62914560 bytes a day.
			long value = toLong(rows.get(0)[0]) * Helper.MB;
			int days = daysToNextClear(Calendar.getInstance(), clearDay(rows.get(0)[1]));
			// days is at least 1, so this never divides by zero.
			return String.valueOf(value / days);
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	// ---------------- 设置 ----------------

	/**
	 * Month total and used, in MB; -1 leaves that one as it is.
	 */
	public synchronized void recalibrateGPRS(int totalMb, int usedMb) {
		// 先记完校准前的流量，校准值之后只加新的流量
		if (usedMb >= 0)
			notifyUpdateDB();
		ContentValues values = new ContentValues();
		// MAX_TRAFFIC and CUR_USE are kept in bytes: 500 MB becomes 524288000.
		if (totalMb >= 0)
			values.put("MAX_TRAFFIC", totalMb * Helper.MB);
		if (usedMb >= 0)
			values.put("CUR_USE", usedMb * Helper.MB);
		// Passing -1 for both writes nothing.
		if (values.size() > 0)
			setNetctrl(values);
	}

	public synchronized void setClearDay(int day) {
		// Periods up to now are closed under the old clear day first.
		notifyUpdateDB();
		ContentValues values = new ContentValues();
		// The day is not range-checked here. clearDay() clamps the stored value to 1 to 28 when it
		// is read.
		values.put("ACCOUNT_DAY", day);
		setNetctrl(values);
	}

	/**
	 * The daily warning switch and, when mb is not negative, its value in MB; returns today's
	 * allowance.
	 */
	public synchronized String setMaxTrafficValue(int flag, int mb) {
		ContentValues values = new ContentValues();
		values.put("THRESHOLD_FLAG", flag);
		if (mb >= 0)
			values.put("THRESHOLD_VALUE", mb);
		setNetctrl(values);
		// The allowance is computed from the row as just written.
		return getTodayWaringTraffic();
	}

	/**
	 * Master switch of a network: 1 WLAN, 2 mobile.
	 */
	public synchronized void openSwitchs(boolean on, int net) {
		String column;
		// Any other net value changes nothing.
		if (net == Constants.WIFI)
			column = "WIFI_FLAG";
		else if (net == Constants.MOBILENET)
			column = "MOBILE_FLAG";
		else
			return;
		ContentValues values = new ContentValues();
		values.put(column, on ? "1" : "0");
		setNetctrl(values);
	}

	/**
	 * One app's switch: WLAN for net 1, mobile otherwise (as ReteFlowAdapter keeps its rows).
	 */
	public synchronized void notifyUpdateItem(int uid, int net, boolean allowed) {
		ContentValues values = new ContentValues();
		// Any net other than WIFI, unknown values included, sets MOBILE_ENABLE.
		values.put(net == Constants.WIFI ? "WIFI_ENABLE" : "MOBILE_ENABLE", allowed ? "1" : "0");
		updateApp(uid, values);
	}

	/**
	 * T_ENABLE "1": the app may use the network during sleep; add puts it there, remove takes it
	 * out.
	 */
	public synchronized void updateWhiteList(boolean add, int uid) {
		ContentValues values = new ContentValues();
		values.put("T_ENABLE", add ? "1" : "0");
		updateApp(uid, values);
	}

	public synchronized void openSleepModel(boolean on, String start, String end) {
		ContentValues values = new ContentValues();
		// START_TIME and END_TIME are stored as given, whether sleep mode is switched on or off.
		values.put("TIME_FLAG", on ? "1" : "0");
		values.put("START_TIME", start);
		values.put("END_TIME", end);
		setNetctrl(values);
	}

	/**
	 * Whether mobile traffic is counted; what was used until now is counted under the old state.
	 */
	public synchronized void gprsManager(boolean on) {
		app();
		// app() runs first so mGprsOn holds the stored state before it is compared.
		if (on != mGprsOn) {
			notifyUpdateDB();
			mGprsOn = on;
		}
	}

	/**
	 * The network traffic is counted to from now on; what was used until now goes to the old one.
	 */
	public synchronized void setNetworkType(int type) {
		app();
		// Anything but WIFI maps to mobile, so only a real switch between the two triggers a pass.
		int net = netType(type);
		if (net != mNetType) {
			notifyUpdateDB();
			mNetType = net;
		}
	}

	/**
	 * A row for a new app, its counting starting from its reading now.
	 */
	public synchronized void notifyAddItem(int uid, String name, String packageName) {
		DatabaseHelper db = open();
		if (db == null)
			return;
		try {
			// An unavailable (negative) reading becomes a baseline of 0, so the first pass then
			// counts everything the counter shows.
			long rx = Math.max(TrafficStats.getUidRxBytes(uid), 0);
			long tx = Math.max(TrafficStats.getUidTxBytes(uid), 0);
			ContentValues values = new ContentValues();
			values.put("LAST_RX", rx);
			values.put("LAST_TX", tx);
			List<String[]> rows = db.exeScalars(4,
					"select LAST_RX, LAST_TX, WTOTAL, MTOTAL from APPINFOS where _id=?", String.valueOf(uid));
			// With no row yet, this inserts one with this baseline; the other columns take their
			// table defaults.
			if (rows.isEmpty()) {
				values.put("_id", uid);
				values.put("APPNAME", name);
				values.put("APPPACAGENAME", packageName);
				db.insert("APPINFOS", values);
			} else {
				// A row just written by the receiver, never counted yet: only its baseline.
				String[] row = rows.get(0);
				// A row that has counted anything keeps its baseline and counts, so calling this
				// again for a known uid changes nothing.
				if (toLong(row[0]) == 0 && toLong(row[1]) == 0 && toLong(row[2]) == 0 && toLong(row[3]) == 0)
					db.update("APPINFOS", values, "_id=?", String.valueOf(uid));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	public synchronized void notifyDeleteItem(int uid) {
		DatabaseHelper db = open();
		if (db == null)
			return;
		try {
			// Drops the row together with its counters; a later notifyAddItem starts it from a
			// fresh baseline.
			db.delete("APPINFOS", "_id=?", String.valueOf(uid));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	// ---------------- 数据库 ----------------

	/**
	 * NETCTRL's row _id 0, inserted with the defaults when it is missing.
	 */
	private static void ensureRow(DatabaseHelper db) {
		// exeScalar returns "" when no row exists. The new row takes the column defaults, such as
		// clear day 1, and a LAST_TIME of now, so the first pass finds no period change.
		if (db.exeScalar("select _id from NETCTRL where _id=?", "0").isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("_id", 0);
			values.put("LAST_TIME", formatTime(new Date()));
			db.insert("NETCTRL", values);
		}
	}

	private void setNetctrl(ContentValues values) {
		DatabaseHelper db = open();
		if (db == null)
			return;
		try {
			ensureRow(db);
			db.update("NETCTRL", values, "_id=?", "0");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	private void updateApp(int uid, ContentValues values) {
		DatabaseHelper db = open();
		if (db == null)
			return;
		try {
			// For an unknown uid the update matches no row and nothing changes.
			db.update("APPINFOS", values, "_id=?", String.valueOf(uid));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	private String readNumber(String column) {
		DatabaseHelper db = open();
		if (db == null)
			return "0";
		try {
			String value = db.exeScalar("select " + column + " from NETCTRL where _id=?", "0");
			// A NULL or missing value reads as "" and comes back as "0".
			return String.valueOf(toLong(value));
		} catch (Exception e) {
			e.printStackTrace();
			return "0";
		} finally {
			DatabaseHelper.destoryInstance();
		}
	}

	// ---------------- 日期 ----------------

	private static int netType(int type) {
		return type == Constants.WIFI ? Constants.WIFI : Constants.MOBILENET;
	}

	private static int clearDay(String value) {
		// Null, blank or non-numeric text gives 0 and then 1, while 31 becomes 28. Every month has
		// day 28, so lastClearDate and daysToNextClear can set it in any month.
		int day = (int) toLong(value);
		if (day < 1)
			return 1;
		return Math.min(day, 28);
	}

	private static long toLong(String value) {
		try {
			// Any failure, a null value included, yields 0.
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String formatTime(Date date) {
		// A new formatter is made per call, because a SimpleDateFormat keeps parsing state and
		// must not be shared between threads.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
	}

	private static Calendar parseTime(String value) {
		if (value == null || value.isEmpty())
			return null;
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		// Strict parsing: a value such as month 13 fails instead of rolling into the next year,
		// and null is returned.
		format.setLenient(false);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(value));
			return cal;
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * yyyymmdd, so that later dates compare greater.
	 */
	private static int dayKey(Calendar cal) {
		// Month 3, day 7 of year Y gives Y*10000 + 307. The key only orders dates; day differences
		// need the loop in daysToNextClear.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	private static Calendar dateOf(Calendar cal) {
		Calendar day = (Calendar) cal.clone();
		day.set(Calendar.HOUR_OF_DAY, 12); // noon: a daylight-saving change never moves the date
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * The Monday of the date's week (weeks start on Monday).
	 */
	private static Calendar monday(Calendar cal) {
		Calendar day = dateOf(cal);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Monday gives (2+5)%7 = 0 and Sunday gives
		// (1+5)%7 = 6, so a Sunday belongs to the week that began six days earlier.
		int fromMonday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		day.add(Calendar.DAY_OF_MONTH, -fromMonday);
		return day;
	}

	/**
	 * The latest clear date on or before the given day.
	 */
	private static Calendar lastClearDate(Calendar cal, int clearDay) {
		Calendar day = dateOf(cal);
		// With clear day 15, the 10th steps back to the previous month and the 20th stays in this
		// one. Moving to the 1st before subtracting a month keeps a 31st from spilling into the
		// wrong month.
		if (day.get(Calendar.DAY_OF_MONTH) < clearDay) {
			day.set(Calendar.DAY_OF_MONTH, 1);
			day.add(Calendar.MONTH, -1);
		}
		day.set(Calendar.DAY_OF_MONTH, clearDay);
		return day;
	}

	/**
	 * Days from the given day, itself included, to the next clear date.
	 */
	private static int daysToNextClear(Calendar cal, int clearDay) {
		Calendar day = dateOf(cal);
		Calendar next = dateOf(cal);
		next.set(Calendar.DAY_OF_MONTH, 1);
		// On the clear day itself, the next one is a month away.
		if (day.get(Calendar.DAY_OF_MONTH) >= clearDay)
			next.add(Calendar.MONTH, 1);
		next.set(Calendar.DAY_OF_MONTH, clearDay);
		int days = 0;
		// Counts whole days: from the 10th to the 15th is 5, and on the 15th it is the length of
		// the month.
		while (dayKey(day) < dayKey(next)) {
			day.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return Math.max(days, 1);
	}
}
