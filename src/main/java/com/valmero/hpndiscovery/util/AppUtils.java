package com.valmero.hpndiscovery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.uihooks.DialogHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Network checks, address helpers and simple message dialogs.
 */
public class AppUtils {

	private static final String ARP_FILE = "/proc/net/arp";

	private static final Pattern IP_PATTERN = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * Six hex pairs separated by ':' or '-', twelve hex digits, or three dotted groups of four.
	 */
	private static final Pattern MAC_PATTERN = Pattern
			.compile("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$|^[0-9A-Fa-f]{12}$|^([0-9A-Fa-f]{4}\\.){2}[0-9A-Fa-f]{4}$");

	private static final String EMPTY_MAC = "00:00:00:00:00:00";

	/**
	 * True when the device has a connected network.
	 */
	public static boolean checkInternetConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void noInternetDialog(Context ctx) {
		showMessage(ctx, "No network connection. Please connect to a network and try again.");
	}

	public static void openUtilityDialog(Activity activity, String message) {
		showMessage(activity, message);
	}

	private static void showMessage(Context ctx, String message) {
		ViewHooks.setUIUpdateFlag();
		new AlertDialog.Builder(ctx).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DialogHooks.onDialogClickHook(this, dialog, whichButton);
						UAHookHelpers.onUserActionEndHook();
					}
				}).show();
		ViewHooks.setUIUpdateTime();
	}

	/**
	 * True for a dotted IPv4 address such as 192.168.0.1.
	 */
	public static boolean isValidIp(String ip) {
		return ip != null && IP_PATTERN.matcher(ip).matches();
	}

	/**
	 * The IPv4 address as an unsigned number, e.g. 0.0.1.2 gives 258; -1 when the text is not an
	 * address.
	 */
	public static long getUnsignedLongFromIp(String ip) {
		if (!isValidIp(ip)) {
			return -1;
		}
		String[] parts = ip.split("\\.");
		long value = 0;
		for (String part : parts) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}

	/**
	 * The MAC address the kernel's ARP table holds for the IP, in lower case with colons, or null
	 * when there is no complete entry. Each call reads the table on its own, so many threads may
	 * call it at once.
	 */
	public static String getHardwareAddress(String ip) {
		if (ip == null) {
			return null;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(ARP_FILE));
			String line;
			// The first line holds the column titles: IP address, HW type, Flags, HW address,
			// Mask, Device.
			reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] columns = line.trim().split("\\s+");
				if (columns.length >= 4 && columns[0].equals(ip)) {
					String mac = validateMAC(columns[3]);
					if (mac != null && !mac.equals(EMPTY_MAC)) {
						return mac;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * The MAC address in the form getHardwareAddress returns (lower case, colon separated), or
	 * null when the text is not a MAC address.
	 */
	public static String validateMAC(String mac) {
		if (mac == null) {
			return null;
		}
		String text = mac.trim();
		if (!MAC_PATTERN.matcher(text).matches()) {
			return null;
		}
		String hex = text.replaceAll("[^0-9A-Fa-f]", "").toLowerCase(Locale.US);
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			if (i != 0) {
				result.append(':');
			}
			result.append(hex, i, i + 2);
		}
		return result.toString();
	}
}
