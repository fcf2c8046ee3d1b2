/*
 * Collects static debugging and process helpers: stack-based log tags and stack dumps, process and
 * foreground checks through ActivityManager, string cleanup, and switches derived from RMSettings.
 * Several stack and naming helpers return fixed placeholders when RMSettings.IS_H_DEBUG is off,
 * and the network-log and config-server switches are forced false then. The process helpers read
 * the application from RUMApplicationHook.getApp(), so it must be available before they run.
 */
package com.hp.rum.mobile.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.rmservice.RMSettings;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class SystemHelpers {

	private static final String HP_release_log_tag = "HP_RELEASE_LOG__TAG";
	/**
	 * Holds a placeholder until setProcessName runs, which sets it to the matching process name in
	 * debug builds or to an empty string otherwise.
	 */
	private static String processName = "NotDefinedYet";
	private static final String classPrefix = "com.hp.rum.mobile.";
	
	public static String getLogTag() {
		return getLogTagFromStack(5);
	}

	/**
	 * Index stackDepth counts frames from the top of the current thread's stack, which include
	 * this method and getLogTag, so the frame it names depends on how deeply the caller is nested;
	 * adding or removing a wrapper shifts it. Example: a frame in com.hp.rum.mobile.utils.Foo.bar
	 * yields LOG_TAG_PREFIX + ".utils.Foo.bar".
	 */
	private static String getLogTagFromStack(int stackDepth) {
		if (isDebug()) {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			String className = stackTraceElements[stackDepth].getClassName().startsWith(classPrefix) ? stackTraceElements[stackDepth].getClassName().substring(
					classPrefix.length()) : stackTraceElements[stackDepth].getClassName();

			return RMSettings.LOG_TAG_PREFIX + "." + className + "." + stackTraceElements[stackDepth].getMethodName();
		} else {
			return HP_release_log_tag;
		}
	}
	
	
	
	
	public static void printStack(){
		if(!isDebug()){
			return;
		}
		
	}

	/**
	 * Fixed index 4, so as with getLogTag the reported frame depends on the call nesting.
	 */
	public static String getCallingMethod() {
		final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		return ste[4].toString();
	}

	public static String getStackTraceString() {
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		return stackToString(ste);
	}
	
	public static String stackToString(StackTraceElement[] ste){
		if (isDebug()) {
			StringBuilder result = new StringBuilder();
			for (StackTraceElement elem : ste) {
				result.append(elem.toString() + "\n");
			}
			return result.toString();
		} else {
			return "HP_RELEASE_MOCK";
		}
	}

	/**
	 * Encodes as UTF-8 and reads each byte back as one ISO-8859-1 char, so "é" becomes the two
	 * chars "Ã©"; a null s throws.
	 */
	public static String convertToUTF8(String s) {
		String out = null;
		try {
			out = new String(s.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return out;
	}

	public static void setProcessName() {
		
		RLog.log('d',"Setting process name");
		if(!isDebug()){
			processName="";
			return;
		}
		
		try {
			if (RUMApplicationHook.getApp() != null) {
				int pid = android.os.Process.myPid();

				ActivityManager manager = null;
				if(RUMApplicationHook.getApp()!=null){
					manager = (ActivityManager) RUMApplicationHook.getApp().getSystemService(Context.ACTIVITY_SERVICE);
				}else{
					RLog.log('d',"Process name can't be retrieved yet - getApp() not ready...");
				}
				// If getRunningAppProcesses returns null this throws inside the try, is logged,
				// and processName keeps its previous value.
				for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
					if (processInfo.pid == pid) {
						processName = processInfo.processName;
						RLog.log('d',"Process name is set to : %s",processName);
					}
				}
			}
		} catch (Exception e) {
			Log.e(getLogTag(), "Error getting process name", e);
		}
	};

	public static String getProcessName() {
		return processName;
	}

	/**
	 * True when this pid's process name contains HPRumService or the app package followed by a
	 * colon, as secondary app processes are named; false for the main process or when the pid is
	 * not listed.
	 */
	public static boolean isHPRumServiceProcess() {
		int pid = android.os.Process.myPid();

		ActivityManager manager = (ActivityManager) RUMApplicationHook.getApp().getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == pid && (processInfo.processName.contains("HPRumService") || processInfo.processName.contains(RUMApplicationHook.getApp().getPackageName()+":"))) {
				RLog.log('i',"Proccess %s is rum service or an inner service of the app - ignoring call",processInfo.processName);
				return true;
			}else if (processInfo.pid == pid) {
				RLog.log('i',"Proccess %s is rum service or an inner service of the app - fowarding call to UserActionManager",processInfo.processName);
				return false;
			}
		}
		return false;
	}

	public static boolean isApplicationActive() {
		RLog.log('i',"Checking if app in foreground");
	    ActivityManager activityManager = (ActivityManager) RUMApplicationHook.getApp().getSystemService(Context.ACTIVITY_SERVICE);
	    Application app = RUMApplicationHook.getApp();
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null) {
	        return false;
	    }
	    final String packageName = app.getApplicationContext().getPackageName();
	    RLog.log('d',"Selected package name for check : "+packageName);
	    for (RunningAppProcessInfo appProcess : appProcesses) {
	        // Only an exact match on the package name counts, so a secondary process named
	        // package:suffix never makes the app active.
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public static boolean isMainThread(Thread thread){
		// Goes by thread name alone, so any thread named main passes.
		return thread.getName().equals("main");
	}
	
	public static StackTraceElement[] getStackTrace() {
		if (isDebug()) {
			return Thread.currentThread().getStackTrace();
		} else {
			return null;
		}
	}

	public static boolean isValidString(String str) {
		return (str == null || str.length() == 0) ? false : true;
	}

	public static boolean isDebug() {
		return RMSettings.IS_H_DEBUG;
	}

	/**
	 * This switch and enableHttpConfigServer are false outside debug builds whatever their
	 * settings.
	 */
	public static boolean enableNetworkLog() {
		return !RMSettings.IS_H_DEBUG ? false : RMSettings.ENABLE_NETWORK_LOG;
	}
	public static boolean enableHttpConfigServer() {
		return !isDebug() ? false : RMSettings.ENABLE_CONFIGURATION_SERVER ;
	}

	public static boolean enableOverrideAcra() {
		return RMSettings.OVERRIDE_ACRA;
	}
	
	/**
	 * This function removes all special character from the given string
	 * @param str
	 * @return
	 */
	public static String removeSpecialCharacters(String str) {
		if(str == null || str.length() <= 0){
			return str;
		}	
		// Removes colons, slashes, backslashes, parentheses, whitespace, %, $, ^, &, *, commas,
		// double quotes and question marks; for example "a/b (c)?" becomes "abc".
		String regex = ":|\\\\|/|\\)|\\(| |%|\\$|\\^|&|\\*|/|\\s|,|\"|\\?";
		return str.replaceAll(regex, "");
	}
		
	public SystemHelpers() {
	}
}
