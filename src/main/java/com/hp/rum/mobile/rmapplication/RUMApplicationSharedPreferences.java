package com.hp.rum.mobile.rmapplication;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.rum.mobile.messagesender.executor.ConnectionStatus;

/**
 * Agent state kept across processes and restarts: the challenge key, the connect block time, the
 * session id, the connection status, the app language and the background flag. The preferences
 * are opened in multi-process mode, so a value written by one process is read fresh by another.
 */
public class RUMApplicationSharedPreferences {

	private static final String PREFS_NAME = "HPRumApplicationPreferences";

	private static final String KEY = "key";
	private static final String BLOCK_UNTIL = "blockUntil";
	private static final String SESSION_ID = "sessionId";
	private static final String CONNECTION_STATUS = "connectionStatus";
	private static final String APP_LANGUAGE = "appLanguage";
	private static final String BACKGROUND_MSG_SENT = "backgroundMsgSent";

	private static final String DEFAULT_KEY = "7";

	@SuppressWarnings("deprecation")
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	public static String getKey(Context context) {
		return getPreferences(context).getString(KEY, DEFAULT_KEY);
	}

	public static void setKey(Context context, String key) {
		getPreferences(context).edit().putString(KEY, key).commit();
	}

	/**
	 * Wall clock time in milliseconds before which no connect is tried; 0 when not blocked.
	 */
	public static long getBlockUntil(Context context) {
		return getPreferences(context).getLong(BLOCK_UNTIL, 0);
	}

	public static void setBlockUntil(Context context, long blockUntil) {
		getPreferences(context).edit().putLong(BLOCK_UNTIL, blockUntil).commit();
	}

	public static String getSessionId(Context context) {
		return getPreferences(context).getString(SESSION_ID, "");
	}

	public static void setSessionId(Context context, String sessionId) {
		getPreferences(context).edit().putString(SESSION_ID, sessionId).commit();
	}

	public static String getConnectionStatus(Context context) {
		return getPreferences(context).getString(CONNECTION_STATUS, ConnectionStatus.DISCONNECTED.toString());
	}

	public static void setConnectionStatus(Context context, String connectionStatus) {
		getPreferences(context).edit().putString(CONNECTION_STATUS, connectionStatus).commit();
	}

	/**
	 * "" when no language was stored.
	 */
	public static String getAppLanguage(Context context) {
		return getPreferences(context).getString(APP_LANGUAGE, "");
	}

	public static void setAppLanguage(Context context, String appLanguage) {
		getPreferences(context).edit().putString(APP_LANGUAGE, appLanguage).commit();
	}

	/**
	 * Set when the application went to the background and sent its background messages.
	 */
	public static void setBackgroundMsgSent(Context context, boolean backgroundMsgSent) {
		getPreferences(context).edit().putBoolean(BACKGROUND_MSG_SENT, backgroundMsgSent).commit();
	}

	/**
	 * True once after the application sent its background messages: the flag is cleared as it is
	 * read, so the sender waits one more pass for those messages before it stops.
	 */
	public static boolean isPendingDataExists(Context context) {
		SharedPreferences preferences = getPreferences(context);
		boolean pending = preferences.getBoolean(BACKGROUND_MSG_SENT, false);
		if (pending) {
			preferences.edit().putBoolean(BACKGROUND_MSG_SENT, false).commit();
		}
		return pending;
	}
}
