/*
 * Static helpers whose only state is m_strDataPath. Sizes scale design pixels by the real screen
 * width. The settings store sends every read and write to one private preferences file, which
 * AdsTrafficStatistics reads for its counting switch and getFilters for the blocked count. Package
 * lookups go through PackageManager and turn a missing package into -1 or "".
 */
package com.quavenor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.WindowManager;

import com.telvitro.BuildConfig;
import com.telvitro.PInfo;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers shared by the screens: layout sizes, bitmaps, logging, size text, the settings
 * store and package lookups.
 */
public class Helper {

	private static final String TAG = "Helper";
	// The one SharedPreferences file behind the settings store
	private static final String CONFIG_NAME = "config";
	// Key under which the filter engine keeps its count of blocked requests
	private static final String FILTERS_KEY = "filters";
	// Width in px of the design the screens are laid out on
	private static final int DESIGN_WIDTH = 720;

	private static final long KB = 1024;
	public static final long MB = 1048576;
	private static final long GB = 1073741824;

	// The app's own data folder, set by AdsApplication.onCreate
	public static String m_strDataPath = null;

	// Apps that clash with the filter: they start unprotected (P_ENABLE 0)
	public static String[] conflictApp = { "com.android.vending", "com.google.android.gms" };

	// Apps protected by default (P_ENABLE 1)
	public static String[] defaultProtectApp = { "com.android.browser", "com.android.chrome",
			"com.tencent.mm" };

	/**
	 * px on the 720-px-wide design, scaled to this screen's width. A positive size stays at least
	 * 1 px, so thin lines do not vanish on narrow screens.
	 */
	public static int getdpbypx(int px, Context context) {
		int width = getScWidth(context);
		// px 1 on a 480-px screen rounds 0.67 to 1. On a 320-px screen 0.44 rounds to 0 and is
		// lifted to 1. px 100 on a 1080-px screen gives 150.
		int size = Math.round((float) px * width / DESIGN_WIDTH);
		if (px > 0 && size == 0)
			size = 1;
		return size;
	}

	public static int getScWidth(Context context) {
		// Width in the current orientation, so scaled sizes change when the screen rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Height of the system status bar, 0 when the system has none.
	 */
	public static int getStatusBarHeight(Context context) {
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the system defines no such dimen.
		if (resId > 0)
			return context.getResources().getDimensionPixelSize(resId);
		return 0;
	}

	/**
	 * Translucent status bar from KitKat on; the activities then move their title bars down by
	 * getStatusBarHeight.
	 */
	public static void initSystemBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * Decodes a drawable resource as is (no density scaling), RGB_565 where it has no alpha.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resId);
			// decodeStream returns null when the resource cannot be decoded; the stream is closed
			// either way.
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void PrintLog(String msg) {
		// String.valueOf turns a null message into "null". Nothing is logged in release builds.
		if (BuildConfig.DEBUG)
			Log.d(TAG, String.valueOf(msg));
	}

	public static int bytesToMb(long bytes) {
		// Truncates toward zero: 1.9 MB gives 1.
		return (int) (bytes / MB);
	}

	/**
	 * Whole numbers: "2GB", "12MB", "512KB"; "0KB" for zero or less. Same steps as the
	 * notification's text: GB above 1 GB, MB above 1 MB (rounded), else KB.
	 */
	public static String bytes2kbInt(long bytes) {
		return bytes2kb(bytes, 0);
	}

	/**
	 * Two decimals: "1.50GB", "12.34MB", "512.00KB"; "0KB" for zero or less.
	 */
	public static String bytes2kbDouble(long bytes) {
		return bytes2kb(bytes, 2);
	}

	private static String bytes2kb(long bytes, int scale) {
		BigDecimal size = new BigDecimal(bytes);
		// gb and mb only pick the unit; the printed value is divided again at the wanted scale.
		BigDecimal gb = size.divide(new BigDecimal(GB), 2, BigDecimal.ROUND_HALF_UP);
		BigDecimal mb = size.divide(new BigDecimal(MB), 0, BigDecimal.ROUND_HALF_UP);
		// The check is strictly greater than 1. Exactly 1 GB gives gb 1.00 and prints as 1024MB.
		// 1.5 GB prints 1.50GB, or 2GB at scale 0, since HALF_UP rounds 1.5 up.
		if (gb.compareTo(BigDecimal.ONE) > 0)
			return size.divide(new BigDecimal(GB), scale, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
		// mb is rounded to a whole number first, so it is above 1 only from 1.5 MB on: 1.2 MB
		// falls through and prints 1229KB.
		if (mb.compareTo(BigDecimal.ONE) > 0)
			return size.divide(new BigDecimal(MB), scale, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		BigDecimal kb = size.divide(new BigDecimal(KB), scale, BigDecimal.ROUND_HALF_UP);
		// Zero, negative input, or under 0.5 KB at scale 0 (such as 100 bytes) gives 0KB. At scale
		// 2, 100 bytes print 0.10KB.
		if (kb.signum() > 0)
			return kb.toPlainString() + "KB";
		return "0KB";
	}

	// ---- settings store: one private SharedPreferences file ----

	private static SharedPreferences config(Context context) {
		// All keys share this one file, so different callers must use distinct keys.
		return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
	}

	// Written with commit(): some callers kill the process right after.
	public static void WriteConfigBooleanData(Context context, String key, boolean value) {
		config(context).edit().putBoolean(key, value).commit();
	}

	public static boolean ReadConfigBooleanData(Context context, String key, boolean def) {
		// def is returned for a missing key. A key stored under another type makes getBoolean
		// throw ClassCastException.
		return config(context).getBoolean(key, def);
	}

	public static void WriteConfigData(Context context, String key, String value) {
		config(context).edit().putString(key, value).commit();
	}

	public static void WriteConfigData(Context context, String key, int value) {
		config(context).edit().putInt(key, value).commit();
	}

	public static int ReadConfigIntData(Context context, String key, int def) {
		return config(context).getInt(key, def);
	}

	public static String ReadConfigStringData(Context context, String key, String def) {
		return config(context).getString(key, def);
	}

	public static void sendSMS(String number, String text, PendingIntent sentIntent) {
		// No delivery intent is given, so only the sent result reaches sentIntent.
		SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
	}

	// ---- installed packages ----

	/**
	 * Installed packages that ask for android.permission.INTERNET.
	 */
	public static List<PInfo> getInternetAppInfos(Context context) {
		List<PInfo> infos = new ArrayList<PInfo>();
		PackageManager pm = context.getPackageManager();
		// GET_PERMISSIONS fills requestedPermissions; without it the array stays null and every
		// package would be skipped.
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		for (PackageInfo p : packages) {
			if (p.applicationInfo == null || p.requestedPermissions == null)
				continue;
			for (String perm : p.requestedPermissions) {
				if ("android.permission.INTERNET".equals(perm)) {
					// Packages that share a uid each add an entry with that same uid.
					infos.add(new PInfo(p.applicationInfo.uid, p.packageName,
							p.applicationInfo.loadLabel(pm).toString()));
					// break keeps a package that lists the permission more than once from being
					// added twice.
					break;
				}
			}
		}
		return infos;
	}

	/**
	 * uid of an installed package, -1 when it is not installed.
	 */
	public static int getUidByPname(Context context, String pname) {
		try {
			return getApplicationInfoByPname(pname, context).uid;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Label of an installed package, "" when it is not installed.
	 */
	public static String getAppnameByPname(Context context, String pname) {
		try {
			PackageManager pm = context.getPackageManager();
			return getApplicationInfoByPname(pname, context).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Throws NameNotFoundException for a package that is gone; the list adapters drop its row
	 * then.
	 */
	public static ApplicationInfo getApplicationInfoByPname(String pname, Context context)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getApplicationInfo(pname, 0);
	}

	/**
	 * Highest uid among the installed apps.
	 */
	public static int getMaximumUid(Context context) {
		int max = 0;
		// System apps are included; the result is 0 when the list is empty.
		List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo app : apps) {
			if (app.uid > max)
				max = app.uid;
		}
		return max;
	}

	/**
	 * A meta-data value of this app's manifest, "" when missing.
	 */
	public static String getAppMetaData(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle meta = ai.metaData;
			// String.valueOf turns numeric or boolean meta-data into text, for example an integer
			// 5 into "5".
			if (meta != null && meta.get(key) != null)
				return String.valueOf(meta.get(key));
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	/**
	 * Count of blocked requests. The filter engine (native VpnRouter library) keeps it in the
	 * settings store under "filters"; 0 until it has blocked any.
	 */
	public static int getFilters(Context context) {
		return ReadConfigIntData(context, FILTERS_KEY, 0);
	}
}
