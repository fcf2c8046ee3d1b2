/*
 * Sends formatted log messages, in debug builds only, to logcat and optionally to the network log
 * agent. Each public method formats the message and hands it to logAndroid, which checks the flags
 * in the shared configuration. Formatting or logging errors are caught and reported under a fixed
 * error tag, so a bad log call does not throw to its caller.
 */
package com.hp.rum.mobile.utils;

import android.util.Log;

import com.hp.rum.mobile.utils.configuration.ConfigurationManager;
import com.hp.rum.mobile.utils.configuration.beans.RootConfigurationBean;

import java.util.IllegalFormatException;

public class RLog {
	private static final String LOG_ERROR_TAG = "LOGS_ERROR";

	/**
	 * Fetched once when the class loads and kept, so RLog sees later configuration changes only
	 * through this same object.
	 */
	private static RootConfigurationBean logConfig = ConfigurationManager.getConfig();

	/**
	 * Log levels:
	 * 
	 * v - verbose d - debug i - info w - warning e - error
	 * 
	 * @param level
	 * @param msg
	 * @param strParams
	 */
	public static void log(char level, String msg, Object... strParams) {
		if (SystemHelpers.isDebug()) {
			try {
				logAndroid(level, SystemHelpers.getLogTag(), LogStr.format(msg, strParams), null);
			} catch (IllegalFormatException e) {
				Log.e(LOG_ERROR_TAG, "MISSED NUMBER OF ARGUMENTS", e);
			} catch (Exception e) {
				Log.e(LOG_ERROR_TAG, "Error", e);
			}
		}
	}

	/**
	 * Log levels:
	 * 
	 * v - verbose d - debug i - info w - warning e - error
	 * 
	 * @param level
	 * @param msg
	 * @param strParams
	 */
	public static void logTag(char level, String tag, String msg, Object... strParams) {
		if (SystemHelpers.isDebug()) {
			try {
				logAndroid(level, tag, LogStr.format(msg, strParams), null);
			} catch (IllegalFormatException e) {
				Log.e(LOG_ERROR_TAG, "MISSED NUMBER OF ARGUMENTS", e);
			} catch (Exception e) {
				Log.e(LOG_ERROR_TAG, "Error", e);
			}
		}
	}

	/**
	 * Unlike log and logTag, an IllegalFormatException here falls to the generic handler and is
	 * logged as Error.
	 */
	public static void logTagWithException(char level, String tag, Throwable exception, String msg, Object... strParams) {
		if (SystemHelpers.isDebug()) {
			try {
				logAndroid(level, tag, LogStr.format(msg, strParams), exception);
			} catch (Exception e) {
				Log.e(LOG_ERROR_TAG, "Error", e);
			}
		}
	}

	public static void logWithException(char level, Throwable exception, String msg, Object... strParams) {
		if (SystemHelpers.isDebug()) {
			try {
				logTagWithException(level, SystemHelpers.getLogTag(), exception, msg, strParams);
			} catch (Exception e) {
				Log.e(LOG_ERROR_TAG, "Error", e);
			}
		}
	}

	public static void logErrorWithException(String msg, Throwable e) {
		if (SystemHelpers.isDebug()) {
			logTagWithException('e', SystemHelpers.getLogTag(), e, msg);
		}
	}

	/**
	 * Level chars other than v, d, i, w or e skip logcat but still reach the network path when it
	 * is enabled.
	 */
	private static void logAndroid(char level, String tag, String msg, Throwable e) {
		if (logConfig.isReportLogcatLog()) {
			switch (level) {
			case 'v':
				Log.v(tag, msg, e);
				break;
			case 'd':
				Log.d(tag, msg, e);
				break;
			case 'i':
				Log.i(tag, msg, e);
				break;
			case 'w':
				Log.w(tag, msg, e);
				break;
			case 'e':
				Log.e(tag, msg, e);
				break;
			}
		}
		if (logConfig.isReportNetworkLog()) {
			sendNetworkMessage(level, tag, msg);
		}
	}
	

	private static void sendNetworkMessage(char lvl, String tag, String msg) {
		try {
			// Sending needs both the runtime config flag and the debug-only ENABLE_NETWORK_LOG
			// setting.
			if (SystemHelpers.enableNetworkLog()) {
				NetworkLogAgent.getInstance().putMessage(lvl, tag, msg);
			}
		} catch (Exception e) {
			Log.e(SystemHelpers.getLogTag(), "Error in sending udp log!", e);
		}
	}
}
