/*
 * Holds global agent switches and the debug-only file output. getFilePathFromApplicationContext
 * must run first: it sets the shared externalDirectory, and until it succeeds writeJsonToFile and
 * writeToFile only log and return. stackTrace and getJsonStackTrace walk the current thread's
 * frames and use filterClass to drop frames from the classes in FILTERED_CLASSES. When tracing is
 * off, both return a placeholder. updateLocale saves the new language, then reloads the resource
 * cache on a separate thread.
 */
package com.hp.rum.mobile.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.hp.rum.mobile.compatibility.CompatibleJsonArray;
import com.hp.rum.mobile.compatibility.CompatibleJsonObject;
import com.hp.rum.mobile.compatibility.CompatibleJsonPrimitive;
import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.ResourceCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 *         This class is the mobile rum configuration file
 *         this is the central place for settings and conditions on a global level,
 */
public class ConfigUtils {

	// a path in which captures and tracking will be created
	// (throughout the entire runtime)
	private static File externalDirectory = null;
	/**
	 * Matched by prefix, not equality. Any class whose name begins with one of these strings is
	 * filtered, including nested classes such as "...UserAction$1".
	 */
	private static final String[] FILTERED_CLASSES = {
		 "dalvik.system.VMStack",
		 "com.hp.rum.mobile.utils.SystemHelpers",
		 "com.hp.rum.mobile.useractions.dataobjects.tracking.UserActionTracking",
		 "com.hp.rum.mobile.useractions.dataobjects.UserAction"
	};
	
	
	/**
	 * Flag that indicates whether RUM agent is used in debug mode.
	 * @return True if the RUM agent is used in debug mode, otherwise false for regular (release) mode. 
	 */
	public static boolean isDebug() {
		return RMSettings.IS_H_DEBUG;
	}
	
	/**
	 * if debug version, get current application context for file storage
	 * @param context to get the path from
	 */
	public static void getFilePathFromApplicationContext(Context context) {
		if (!SystemHelpers.isDebug()) {
			return;
		}else if(externalDirectory != null){
			return;
		}
		int permissionCheck = 
				context.getPackageManager()
					.checkPermission(
							Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName());
		// Without the permission, externalDirectory stays null, so both write methods skip their
		// output.
		if(permissionCheck !=
				PackageManager.PERMISSION_GRANTED){
			RLog.log('e', "Permission to write data to external memory file not granted");
			return;
		}
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			externalDirectory = context.getApplicationContext().getExternalFilesDir(null);
			// getExternalFilesDir may name a folder that does not exist yet, so it is created here
			// before any file is written into it.
			if(!externalDirectory.exists()){
				externalDirectory.mkdirs();
			}
			RLog.log('i', "External directory defined in system helpers: " + externalDirectory.getAbsolutePath());
		} else {
			RLog.log('e', "External directory in system helpers not defined - external memory status is not available.");
		}
	}
	
	/**
	 * Filter stack trace inner packages from being printed
	 */
	public static boolean filterClass(String className) {
		for (String filterClass : FILTERED_CLASSES) {
			// For example, "dalvik.system.VMStack" matches the first entry and returns true, while
			// "android.os.Handler" matches no entry and reaches false.
			if (className.startsWith(filterClass)) {
				return true;
			}
		}
		return false;
	}
	
	public static String stackTrace() {
		// Returned unchanged when tracing is disabled, so callers always get a non-null string.
		String string = "ENABLE_TRACING is false";
		if (RMSettings.ENABLE_TRACING) {
			StringBuilder buffer = new StringBuilder();
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			StackTraceElement element;
			String cn;
			int line;
			String method;
			// i counts every frame, including filtered ones, so the printed numbers can skip. If
			// frame 0 is dalvik.system.VMStack, the first entry printed is "@@@Element#1:...".
			// Entries are joined only by the "@@@Element#" marker.
			for (int i = 0; i < stackTrace.length; i++) {
				element = stackTrace[i];
				cn = element.getClassName();
				if (!filterClass(cn)) {
					line = element.getLineNumber();
					method = element.getMethodName();
					buffer.append("@@@Element#").append(i).append(":")
						.append(cn).append(".").append(method).append(":").append(line);
				}
			}
			string = buffer.toString();
		}
		return string;
	}
    
	/**
	 * Update current locale
	 * @param locale new locale
	 */
	public static void updateLocale(Locale locale) {
		Context context = RUMApplicationHook.getApp();
		RUMApplicationSharedPreferences.setAppLanguage(context, locale.getLanguage());
		
		// The reload runs on a new thread, so this method returns before the cache has finished
		// reloading.
		Thread thread = new Thread() {
			@Override
			public void run() {
				ResourceCache cache = ResourceCache.getInstance();
				cache.reload();
			}
		};
		thread.start();
	}

	public static void writeJsonToFile(CompatibleJsonObject objectToPrint, String fileName) {
		// Skips output when the debug check fails or the directory has not been set up yet.
		if (!SystemHelpers.isDebug()|| externalDirectory==null) {
			RLog.log('d',"the tracking file path is empty or null - not going to write tracking information");
			return;
		}
		File file = new File(externalDirectory, fileName);
		RLog.log('d',"going to write on : %s",file.getAbsolutePath());
		objectToPrint.writeJsonToFile(file);
	}

	public static void writeToFile(String msg, String fileName) {
		if (!SystemHelpers.isDebug()|| externalDirectory==null) {
			RLog.log('d',"the tracking file path is empty or null - not going to write tracking information");
			return;
		}
		File file = new File(externalDirectory, fileName);
		RLog.log('d',"going to write on : %s",file.getAbsolutePath());
		try {

			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(file, true)); 
			try {
				buf.write(msg);
				buf.write("\n");
				buf.flush();
			} finally {
				// The finally block closes the writer even if a write fails. Any IOException from
				// opening, writing or closing is logged and not rethrown.
				buf.close();
			}
		} catch (IOException e){
			RLog.logErrorWithException("Problem while writing to json file", e);
		}
	}

	public static CompatibleJsonArray getJsonStackTrace() {
		CompatibleJsonArray stackTraceArray = new CompatibleJsonArray();
		if (RMSettings.ENABLE_TRACING) {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			String cn;
			int line;
			String method;
			for (StackTraceElement element : stackTrace) {
				cn = element.getClassName();
				if (!filterClass(cn)) {
					line = element.getLineNumber();
					method = element.getMethodName();
					// Each kept frame becomes one string element in the form "class.method:line",
					// with no frame index.
					stackTraceArray.add(new CompatibleJsonPrimitive(cn + "." + method + ":" + line));
				}
			}
		}else{
			// When tracing is disabled, the array holds this single placeholder element.
			stackTraceArray.add(new CompatibleJsonPrimitive("ENABLE_TRACING is false"));
		}
		return stackTraceArray;
	}
	
}
