package com.hp.rum.mobile.hooks.application;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.hp.rum.mobile.resourceutilization.ResourceUtilizationManager;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.useractions.UASettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.RLog;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-level hooks: which app framework the monitored app is built on, and the return of the
 * application from the background.
 */
public class ApplicationHooks {

	/**
	 * Framework name to the answer, so the manifest is read once per name.
	 */
	private static final Map<String, Boolean> frameworksUsed = new ConcurrentHashMap<String, Boolean>();

	/**
	 * True when the application class or an activity declared in the app's manifest lives in a
	 * package named after the framework, compared without case: "KonyLabs" matches an activity
	 * "com.konylabs.android.Main". False while the application is not known yet.
	 */
	public static boolean isFrameworkUsed(String frameworkName) {
		if (frameworkName == null || frameworkName.length() == 0) {
			return false;
		}
		Boolean used = frameworksUsed.get(frameworkName);
		if (used != null) {
			return used;
		}
		Application application = RUMApplicationHook.getApp();
		if (application == null) {
			return false;
		}
		String name = frameworkName.toLowerCase(Locale.US);
		boolean found = application.getClass().getName().toLowerCase(Locale.US).contains(name);
		try {
			PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (!found && packageInfo.activities != null) {
				for (ActivityInfo activityInfo : packageInfo.activities) {
					if (activityInfo.name != null && activityInfo.name.toLowerCase(Locale.US).contains(name)) {
						found = true;
						break;
					}
				}
			}
		} catch (Throwable t) {
			RLog.logErrorWithException("Unable to read the declared activities", t);
		}
		RLog.log('d', "framework %s used: %s", frameworkName, found);
		frameworksUsed.put(frameworkName, found);
		return found;
	}

	/**
	 * Run when an activity's onCreate, onStart or onResume begins. Only when the application comes
	 * back from the background: the monitoring service is started and bound again and told of the
	 * reopen, resource measurement starts a new session, and a "Reopen" user action begins unless a
	 * launch or reopen is still being measured. When the user has opted out meanwhile, reporting is
	 * blocked instead.
	 */
	public static void onReopenAppConditionalHook(Activity activity, String activityName) {
		try {
			if (!RUMApplicationHook.returnFromBackground()) {
				return;
			}
			RLog.log('i', "Application reopened with activity: %s", activityName);
			Application application = RUMApplicationHook.getApp() != null ? RUMApplicationHook.getApp() : activity.getApplication();
			RUMApplicationSharedPreferences.setBackgroundMsgSent(application, false);

			if (!RUMApplicationHook.isReportingEnabled(application)) {
				RLog.log('i', "Reporting is disabled by the user, blocking it");
				RUMMonitorServiceAPI.blockReporting();
				return;
			}
			RUMApplicationHook.startMonitorService(application);
			RUMMonitorServiceAPI.sendApplicationReopenMessage();
			ResourceUtilizationManager.getInstance().init(application);

			UserActionsManager userActionsManager = UserActionsManager.getInstance();
			UserAction launchReopen = userActionsManager.getLaunchReopenUserAction();
			if (launchReopen != null) {
				RLog.log('d', "%s user action is still measured, no reopen user action begins", launchReopen.getGestureName());
				return;
			}
			UserAction reopen = RUMApplicationHook.buildApplicationUserAction(application, UASettings.REOPEN_GESTURE, "onReopenAppConditionalHook");
			userActionsManager.beginUserAction(reopen);
		} catch (Throwable t) {
			RLog.logErrorWithException("General Error", t);
		}
	}
}
