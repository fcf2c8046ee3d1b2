package com.hp.rum.mobile.hooks.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.hp.rum.mobile.crashanalysis.CrashReportSender;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.uihooks.ActivityHooks;
import com.hp.rum.mobile.resourceutilization.ResourceUtilizationManager;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorService;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.useractions.ScreenContextManager;
import com.hp.rum.mobile.useractions.UASettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.ConfigUtils;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;
import com.hp.rum.mobile.utils.debug.httpserver.ConfigurationHttpServer;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Static hooks placed in the monitored Application and in the activities' resume, pause and stop.
 * The application's onCreate starts the agent; the activity hooks follow which screen is shown and
 * when the application goes to the background. Hooks called by the app catch every Throwable and
 * only log it, so monitoring errors never reach the app.
 */
public class RUMApplicationHook {

	/**
	 * The opt-out preference that the app's settings screen writes.
	 */
	private static final String HP_RUM_API_PREFERENCES_NAME = "HPUserMonitoring";
	private static final String HP_RUM_API_PREFERENCES_ENABLED = "enabled";

	private static volatile Application app = null;
	/**
	 * When the Application object was constructed: the start of the launch user action.
	 */
	private static volatile long applicationInitTime = 0;
	/**
	 * The Application whose onCreate has passed doNotInitTwice.
	 */
	private static Application initializedApp = null;

	/**
	 * Guards resumedActivities and the move into and out of the background.
	 */
	private static final Object lifecycleLock = new Object();
	/**
	 * Activities between resume and pause. Weak, so an activity that is never paused is not kept.
	 */
	private static final Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	private static volatile boolean inBackground = false;

	/**
	 * Called from the Application's constructor: keeps the application, before it has a context.
	 * A new Application object means a new process, so no activity state of an earlier one is
	 * kept.
	 */
	public static void onApplication_onInit(Application application) {
		app = application;
		applicationInitTime = System.currentTimeMillis();
		synchronized (lifecycleLock) {
			resumedActivities.clear();
			inBackground = false;
		}
	}

	/**
	 * Throws a RuntimeException when the application's own onCreate must be skipped: in the agent's
	 * service process, or when onCreate runs a second time for the same application.
	 */
	public static void doNotInitTwice(Application application) {
		if (app == null) {
			app = application;
		}
		boolean isServiceProcess = false;
		try {
			isServiceProcess = SystemHelpers.isHPRumServiceProcess();
		} catch (Throwable t) {
			RLog.logErrorWithException("Unable to tell the process, taking it as the application's", t);
		}
		if (isServiceProcess) {
			throw new RuntimeException("The application is not initialized in the monitoring service process");
		}
		synchronized (RUMApplicationHook.class) {
			if (initializedApp == application) {
				throw new RuntimeException("The application is already initialized");
			}
			initializedApp = application;
		}
	}

	/**
	 * Starts the agent after the application's own onCreate. Unless the user opted out of
	 * reporting: crash reporting, the monitoring service, the resource measurement and the launch
	 * user action; when the user opted out, reporting is blocked and the service is not started.
	 * Then the debug helpers, which do nothing outside debug builds and whose failure does not stop
	 * monitoring.
	 */
	public static void onApplication_onCreate(Application application) {
		app = application;
		try {
			RLog.log('i', "Starting monitoring of application %s", application.getPackageName());
			if (!isReportingEnabled(application)) {
				RLog.log('i', "Reporting is disabled by the user, blocking it");
				RUMMonitorServiceAPI.blockReporting();
			} else {
				if (RMSettings.ENABLE_CRASH_REPORT != 0) {
					initCrashReporting(application);
				}
				startMonitorService(application);
				ResourceUtilizationManager.getInstance().init(application);
				beginLaunchUserAction(application);
			}
		} catch (Throwable t) {
			RLog.logErrorWithException("Failed to start monitoring", t);
		}
		try {
			SystemHelpers.setProcessName();
			ConfigUtils.getFilePathFromApplicationContext(application);
			ConfigurationHttpServer.getInstance().startServer();
		} catch (Throwable t) {
			RLog.logErrorWithException("Failed to start the debug helpers", t);
		}
	}

	/**
	 * A resumed activity is a new screen, and its onResume starts like its onCreate and onStart.
	 * ActivityHooks.onActivityResumeEndHook follows after the activity's onResume.
	 */
	public static void onActivityResumed(Activity activity) {
		try {
			synchronized (lifecycleLock) {
				resumedActivities.add(activity);
			}
			ScreenContextManager.getInstance().setNewScreen(true);
			ActivityHooks.onActivityOnResumeStartHook(activity);
		} catch (Throwable t) {
			RLog.logErrorWithException("General Error", t);
		}
	}

	public static void onActivityPaused(Activity activity) {
		try {
			synchronized (lifecycleLock) {
				resumedActivities.remove(activity);
			}
			ScreenContextManager.getInstance().handleActivityPaused(activity);
		} catch (Throwable t) {
			RLog.logErrorWithException("General Error", t);
		}
	}

	/**
	 * The application goes to the background when an activity stops while none is resumed, unless
	 * the activity is only being recreated for a configuration change. The move is reported once:
	 * the background screen, the session's resource use and a background message.
	 */
	public static void onActivityStopped(Activity activity) {
		try {
			boolean goesToBackground;
			synchronized (lifecycleLock) {
				goesToBackground = !inBackground && resumedActivities.isEmpty() && !activity.isChangingConfigurations();
				if (goesToBackground) {
					inBackground = true;
				}
			}
			if (!goesToBackground) {
				return;
			}
			RLog.log('i', "Application went to background with the stop of %s", activity.getClass().getName());
			Application application = getApp() != null ? getApp() : activity.getApplication();
			ScreenContextManager.getInstance().handleBackground(activity);
			ResourceUtilizationManager.getInstance().handleBackground(application);
			UserAction background = buildApplicationUserAction(application, UASettings.BACKGROUND_GESTURE, "onActivityStopped");
			UserActionsManager.getInstance().sendBackgroundMessage(background);
		} catch (Throwable t) {
			RLog.logErrorWithException("General Error", t);
		}
	}

	public static Application getApp() {
		return app;
	}

	public static boolean isInBackground() {
		return inBackground;
	}

	/**
	 * Leaves the background. True only for the call that found the application there, so the
	 * reopen is handled once.
	 */
	static boolean returnFromBackground() {
		synchronized (lifecycleLock) {
			if (!inBackground) {
				return false;
			}
			inBackground = false;
			return true;
		}
	}

	/**
	 * Reads the opt-out flag, shared across processes; reporting is on unless the user turned it
	 * off.
	 */
	static boolean isReportingEnabled(Context context) {
		return context.getSharedPreferences(HP_RUM_API_PREFERENCES_NAME, Context.MODE_MULTI_PROCESS)
				.getBoolean(HP_RUM_API_PREFERENCES_ENABLED, RMSettings.IS_REPORTING_ENABLED_BY_DEFAULT);
	}

	/**
	 * The service is started as well as bound, because the bind passes no flags and so does not
	 * create it.
	 */
	static void startMonitorService(Application application) {
		RLog.log('d', "Starting and binding the monitoring service");
		application.startService(new Intent(application, RUMMonitorService.class));
		RUMMonitorServiceAPI.bindService(application);
	}

	/**
	 * A user action of the application itself (launch, reopen, background): the gesture names its
	 * control and context, and it starts and ends now.
	 */
	static UserAction buildApplicationUserAction(Application application, String gestureName, String hookName) {
		UserAction userAction = UAHookHelpers.getMessage(application.hashCode(), gestureName, Thread.currentThread(), hookName, null);
		userAction.setControlType(UASettings.APP_VISIBLE_TYPE);
		userAction.setControlName(gestureName);
		userAction.setControlId(gestureName);
		userAction.setContextType(UASettings.APP_VISIBLE_TYPE);
		userAction.setContextName(gestureName);
		userAction.setContextId(gestureName);
		return userAction;
	}

	/**
	 * ACRA collects the crash; the agent's sender either replaces ACRA's own senders or is added to
	 * them, as RMSettings.OVERRIDE_ACRA says.
	 */
	private static void initCrashReporting(Application application) {
		try {
			ACRA.init(application);
			// What the agent's sender reads from ACRA's report; the crashing thread is not among
			// ACRA's default fields.
			ACRA.getConfig().setCustomReportContent(new ReportField[] { ReportField.STACK_TRACE, ReportField.THREAD_DETAILS,
					ReportField.ANDROID_VERSION, ReportField.APP_VERSION_NAME, ReportField.APP_VERSION_CODE });
			CrashReportSender crashReportSender = InfraFactory.getCrashReportSender(application);
			ErrorReporter errorReporter = ACRA.getErrorReporter();
			if (SystemHelpers.enableOverrideAcra()) {
				errorReporter.setReportSender(crashReportSender);
			} else {
				errorReporter.addReportSender(crashReportSender);
			}
			RLog.log('i', "Crash reporting enabled");
		} catch (Throwable t) {
			RLog.logErrorWithException("Failed to enable crash reporting", t);
		}
	}

	/**
	 * The launch lasts from the Application's construction until the first screen is done; the
	 * first activity's lifecycle hooks link to it while it is the active user action.
	 */
	private static void beginLaunchUserAction(Application application) throws Throwable {
		UserActionsManager userActionsManager = UserActionsManager.getInstance();
		if (userActionsManager.checkAlreadyLaunched()) {
			RLog.log('d', "A launch user action already exists");
			return;
		}
		UserAction launch = buildApplicationUserAction(application, UASettings.LAUNCH_GESTURE, "onApplication_onCreate");
		if (applicationInitTime > 0) {
			launch.setStartTime(applicationInitTime);
		}
		userActionsManager.beginUserAction(launch);
	}
}
