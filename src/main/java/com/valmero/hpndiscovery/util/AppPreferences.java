/*
 * Stored settings are read and written through static pairs of methods over one private
 * SharedPreferences file. A getter returns the stored value, or its default when the key was never
 * written. Each setter opens an editor, puts one value and commits it. No state is held in this
 * class, so callers may mix reads and writes from any screen in any order.
 */
package com.valmero.hpndiscovery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's stored settings. The defaults are the values the settings screen's restore writes.
 */
public class AppPreferences {

	/**
	 * Every key lives in this one file, so renaming it or a key below makes stored values
	 * unreachable and the getters fall back to their defaults.
	 */
	private static final String PREFS_NAME = "HPNDiscoveryPrefs";

	private static final String KEY_ACCEPTED = "isAccepted";
	private static final String KEY_COMMUNITY = "community";
	private static final String KEY_START_IP = "startIp";
	private static final String KEY_END_IP = "endIp";
	private static final String KEY_DEFAULT = "isDefault";
	private static final String KEY_PROTOCOL = "protocol";
	private static final String KEY_WEB_PROTOCOL = "webProtocol";
	private static final String KEY_OPT = "isOpt";
	private static final String KEY_SORT_SELECTED = "sortSelected";
	private static final String KEY_SORT = "sort";
	private static final String KEY_SORT_ORDER = "sortOrder";

	private static final String DEFAULT_COMMUNITY = "public";
	private static final String DEFAULT_PROTOCOL = "v4";
	private static final String DEFAULT_WEB_PROTOCOL = "http";
	/**
	 * Comma-separated field indexes shown in the device list.
	 */
	private static final String DEFAULT_SORT_SELECTED = "0,2,3,4";

	private static SharedPreferences getPrefs(Context ctx) {
		// All accessors go through here, so every call in the app reads and writes the same store.
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isAceepted(Context ctx) {
		// A fresh install reads false until setIsAceepted(ctx, true) has been committed.
		return getPrefs(ctx).getBoolean(KEY_ACCEPTED, false);
	}

	public static void setIsAceepted(Context ctx, boolean isAccepted) {
		// commit writes before returning, so a getter called right after sees the new value; every
		// setter here works the same way.
		getPrefs(ctx).edit().putBoolean(KEY_ACCEPTED, isAccepted).commit();
	}

	public static String getCommunity(Context ctx) {
		return getPrefs(ctx).getString(KEY_COMMUNITY, DEFAULT_COMMUNITY);
	}

	public static void setCommunity(Context ctx, String community) {
		getPrefs(ctx).edit().putString(KEY_COMMUNITY, community).commit();
	}

	public static String getStartIp(Context ctx) {
		// An empty string means no start address is stored; isDefault tells whether the range is
		// in use at all.
		return getPrefs(ctx).getString(KEY_START_IP, "");
	}

	public static void setStartIp(Context ctx, String startIp) {
		getPrefs(ctx).edit().putString(KEY_START_IP, startIp).commit();
	}

	public static String getEndIp(Context ctx) {
		return getPrefs(ctx).getString(KEY_END_IP, "");
	}

	public static void setEndIp(Context ctx, String endIp) {
		getPrefs(ctx).edit().putString(KEY_END_IP, endIp).commit();
	}

	/**
	 * True while no range is set, and discovery then scans the device's own subnet.
	 */
	public static boolean isDefault(Context ctx) {
		// A fresh install reads true, so it scans the own subnet until a range is saved with
		// setIsDefault(ctx, false).
		return getPrefs(ctx).getBoolean(KEY_DEFAULT, true);
	}

	public static void setIsDefault(Context ctx, boolean isDefault) {
		getPrefs(ctx).edit().putBoolean(KEY_DEFAULT, isDefault).commit();
	}

	public static String getProtocol(Context ctx) {
		return getPrefs(ctx).getString(KEY_PROTOCOL, DEFAULT_PROTOCOL);
	}

	public static void setProtocol(Context ctx, String protocol) {
		getPrefs(ctx).edit().putString(KEY_PROTOCOL, protocol).commit();
	}

	public static String getWebProtocol(Context ctx) {
		return getPrefs(ctx).getString(KEY_WEB_PROTOCOL, DEFAULT_WEB_PROTOCOL);
	}

	public static void setWebProtocol(Context ctx, String webProtocol) {
		getPrefs(ctx).edit().putString(KEY_WEB_PROTOCOL, webProtocol).commit();
	}

	public static boolean isOpt(Context ctx) {
		// Defaults to true when never written.
		return getPrefs(ctx).getBoolean(KEY_OPT, true);
	}

	public static void setIsOpt(Context ctx, boolean isOpt) {
		getPrefs(ctx).edit().putBoolean(KEY_OPT, isOpt).commit();
	}

	/**
	 * Never empty: the device list reads the first entry, so an empty value gives the default.
	 */
	public static String getSortSelected(Context ctx) {
		String selected = getPrefs(ctx).getString(KEY_SORT_SELECTED, DEFAULT_SORT_SELECTED);
		// A stored "" is caught here, e.g. setSortSelected(ctx, "") followed by a read returns
		// "0,2,3,4".
		if (TextUtils.isEmpty(selected)) {
			return DEFAULT_SORT_SELECTED;
		}
		return selected;
	}

	public static void setSortSelected(Context ctx, String sortSelected) {
		getPrefs(ctx).edit().putString(KEY_SORT_SELECTED, sortSelected).commit();
	}

	/**
	 * Field index 0 to 7 the device list is sorted by.
	 */
	public static int getSort(Context ctx) {
		// With no stored value the list sorts by field 0.
		return getPrefs(ctx).getInt(KEY_SORT, 0);
	}

	public static void setSort(Context ctx, int sort) {
		getPrefs(ctx).edit().putInt(KEY_SORT, sort).commit();
	}

	/**
	 * 0 is ascending, any other value descending.
	 */
	public static int getSortOrder(Context ctx) {
		// With no stored value the order is ascending.
		return getPrefs(ctx).getInt(KEY_SORT_ORDER, 0);
	}

	public static void setSortOrder(Context ctx, int sortOrder) {
		getPrefs(ctx).edit().putInt(KEY_SORT_ORDER, sortOrder).commit();
	}
}
