/*
 * Caches the active network's state in two static fields: init() refreshes them, and the getters
 * read them without asking the system. Nothing updates them on its own, so they hold what the last
 * init() saw. Before any call they read as disconnected mobile.
 */
package com.entity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as last read by init(): connected or not, and Wi-Fi or mobile.
 */
public class AdsNetworkInfo {

	private static volatile boolean mConnected = false;
	private static volatile int mNetworkType = Constants.MOBILENET;

	/**
	 * Reads the active network. No network leaves it disconnected, typed as mobile.
	 */
	public static void init(Context context) {
		boolean connected = false;
		int type = Constants.MOBILENET;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info != null) {
				connected = info.isConnected();
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					type = Constants.WIFI;
				}
			}
		} catch (Exception e) {
		}
		// Both fields are written only after the read. A failed or empty read therefore resets
		// them to disconnected mobile instead of keeping older values.
		mNetworkType = type;
		mConnected = connected;
	}

	public static boolean isNetworkConnected() {
		return mConnected;
	}

	/**
	 * Constants.WIFI for Wi-Fi, Constants.MOBILENET for anything else.
	 */
	public static int getNetworkType() {
		return mNetworkType;
	}
}
