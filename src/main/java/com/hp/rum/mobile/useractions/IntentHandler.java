package com.hp.rum.mobile.useractions;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.rmservice.RMSettings;

/**
 * Decides which started intents open an activity of this application and so start an async
 * operation for it.
 */
public class IntentHandler {

	/**
	 * True when the intent opens no activity of this app: a null intent, an explicit intent for
	 * another package, or an implicit intent (a store or browser link) that no activity of this app
	 * handles.
	 */
	public static boolean isIgnore(Intent intent) {
		if (intent == null) {
			return true;
		}
		Application app = RUMApplicationHook.getApp();
		String packageName = app != null ? app.getPackageName() : RMSettings.APP_PACKAGE_NAME;

		ComponentName component = intent.getComponent();
		if (component != null) {
			return !packageName.equals(component.getPackageName());
		}
		if (app == null) {
			return true;
		}
		ResolveInfo resolveInfo = app.getPackageManager().resolveActivity(intent, 0);
		return resolveInfo == null || resolveInfo.activityInfo == null
				|| !packageName.equals(resolveInfo.activityInfo.packageName);
	}
}
