/*
 * Tracks activity launches, lifecycle callbacks, back presses and preference interactions, and
 * ties them to user actions held by the UserActionsManager singleton through async operations. A
 * launch maps an activity key (class name plus intent flags) to a random UUID string in
 * activitiesMap and starts an async operation under that string. The onCreate, onStart and
 * onResume start hooks look that string up and process the operation, and the matching end hooks
 * end it. The onResume end hook removes the mapping once the operation is no longer processing. A
 * finish hook parks a UUID in activityConnectingAsync so that the next lifecycle lookup adopts it,
 * and operations are found by the hashCode of their UUID string.
 */
package com.hp.rum.mobile.hooks.uihooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.View;
import android.widget.TabHost;

import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.application.ApplicationHooks;
import com.hp.rum.mobile.useractions.IntentHandler;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.AsyncOperation;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.useractions.exceptions.UserActionException;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;
import com.hp.rum.mobile.utils.screen.ScreenLayoutManager;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and shared by every hook; activitiesMap is a concurrent map, while
 * activityConnectingAsync and backButtonCounter are plain static fields read and reset across
 * several methods.
 */
public class ActivityHooks
{

	/**
	 * Map of activity name to async object identifier
	 */
	public static Map<String, String> activitiesMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * forward the activity connecting to the async onResume/onStart/onCreate/onActivityResult (a random UUID string)
	 */
	public static String activityConnectingAsync = null;
	
	/**
	 * Counts onBackPressed begin hooks not yet matched by an end hook. A begin hook interrupts all
	 * user actions and clears activitiesMap only when this is zero, so a nested press keeps the
	 * state set up by the outer one.
	 */
	public static int backButtonCounter = 0;


	/**
	 * @param intents
	 */
	public static
	@HPHookReturningVoid
	void onStartActivitiesHook(Intent[] intents)
	{

		// Below API level 9 (GINGERBREAD) this hook does nothing; the same guard opens most hooks
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			RLog.log('i', "Caught invocation of startActivities(Intent[])");

			// this hook merely invokes the onStartActivityHook for the last
			// Intent in the array, consistent with the quote from the
			// documentation:
			// "The last activity in the array will always be
			// launched in the current task while the rest of the activities
			// will be launched in separate tasks."
			onStartActivityHook(intents[intents.length - 1]);

		} catch (Exception e)
		{
			// An empty array makes the index -1 and throws ArrayIndexOutOfBoundsException, and a
			// null array throws NullPointerException; both land here and are only logged.
			RLog.logErrorWithException("General Error", e);
		}
	}
	
	/**
	 * Reserves a fresh UUID string in activityConnectingAsync when an activity finishes, so the
	 * next lifecycle lookup in getAsyncOperation adopts that async, whichever activity comes up.
	 * The async is attached to the finishing activity's recorded user action when that action is
	 * not the current one; otherwise it is started on the current action, and the UUID is dropped
	 * if that start fails.
	 */
	public static
	@HPHookReturningVoid
	void onActivityOnFinishHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		
		try
		{
			// The key is the class name plus the intent flags, for example com.example.Main_0, so
			// the same class launched with other flags is a separate entry.
			String activityName = getActivityNameFromContext(thiz);
			RLog.log('i', "Invoked activity finish of activity : %s", activityName);

			// if there is already a process in the queue than ignore it
			if (activityConnectingAsync == null)
			{
				UserActionsManager uam = UserActionsManager.getInstance();
				// The UUID string itself is the async object; the manager indexes operations by
				// its hashCode, which is why the logs print the hash. A second finish before any
				// lookup keeps the first UUID, because the block is skipped while one is pending.
				activityConnectingAsync = UUID.randomUUID().toString();
				RLog.log('d', "connecting the next onResume/onStart/onCreate/onActivityResult to this user action using async hash = %s", activityConnectingAsync.hashCode());
				// Null when the finishing activity has no recorded user action, which sends
				// control to the else branch.
				Long uaId = uam.getUserActionsIdsByActivityName().get(activityName);
				UserAction currentActiveUserAction = uam.getCurrentActiveUserAction();
				// inflowing process for onResume will have a different UA, we
				// create a new async operation (which belong to the old user
				// action) and connect the inflow to the new user action later (
				// might not happen if there was no onCreate/onStart/onResume,
				// so we might start the next async operation
				if (uaId != null && ((currentActiveUserAction != null && uaId.longValue() != currentActiveUserAction.getId()) || currentActiveUserAction == null))
				{
					// Example: uaId is 7 and the active action has id 9, or there is no active
					// action at all; in both cases the async joins action 7 rather than the active
					// one.
					uam.createAsyncForSpecificUserAction(activityConnectingAsync, uaId);
				} else
				{
					// if fail to add to active user action just use the same
					// operation for onResume
					if (!uam.startAsyncOperation(activityConnectingAsync))
						activityConnectingAsync = null;
				}
			}
		} catch (Throwable e)
		{
			// Throwable, not just Exception, is caught, so even an Error raised while tracking
			// does not propagate out of this hook.
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Start hook for onCreate. getActivityNameFromContext and the later cast need thiz to be an
	 * Activity; any other Context ends in a logged ClassCastException.
	 */
	public static
	@HPHookReturningVoid
	void onActivityOnCreateStartHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			String activityName = getActivityNameFromContext(thiz);

			RLog.log('i', "Invoked activity onCreate of activity : " + activityName);

			onActivityCycleStartMethod((Activity) thiz, activityName);
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Shared by the onCreate, onStart and onResume start hooks. It first lets ApplicationHooks
	 * check for an app reopen and then links the activity to an async operation. Anything either
	 * step throws goes up to the calling hook's catch.
	 */
	private static void onActivityCycleStartMethod(Activity c, String activityName) throws Throwable
	{
		ApplicationHooks.onReopenAppConditionalHook(c, activityName);
		createAsyncForActivity(c, activityName);
	}

	public static
	@HPHookReturningVoid
	void onActivityOnStartStartHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{

			String activityName = getActivityNameFromContext(thiz);

			RLog.log('i', "Invoked activity onStart of activity : " + activityName);
			onActivityCycleStartMethod((Activity) thiz, activityName);
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Takes the same path as the onCreate and onStart start hooks, so an activity passing through
	 * all three may process its resolved async operation once per call.
	 */
	public static void onActivityOnResumeStartHook(Context thiz)
	{

		try
		{
			String activityName = getActivityNameFromContext(thiz);
			RLog.log('i', "Invoked activity onResume of activity : " + activityName);
			onActivityCycleStartMethod((Activity) thiz, activityName);
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}
	
	


	// called at the beginning of the application's onActivityResult
	public static
	@HPHookReturningVoid
	void onActivityOnActivityResultStartHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			String activityName = getActivityNameFromContext(thiz);

			RLog.log('i', "Invoked activity onActivityResult start in activity : %s", activityName);
			UserActionsManager uaManager = UserActionsManager.getInstance();
			// Uses the same lookup as the lifecycle hooks, so a result that arrives after another
			// activity finished picks up the pending activityConnectingAsync.
			AsyncOperation asyncOperation = getAsyncOperation(activityName, uaManager);

			if (asyncOperation != null)
			{
				// Processing here and ending in the end hook bracket the app's onActivityResult
				// body as work of the user action that owns the async.
				uaManager.processAsyncOperation(asyncOperation.getAsyncObjectInstanceInformation());
			}
			else
			{
				RLog.log('e', "Unable to process onActivityResult - couldn't find the async object");
			}
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	
	// called at the end of the application's onActivityResult
	public static
	@HPHookReturningVoid
	void onActivityOnActivityResultEndHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			String activityName = getActivityNameFromContext(thiz);

			RLog.log('i', "Invoked activity onActivityResult end in activity : %s", activityName);
			UserActionsManager uaManager = UserActionsManager.getInstance();
			AsyncOperation asyncOperation = getAsyncOperation(activityName, uaManager);

			if (asyncOperation != null)
			{
				// Ends the operation but keeps the activitiesMap entry; mappings are removed only
				// by onActivityResumeEndHook or cleared by an outermost back press.
				uaManager.endAsyncOperation(asyncOperation.getAsyncObjectInstanceInformation());
			}
			else
			{
				RLog.log('e', "Unable to end onActivityResult - couldn't find the async object");
			}
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}

	}

	/**
	 * If the activity already resolves to an async operation, that operation is processed.
	 * Otherwise the activity may be a tab content activity, for which a tab user action can be
	 * begun, or an unknown one. In both of those cases a fresh async is mapped, the active user
	 * action ended and the async processed.
	 */
	private static void createAsyncForActivity(Activity c, String activityName) throws Throwable
	{
		RLog.log('i', "in createAsyncForActivity with activity: %s", activityName);
		UserActionsManager uaManager = UserActionsManager.getInstance();
		AsyncOperation asyncOperation = getAsyncOperation(activityName, uaManager);

		if (asyncOperation != null)
		{
			UserAction userAction = asyncOperation.getUserAction();
			// A control name that is exactly "Navigate to " gets the activity's local class name
			// appended, e.g. "Navigate to ui.Settings". Once appended the name no longer matches,
			// so a later lifecycle call leaves it alone.
			if (userAction.getControlName().equals("Navigate to "))
				userAction.setControlName(userAction.getControlName() + c.getLocalClassName());
			uaManager.processAsyncOperation(asyncOperation.getAsyncObjectInstanceInformation());
		} else
		{
			// A hit means TabHooks recorded tab information under this activity key.
			TabInfo tabInfo = TabHooks.tabInfoMap.get(activityName);

			if (tabInfo != null)
			{
				// A tab action is built only when no user action is in process. If one is, the
				// activity instead gets its own async via startAsyncForActivity, which does
				// nothing when the activity is already mapped.
				if (!uaManager.isUserActionInProcess())
				{

					RLog.log('i', "there is no user action in process, maybe a tab activity...");
					String tabName = tabInfo.getName();
					String contextName = "";
					String context_id = "";
					String controlName = tabName;
					TabHost tabHost = tabInfo.getTabHost();
					boolean isPredefined = false;
					boolean hasPredefinedContextName = false;
					// Without a current tab view, names come from the activity's content root;
					// otherwise they come from the current tab view. In each case an SDK-provided
					// context name wins over a derived one and sets hasPredefinedContextName.
					if (tabHost == null || tabHost.getCurrentTabView() == null) {
						// A null result from findViewById throws NullPointerException here, which
						// ends the whole method in the calling hook's catch.
						View rootView =  c.findViewById(android.R.id.content).getRootView();
						context_id = NamingUtils.getContextId(rootView);
						contextName = NamingUtils.getSDKContextName(rootView);
						if (contextName == null || contextName.isEmpty()) {
							contextName = NamingUtils.getContextName(rootView);
						}
						else{
							hasPredefinedContextName = true;
						}
							
					}
					else{
						context_id = NamingUtils.getContextId(tabHost.getCurrentTabView().getRootView());
						contextName = NamingUtils.getSDKContextName(tabHost.getCurrentTabView());
						if (contextName == null || contextName.isEmpty()) {
							contextName = NamingUtils.getContextName(tabHost.getCurrentTabView().getRootView());
						}
						else{
							hasPredefinedContextName = true;
						}
						// Control name precedence: the SDK control name (which marks
						// isPredefined), then the accessible name if it is non-empty, else the tab
						// name from tabInfo.
						String accessibleName = NamingUtils.getSDKControlName(tabHost.getCurrentTabView());
						if (accessibleName == null || accessibleName.isEmpty()){
							accessibleName = NamingUtils.getAccessibleName(tabHost.getCurrentTabView());
							if (accessibleName != null && !accessibleName.isEmpty()){
								controlName = accessibleName;
							}
						}
						else{
							isPredefined = true;
							controlName = accessibleName;
						}
						
					}
					// Both names are required; if either is null no action is begun, but the tab
					// async below is still started.
					if (tabName != null && contextName != null)
					{
						Thread thread = Thread.currentThread();
						UserAction msg = new UserAction(thread, thread.getStackTrace(), "checkCurrentAndLastUserAction");
						// The action is instantaneous, because start and end time are the same
						// millisecond.
						long currTime = System.currentTimeMillis();
						msg.setStartTime(currTime);
						msg.setEndTime(currTime);
						msg.setControlName(controlName);
						if (isPredefined){
							// A predefined control name doubles as the control id; otherwise the
							// id is context.tab, e.g. "Home.Feed".
							msg.setControlId(msg.getControlName());
						}
						else
							msg.setControlId(contextName + "." + tabName);
					
						msg.setContextName(contextName);
						msg.setContextId(context_id);
						// A predefined context name also replaces the view-derived context id.
						if(hasPredefinedContextName) {
							msg.setHasPredefinedContextName(true);
							msg.setContextId(msg.getContextName());
						}
						msg.setControlType("tab");
						msg.setGestureName("Tap");

						uaManager.beginUserAction(msg);

					} else
					{
						RLog.log('e', "we're missing a pattern, no user action will be related to this activity");
					}
				} else
				{
					// no uaName probably an activity that does not belong to a
					// tab
					startAsyncForActivity(activityName);
				}
				// This second UUID is handed to TabInfo so the tab listener side can connect to
				// it. It is passed as a UUID object and is not put in activitiesMap.
				UUID tabAsync = UUID.randomUUID();
				uaManager.startAsyncOperation(tabAsync);

				tabInfo.setConnectingAsyncToListener(tabAsync);
			}
			// Runs for tab and non-tab activities alike whenever no async was found for the
			// activity.
			startAsyncEndUAProcessAsync(activityName, uaManager);
		}

	}

	/**
	 * Links a TabSpec to the activity its intent launches, provided TabHooks already knows the
	 * spec by its hashCode; unknown specs are only logged.
	 */
	public static
	@HPHookReturningVoid
	void shareIntentTag(TabHost.TabSpec tabSpec, Intent intent)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			if (TabHooks.tabsContentMap.containsKey(tabSpec.hashCode()))
				TabHooks.addSpecToActivityName(tabSpec.hashCode(), intent);
			else{
				RLog.log('e', "Unable to find tabHost for tabSpec(hash=%s), not connecting this tabspec to anything", tabSpec.hashCode());
			}
			RLog.log('i', "shareIntentTag has ended");
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}

	}

	/**
	 * start an async for the activity and end the user action process async
	 * 
	 * @param activityName
	 * @param uaManager
	 * @throws Throwable
	 */
	private static void startAsyncEndUAProcessAsync(String activityName, UserActionsManager uaManager) throws Throwable
	{
		// Order matters here: the async is mapped and started while the current action is still
		// active, then that action is ended, then the async is marked as processing.
		String asyncOperationObject = UUID.randomUUID().toString();
		RLog.log('d', "Mapping activity %s to asyncString with hash %s", activityName, asyncOperationObject.hashCode());
		// put overwrites any earlier mapping for the activity, unlike startAsyncForActivity, which
		// keeps the first one.
		activitiesMap.put(activityName, asyncOperationObject);
		uaManager.startAsyncOperation(asyncOperationObject);
		uaManager.endCurrentActiveUserAction();
		uaManager.processAsyncOperation(asyncOperationObject);


	}

	/**
	 * Resolution order: an existing activitiesMap entry wins and discards any pending
	 * activityConnectingAsync; otherwise a pending one is adopted and recorded as this activity's
	 * mapping; otherwise the result is null. After any call with a non-null name,
	 * activityConnectingAsync is null, so a pending connection is consumed by the first lookup.
	 */
	private static AsyncOperation getAsyncOperation(String activityName, UserActionsManager uaManager)
	{
		AsyncOperation asyncOp = null;
		if (activityName != null)
		{
			if (activitiesMap.containsKey(activityName))
			{
				// Example: activity A is already mapped to "x" while "y" is pending; "y" is
				// dropped and A resolves to "x".
				activityConnectingAsync = null;
			}
			RLog.log('d', "Searching asyncString for Activity: %s", activityName);
			// check if the activity is getting the onResume asyncOp ( checks if there was a previous activity finish)
			if (activityConnectingAsync != null)
			{
				activitiesMap.put(activityName, activityConnectingAsync);
				RLog.log('d', "Activity: %s is resuming after finish from the previous activity connecting to async hash = %s",activityName ,activityConnectingAsync.hashCode());
				asyncOp = getAsyncOperationFromAsyncObject(activityConnectingAsync, uaManager);

			} else
			{
				String asyncOperationObject = activitiesMap.get(activityName);
				if (asyncOperationObject != null)
				{
					RLog.log('d',"Activity: %s is mapped to async object hash = %s", activityName ,asyncOperationObject.hashCode());
					asyncOp = getAsyncOperationFromAsyncObject(asyncOperationObject, uaManager);

				} else
				{
					RLog.log('d', "Activity: %s has no mapping to any async object and not resuming after finish function", activityName);

				}
			}
		}
		return asyncOp;
	}

	/**
	 * Also clears activityConnectingAsync. Operations are keyed by the string's hashCode boxed as
	 * an Integer, matching the hashes logged elsewhere; a missing key yields null.
	 */
	private static AsyncOperation getAsyncOperationFromAsyncObject(String asyncOperationObject, UserActionsManager uaManager)
	{
		AsyncOperation asyncOperation = null;
		activityConnectingAsync = null;
		if (asyncOperationObject != null)
			asyncOperation = uaManager.getAsyncOperationsById().get(Integer.valueOf(asyncOperationObject.hashCode()));
		return asyncOperation;
	}

	/**
	 * An explicit intent yields the target class plus flags, e.g. com.example.Detail with flags
	 * 0x10000000 gives com.example.Detail_268435456. An implicit intent yields its bare action
	 * string, with no flag suffix, or null when it has no action.
	 */
	public static String getActivityNameFromIntent(Intent intent)
	{
		if (intent == null)
			return null;
		String activityName = null;
		if (intent.getComponent() != null)
			activityName = getActivityNameWithRespectToFlags(intent.getComponent().getClassName(), intent.getFlags());
		else
			// case activities which have no class name e.g : "com.android.contacts.action.INTERACTION_DETAIL"
			activityName = intent.getAction();
		return activityName;
	}

	/**
	 * Requires an Activity, since any other Context throws ClassCastException. The runtime class
	 * name is used, so a subclass gets its own key, and a missing intent counts as flags 0. For
	 * the launch mapping to be found, this key must equal the one built from the launching intent.
	 */
	public static String getActivityNameFromContext(Context context)
	{
		Intent intent = (((Activity) context).getIntent());
		String activityName = null;
		if (intent != null)
		{
			activityName = getActivityNameWithRespectToFlags(context.getClass().getName(), intent.getFlags());
		} else
		{
			activityName = getActivityNameWithRespectToFlags(context.getClass().getName(), 0);
		}
		return activityName;
	}

	/**
	 * Example: "com.example.Main" with flags 0 gives "com.example.Main_0".
	 */
	public static String getActivityNameWithRespectToFlags(String className, int flags)
	{
		return className + "_" + flags;
	}

	/**
	 * Intents that IntentHandler marks as ignored start nothing, and neither do intents whose name
	 * resolves to null.
	 */
	public static
	@HPHookReturningVoid
	void onStartActivityHook(Intent intent)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		try
		{
			boolean isIgnore = IntentHandler.isIgnore(intent);
			
			RLog.log('i', "Invoked activity start with isIgnore : " + isIgnore);
			if (!isIgnore)
			{
				String activityName = getActivityNameFromIntent(intent);
				if (activityName != null){
				
					RLog.log('i', "Invoked activity start is : " + activityName + " " + Arrays.toString(SystemHelpers.getStackTrace()));
					startAsyncForActivity(activityName);
				}
				else{
					RLog.log('e', "The activity name of this intent is null - unable to map the activity.");					
				}
			}
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Starts an async only for an unmapped activity. A second launch before the mapping is removed
	 * keeps the first UUID and starts nothing; the new UUID is generated even then and discarded.
	 */
	private static void startAsyncForActivity(String activityName) throws UserActionException
	{
		UserActionsManager uaManager = UserActionsManager.getInstance();
		String asyncOperationObject = UUID.randomUUID().toString();
		if (!activitiesMap.containsKey(activityName))
		{
			RLog.log('d', "Mapping activity %s to asyncString with hash %s", activityName, asyncOperationObject.hashCode());
			activitiesMap.put(activityName, asyncOperationObject);
			uaManager.startAsyncOperation(asyncOperationObject);
		} else
		{
			// this should not happen, maybe the function and the close
			// function are not symmetric
			RLog.log('w', "Something is starting this activity more than once or not removing the mapping correctly");
		}
	}

	/**
	 * Ends the activity's async without removing its mapping, so the later onStart and onResume
	 * calls still find it.
	 */
	public static
	@HPHookReturningVoid
	void onActivityOnCreateEndHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		try
		{
			String activityName = getActivityNameFromContext(thiz);
			RLog.log('i', "Ending onCreate of activity: " + activityName);
			onActivityCycleMethodEndHook(activityName);

		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Same as the onCreate end hook; the mapping stays for onResume.
	 */
	public static
	@HPHookReturningVoid
	void onActivityOnStartEndHook(Context thiz)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{

			String activityName = getActivityNameFromContext(thiz);
			RLog.log('i', "Ending onStart of activity: " + activityName);
			onActivityCycleMethodEndHook(activityName);
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Shared end path for onCreate, onStart and onResume. It resolves the async as
	 * getAsyncOperation does, ends it, and returns its instance information, or null when nothing
	 * was found, so onActivityResumeEndHook can decide whether to drop the mapping.
	 */
	private static AsyncOperation.AsyncObjectInstanceInformation onActivityCycleMethodEndHook(String activityName) throws Throwable
	{
		UserActionsManager uaManager = UserActionsManager.getInstance();
		AsyncOperation asyncOperation = getAsyncOperation(activityName, uaManager);
		AsyncOperation.AsyncObjectInstanceInformation asyncObjectInfo = null;
		if (asyncOperation != null)
		{
			asyncObjectInfo = asyncOperation.getAsyncObjectInstanceInformation();
			uaManager.endAsyncOperation(asyncObjectInfo);
		} else
			RLog.log('w', "there is no connected async operation to activity: %s", activityName);
		return asyncObjectInfo;
	}

	/**
	 * Final lifecycle end hook: it ends the async, records the current activity for screen layout
	 * tracking, and drops the mapping once the async is no longer processing.
	 */
	public static
	@HPHookReturningVoid
	void onActivityResumeEndHook(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			String activityName = getActivityNameFromContext(context);
			RLog.log('i', "Ending onResume of activity: " + activityName);
			
			UserActionsManager uaManager = UserActionsManager.getInstance();
			uaManager.updateCurrentAsyncOperationEndTime(System.currentTimeMillis());
			AsyncOperation.AsyncObjectInstanceInformation asyncOpObject = onActivityCycleMethodEndHook(activityName);
			// The resumed activity is handed over whether or not an async was found.
			ScreenLayoutManager.getInstance().setCurrentActivity((Activity) context);
			if (asyncOpObject != null){
				// end method & start async were made by the same Activity and from code generated by the same user action
				// we are only looking for that start/end pair - that's why we have to "pass"
				// the hash code of the object we used in the start.
			
				if (!uaManager.isAsyncStillProcessing(asyncOpObject.getHashCode()))
				{
					// While the async is still processing, the mapping is kept so a later
					// lifecycle call of this activity still resolves it. Once it is dropped, the
					// next launch of the activity can map a fresh async.
					RLog.log('d', "removing mapping for activity: " + activityName);
					activitiesMap.remove(activityName);
				}
			}

		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}

	}

	/**
	 * Builds a Back user action for the activity and begins it. The outermost press first
	 * interrupts every user action and clears all activity mappings, so in-flight launches lose
	 * their async link.
	 */
	public static
	@HPHookReturningVoid
	void onBackPressedBeginHook(Activity activityThis)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		
		try
		{
			RLog.log('i', "Invoked activity onBackPressedBeginHook");
			UserActionsManager uaManager = UserActionsManager.getInstance();
			if (backButtonCounter == 0){
				uaManager.interruptAllUserActions();
				activitiesMap.clear();
			}
			// The counter rises here and falls only in onBackPressedEndHook, so begin and end
			// calls must pair up for the next press to reset state.
			backButtonCounter++;
			String activityName = getActivityNameFromContext(activityThis);
			RLog.log('i', "activity name: %s", activityName);
			// The action is keyed by the activity's hashCode and classified with the activity
			// name.
			UserAction backUA = UAHookHelpers.getMessage(activityThis.hashCode(), "Tap",
					Thread.currentThread(), "onBackPressedHook", ClassificationHook.buildClassificationObjects("onBackPressedHook", null, null, activityName));
			String contextName = null;
			// The context name prefers the decor root view; without a window or decor view it is
			// derived from the activity itself. A predefined SDK name is flagged in either case.
			if (activityThis.getWindow() != null && activityThis.getWindow().getDecorView()!=null && activityThis.getWindow().getDecorView().getRootView()!=null) {
				contextName = NamingUtils.getSDKContextName(activityThis.getWindow().getDecorView().getRootView());
				if (contextName == null || contextName.isEmpty()) {
					contextName = NamingUtils.getContextName(activityThis.getWindow().getDecorView().getRootView());
				}
				else{
					backUA.setHasPredefinedContextName(true);
				}
			}
			else {
				contextName = NamingUtils.getSDKContextName(activityThis);
				if (contextName == null || contextName.isEmpty()) {
					contextName = NamingUtils.getContextName(activityThis);
				}
				else{
					backUA.setHasPredefinedContextName(true);
				}
			}
			backUA.setContextName(contextName);
			backUA.setFlags(getFlags(activityThis));
			backUA.setContextType(activityThis.getClass().getName());
			backUA.setContextId(activityThis.getClass().getName());
			// With a predefined context name, id and type become that name with spaces turned to
			// underscores, e.g. "My Cart" becomes "My_Cart"; otherwise both stay the class name.
			if(backUA.getHasPredefinedContextName()) {
				backUA.setContextId(backUA.getContextName().replace(" ", "_"));
				backUA.setContextType(backUA.getContextName().replace(" ", "_"));
			}
			backUA.setControlName("Back");
			backUA.setControlType("Back");
			uaManager.beginUserAction(backUA);
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Lowers the back counter and ends the active user action, which the begin hook started as the
	 * Back action.
	 */
	public static
	@HPHookReturningVoid
	void onBackPressedEndHook()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		try
		{
			RLog.log('i', "Invoked onBackPressedEndHook");
			backButtonCounter--;
			UserActionsManager.getInstance().endCurrentActiveUserAction();
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Walks groups depth-first, so nested screens and categories get listeners too, as does the
	 * group itself. Existing listeners are kept: only a preference with no click or change
	 * listener gets the tracking one.
	 */
	public static void setPreferenceListener(Preference preference)
	{
		try
		{
			if (preference instanceof PreferenceGroup)
			{
				PreferenceGroup group = (PreferenceGroup) preference;
				for (int i = 0; i < group.getPreferenceCount(); i++)
				{
					setPreferenceListener(group.getPreference(i));
				}
			}

			if (preference.getOnPreferenceClickListener() == null)
			{
				RLog.log('d', "Adding OnPreferenceClickListener");
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{

					public boolean onPreferenceClick(Preference preference)
					{
						onPreferenceClickHook(this, preference);
						
						// Each tracked event ends its user action right after the hook begins it.
						UAHookHelpers.onUserActionEndHook();
						// Returning false leaves the click unhandled, so the preference's default
						// click behavior still runs.
						return false;
					}
				});
			}
			// in case the preference has no onPreferenceChange listener
			if (preference.getOnPreferenceChangeListener() == null)
			{
				RLog.log('d', "Adding OnPreferenceChangeListener");
				preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{

					public boolean onPreferenceChange(Preference preference, Object newValue)
					{
						onPreferenceChangeHook(this, preference, newValue);
						
						UAHookHelpers.onUserActionEndHook();
						// Returning true accepts the new value, so the preference is still
						// persisted.
						return true;
					}
				});
			}
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	public static
	@HPHookReturningVoid
	void checkPreferencesListener(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		try
		{
			// The context must be a PreferenceActivity, or the cast fails and is logged. A null
			// root screen leaves nothing to walk.
			PreferenceActivity PreferenceThis = (PreferenceActivity) context;

			PreferenceScreen root = PreferenceThis.getPreferenceScreen();
			if (root != null)
				for (int i = 0; i < root.getPreferenceCount(); i++)
				{
					setPreferenceListener(root.getPreference(i));
				}
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * Builds a Tap user action for a preference and begins it. Control type and name come from a
	 * chain of independent instanceof checks, and each can overwrite what an earlier one set,
	 * since for example ListPreference also extends DialogPreference.
	 */
	public static void onPreferenceUserAction(Object listener, Preference preference, Object newValue, String hook)
	{
		try
		{
			UserAction msg = UAHookHelpers.getMessage(preference.hashCode(), "Tap",
					Thread.currentThread(), hook, ClassificationHook.buildClassificationObjects(hook,
							listener.getClass().getName(), null, preference, newValue));
			String cName = "";
			String cType = "";
			String gestureProps = "";
			if (preference instanceof CheckBoxPreference)
			{
				CheckBoxPreference tempPreference = (CheckBoxPreference) preference;
				if (newValue != null)
				{
					// On a change the new Boolean is written to the box before it is read back, so
					// ON/OFF reflects the new state; a non-Boolean value throws ClassCastException
					// into the catch.
					tempPreference.setChecked((Boolean) newValue);
					if (tempPreference.isChecked())
						gestureProps = "ON";
					else
						gestureProps = "OFF";
				}
				cName = preference.getTitle().toString();
				cType = "CheckBox";
			}// the following check will catch AlarmList/NotificationList
				// preferences
			if (preference instanceof RingtonePreference)
			{
				if (newValue != null)
				{
					// The new value is a ringtone URI, and that ringtone's title becomes the
					// control name.
					Uri uri = Uri.parse(newValue.toString());
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), uri);
					cName = ringtone.getTitle(preference.getContext());
				} else
					cName = preference.getTitle().toString();
				cType = "ListItems";
			}
			if (preference instanceof ListPreference)
			{
				ListPreference tempPreference = (ListPreference) preference;
				if (newValue != null)
				{
					// Maps the new stored value to its display entry, e.g. values [1, 2] with
					// entries [Daily, Weekly] and new value "2" give "Weekly". With no match
					// gestureProps stays empty, and a click without a value uses the title.
					for (int i = 0; i < tempPreference.getEntryValues().length; i++)
					{
						if (tempPreference.getEntryValues()[i].equals(newValue.toString()))
						{
							gestureProps = tempPreference.getEntries()[i].toString();
							break;
						}
					}
				} else
					gestureProps = preference.getTitle().toString();
				// The chosen entry or title is appended to the control id, e.g. id.Weekly.
				msg.setControlId(msg.getControlId() + "." + gestureProps);
				cType = "Menu";
			}
			if (preference instanceof EditTextPreference)
			{
				EditTextPreference tempPreference = (EditTextPreference) preference;
				// A change of an EditTextPreference counts as a button press, while a click counts
				// as opening a menu named by the title.
				if (hook.equals("onPreferenceChangeHook"))
				{
					cType = "button";
				} else
				{
					gestureProps = tempPreference.getTitle().toString();
					msg.setControlId(msg.getControlId() + "." + gestureProps);
					cType = "Menu";
				}
			}
			// Menu types keep cName as already set. Other types get a name: a dialog's positive
			// button text, with type button, when nothing else named a change. An empty type then
			// defaults to Menu.
			if (!cType.equals("Menu"))
			{
				if (cName.equals("") && hook.equals("onPreferenceChangeHook") && preference instanceof DialogPreference
						&& !((DialogPreference) preference).getPositiveButtonText().equals(""))
				{
					DialogPreference tempPreference = (DialogPreference) preference;
					cName = tempPreference.getPositiveButtonText().toString();
					cType = "button";
				}
				if (cType.equals(""))
					cType = "Menu";
				// Every non-word character becomes a space before formatting, e.g. "Wi-Fi" becomes
				// "Wi Fi".
				cName = cName.replaceAll("\\W", " ");
				cName = UAHookHelpers.getNameFormat(cName);
			}
			msg.setControlName(cName);

			msg.setContextId(preference.getContext().getClass().getName());
			msg.setFlags(getFlags(preference.getContext()));
			msg.setControlType(cType);
			
			String contextName = null;
			// Requires the preference's context to be an Activity that has a content view.
			View rootView = ((Activity)preference.getContext()).findViewById(android.R.id.content).getRootView();
			contextName = NamingUtils.getSDKContextName(rootView);
			if (contextName == null || contextName.isEmpty()) {
				contextName = NamingUtils.getContextName(rootView);
			}
			else{
				msg.setHasPredefinedContextName(true);
			}
			msg.setContextName(contextName);
			
			msg.setContextType(preference.getContext().getClass().getName());
			msg.setGestureProps(gestureProps);
			// As with the Back action, a predefined context name becomes id and type with spaces
			// replaced by underscores.
			if(msg.getHasPredefinedContextName()) {
				msg.setContextId(msg.getContextName().replace(" ", "_"));
				msg.setContextType(msg.getContextName().replace(" ", "_"));
			}
			
			UserActionsManager.getInstance().beginUserAction(msg);

		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}
	}

	/**
	 * A ListPreference change is tracked only when the new value is a String different from the
	 * stored one, and any other type is tracked. Example: stored "1" with new "1" returns without
	 * an action, while new "2" is tracked. When the key has no stored value, the comparison is
	 * against the literal default passed to getString.
	 */
	public static
	@HPHookReturningVoid
	void onPreferenceChangeHook(Object listener, Preference pref, Object newValue)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		try
		{
			// the following check will find that this was not a real change and
			// avoid considering is as user action if it is not
			if (!((newValue instanceof String) && (!pref.getSharedPreferences().getString(pref.getKey(), "def is null").equals(newValue)))
					&& (pref instanceof ListPreference))
			{
				// noop
				return;
			} else
			{
				RLog.log('i', "Instrumenting start of onPreferenceChange(Preference preference,Object object)");
				onPreferenceUserAction(listener, pref, newValue, "onPreferenceChangeHook");
			}
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}

	}

	/**
	 * Check box clicks are skipped here; their ON/OFF state is recorded only through the change
	 * hook, where newValue is set.
	 */
	public static
	@HPHookReturningVoid
	void onPreferenceClickHook(Object listener, Preference pref)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;

		try
		{
			if (pref instanceof CheckBoxPreference)
				return;
			RLog.log('i', "Instrumenting start of onPreferenceClick(Preference preference)");
			onPreferenceUserAction(listener, pref, null, "onPreferenceClickHook");
		} catch (Throwable e)
		{
			RLog.logErrorWithException("General Error", e);
		}

	}

	/**
	 * Returns the launching intent's flags for an Activity that has an intent, else 0, matching
	 * the suffix used in activity keys.
	 */
	public static int getFlags(Context context)
	{
		int flags = 0;
		if (context instanceof Activity)
		{
			Activity temp = (Activity) context;
			if (temp.getIntent() != null)
				flags = temp.getIntent().getFlags();
		}
		return flags;
	}
}
