package com.hp.rum.mobile.utils;

/**
 * Formats log messages for RLog.
 */
public class LogStr {

	/**
	 * Without parameters the message is returned unchanged, so a lone '%' in it is harmless. With
	 * parameters it goes through String.format, whose IllegalFormatException reaches the caller.
	 */
	public static String format(String msg, Object... params) {
		if (params == null || params.length == 0) {
			return msg;
		}
		return String.format(msg, params);
	}
}
