/*
 * Records taps on Android tabs as user actions for the UserActionsManager. The spec-creation hook
 * makes each TabSpec. addSpecToActivityName stores the activity name of an intent under a spec's
 * hash, and addTabHook then links that spec's tag to the activity and a TabInfo. While a tab is
 * being added, CURRENTLY_ADDING_TAB keeps the tab-change hooks from starting actions.
 * onTabChangedHook starts an action named from the tab's view, image or tag, and
 * onUserActionEndHookFromTabListener closes it; both also handle an async operation id held in
 * TabInfo. checkTabHostListener installs its own listener when a TabActivity's host has none, and
 * onTabSelectedHook names tabs reached through a reflective getText call.
 */
package com.hp.rum.mobile.hooks.uihooks;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.HPHookReplacerMethod;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TabHooks {
	// Set while addTab is running, so that a tab change caused by adding a
	// tab does not start a new user action.
	public static boolean CURRENTLY_ADDING_TAB = false;

	// Maps tabSpecHash to activity name

	private static ConcurrentHashMap<Integer, String> specToActivityNameMapping = new ConcurrentHashMap<Integer, String>();
	/**
	 * Key and value are both the spec's hash. It is filled only by connectTabAndTabHost, on
	 * Gingerbread and above.
	 */
	static Map<Integer, Integer> tabsContentMap = new ConcurrentHashMap<Integer, Integer>();

	/**
	 * Keyed by activity name and filled in addTabHook. The change and end hooks assume every
	 * activity name found through a tag has an entry here.
	 */
	public static Map<String, TabInfo> tabInfoMap = new ConcurrentHashMap<String, TabInfo>();

	/**
	 * Starts true and is set false by the listener that checkTabHostListener installs. No code
	 * here sets it back, so async handling stops once that listener has fired.
	 */
	private static boolean fromUserListenerCode = true;

	/**
	 * Both branches create the spec the same way; only Gingerbread and above also record its hash.
	 * A failure while recording is logged, and the spec is still returned.
	 */
	@HPHookReplacerMethod
	public static TabHost.TabSpec connectTabAndTabHost(TabHost host, String tabName) {
		TabHost.TabSpec spec;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			// A smaller SDK version
			spec = host.newTabSpec(tabName);
		} else {
			spec = host.newTabSpec(tabName);
			try {
				RLog.log('d', "adding newTabSpec(hash=%s) to tabHost(hash=%s)", spec.hashCode(), host.hashCode());
				tabsContentMap.put(spec.hashCode(), spec.hashCode());
			} catch (Throwable ex) {
				RLog.logErrorWithException("General Error", ex);
			}
		}

		return spec;
	}

	/*
	 * Ends the async operation linked to the changed tab and closes the
	 * active user action.
	 */
	@HPHookReturningVoid
	public static void onUserActionEndHookFromTabListener(Object tabListener, String tabId) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			RLog.log('i', "Instrumenting end of UserAction");
			try {
				// Retrieves the activity name of the tab
				String tabActivityName = tabTagToTabActivityMap.get(tabId);
				if (tabActivityName != null) {
					RLog.log('i', "activityName is not null");
					TabInfo tabInfo = tabInfoMap.get(tabActivityName);
					// If tabInfoMap has no entry, this throws. The error is logged and the user
					// action below is not ended either.
					UUID asyncObjectOfTabChange = tabInfo.getConnectingAsyncToListener();
					RLog.log('i', "getConnectingAsyncToListener: %s, fromUserListenerCode: %s", asyncObjectOfTabChange,
							fromUserListenerCode);
					// The stored id is cleared whenever a tab change or addition is under way. The
					// async operation is ended only when the listener is user code.
					boolean isInTabChange = (asyncObjectOfTabChange != null || CURRENTLY_ADDING_TAB);
					if (isInTabChange) {
						if (fromUserListenerCode) {
							UserActionsManager.getInstance().endAsyncOperation(asyncObjectOfTabChange);
						}
						RLog.log('i', "setting asyncObjectOfTabChange to null");
						tabInfo.setConnectingAsyncToListener(null);
					}

				}

				UserActionsManager instance = UserActionsManager.getInstance();

				// During addTab no action was started, so none is closed. Otherwise the end time
				// is stamped as now before ending.
				if (!CURRENTLY_ADDING_TAB && instance.isUserActionInProcess()) {
					instance.updateCurrentActiveUserActionEndTime(System.currentTimeMillis());
					instance.endCurrentActiveUserAction();
				}
			} catch (Throwable ex) {
				RLog.logErrorWithException("General Error", ex);

			}
		}

	}

	/*
	 * Attaches the activity name of the intent to a tab spec.
	 */
	static void addSpecToActivityName(int specHash, Intent intent) {
		RLog.log('i', "adding spac %s with intent %s ", specHash, intent.hashCode());
		specToActivityNameMapping.put(specHash, ActivityHooks.getActivityNameFromIntent(intent));
	}

	// Maps tab tag to activity name
	private static ConcurrentHashMap<String, String> tabTagToTabActivityMap = new ConcurrentHashMap<String, String>();

	@HPHookReturningVoid
	public static void onTabChangedHook(Object tabListener, String tabIdFromListener) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				RLog.log('i', "Instrumenting start of onTabChanged(String tabId), tabId:%s", tabIdFromListener);
				if (CURRENTLY_ADDING_TAB) {
					RLog.log('d',
							"CURRENTLY_ADDING_TAB = true - this is not a new user action, just setting current tab, preventing it from starting a new user action");
				} else {
					// A stored async id means the change came from code rather than a tap. It is
					// processed, for user listeners only, and no action begins. The id is left set
					// here for the end hook to clear.
					String tabActivityName = tabTagToTabActivityMap.get(tabIdFromListener);
					if (tabActivityName != null) {
						RLog.log('i', "activityName is not null");
						TabInfo tabInfo = tabInfoMap.get(tabActivityName);
						UUID asyncObject = tabInfo.getConnectingAsyncToListener();
						RLog.log('i', "getConnectingAsyncToListener: %s, fromUserListenerCode: %s", asyncObject,
								fromUserListenerCode);
						if (asyncObject != null) {
							if (fromUserListenerCode) {
								UserActionsManager.getInstance().processAsyncOperation(asyncObject);
							}

							RLog.log('i', "setting asyncObjectOfTabChange to null");
							RLog.log('i',
									"onTabChangedHook was activated from setCurrentTab or addTab, this is not a new user action.");
							return;
						}
					}

					TabHost tabHost;
					// The installed listener passes the host itself. Any other listener has its
					// fields searched by getTabHost.
					if (tabListener instanceof TabHost) {
						tabHost = (TabHost) tabListener;
					} else {
						tabHost = getTabHost(tabListener);
					}
					String tabViewName = "";
					UserAction currentMessage;
					String contextName;
					if (tabHost != null) {
						// create the default message object
						currentMessage = UAHookHelpers.getMessage(tabHost.hashCode(), "Tap", Thread.currentThread(),
								"onTabChangedHook", ClassificationHook.buildClassificationObjects("onTabChangedHook",
										tabListener.getClass().getName(), null, tabListener, tabIdFromListener));

						View currentView = tabHost.getCurrentTabView();
						View rootView = currentView.getRootView();
						// A non-empty SDK context name is marked as predefined. Otherwise the name
						// is derived from the root view.
						contextName = NamingUtils.getSDKContextName(tabHost.getCurrentTabView());

						if ((contextName != null) && (!contextName.isEmpty())) {
							currentMessage.setHasPredefinedContextName(true);
						} else {
							contextName = NamingUtils.getContextName(rootView);
						}

					} else {
						// With no host, the listener itself supplies the hash, the context name
						// and, at the context-id step, the id.
						currentMessage = UAHookHelpers.getMessage(tabListener.hashCode(), "Tap",
								Thread.currentThread(), "onTabChangedHook",
								ClassificationHook.buildClassificationObjects("onTabChangedHook",
										tabListener.getClass().getName(), null, tabListener, tabIdFromListener));

						contextName = NamingUtils.getSDKContextName(tabListener);

						if ((contextName != null) && (!contextName.isEmpty())) {
							currentMessage.setHasPredefinedContextName(true);
						} else {
							contextName = NamingUtils.getContextName(tabListener);
						}
					}

					// An empty tag or one containing "tab" counts as generic. With a host, the name is
					// then taken from the tab view's image, or from its first ImageView child.
					if (tabHost != null && (tabIdFromListener.contains("tab") || tabIdFromListener.equals(""))) {
						View v;
						v = tabHost.getCurrentTabView();
						if (v instanceof ImageView) {
							// For example, a tag "tab1" is replaced by the image's resource name.
							// The check is case-sensitive, so "Tab1" keeps its tag.
							tabIdFromListener = UAHookHelpers.getImageResourceName(((ImageView) v).getDrawable());
						} else if (v instanceof ViewGroup) {
							ViewGroup vg = (ViewGroup) v;
							for (int i = 0; i < vg.getChildCount(); ++i) {
								View childView = vg.getChildAt(i);
								if (childView instanceof ImageView) {
									tabIdFromListener = UAHookHelpers.getImageResourceName(((ImageView) childView)
											.getDrawable());
									break;
								}

							}
						}

						// An SDK control name is marked as predefined, with the accessible name as
						// the fallback. If both are empty, tabViewName stays "".
						String controlName = NamingUtils.getSDKControlName(v);

						if (controlName != null && !controlName.isEmpty()) {
							tabViewName = controlName;
							currentMessage.setHasPredefinedControlName(true);
						} else {
							controlName = NamingUtils.getAccessibleName(v);
							if (controlName != null && !controlName.isEmpty()) {
								tabViewName = controlName;
							}
						}

					}
					// This is checked again after the image lookup. A still-generic tag goes to
					// UAHookHelpers.getTab, then to the listener's simple class name if it is
					// empty. With no host, "tab1" stays "tab1". A null tag throws and no action
					// begins.
					if (tabIdFromListener.equals("") || tabIdFromListener.contains("tab")) {
						if (tabHost != null) {
							tabIdFromListener = UAHookHelpers.getTab(tabHost);
						}
						if (tabIdFromListener.equals("")) {
							tabIdFromListener = tabListener.getClass().getSimpleName();
						}

					}

					// The view's control name wins over the tag-derived name.
					currentMessage.setControlName((!tabViewName.isEmpty()) ? tabViewName : tabIdFromListener);
					currentMessage.setControlType("tab");
					currentMessage.setContextId(NamingUtils.getContextId(tabHost != null ? tabHost : tabListener));
					currentMessage.setContextName(contextName);
					currentMessage.setContextType(tabListener.getClass().getName());
					if (tabHost != null) {
						// Debug Bridge
						if (RMSettings.CAPTURE_MODE) {
							DebugBridge.NameValidatorCapture(tabHost.getCurrentTabView(),
									currentMessage.getControlName(), currentMessage.getContextName(),
									currentMessage.getControlType());
						}
					}
					// Predefined names replace spaces with underscores and overwrite the id and
					// type set above, so "Home Screen" becomes "Home_Screen".
					if (currentMessage.getHasPredefinedContextName()) {
						currentMessage.setContextId((currentMessage.getContextName().replace(" ", "_")));
						currentMessage.setContextType((currentMessage.getContextName().replace(" ", "_")));
					}

					if (currentMessage.getHasPredefinedControlName()) {
						currentMessage.setControlId((currentMessage.getControlName().replace(" ", "_")));
					}

					UserActionsManager manager = UserActionsManager.getInstance();
					manager.beginUserAction(currentMessage);
				}
			} catch (Throwable e) {
				RLog.logErrorWithException("General Error", e);

			}

		}

	}

	@HPHookReturningVoid
	public static void checkTabHostListener(Context tabActivity) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			Object currentListener = null;

			try {
				TabActivity tabActivityTabHost = (TabActivity) tabActivity;

				TabHost tabHost = tabActivityTabHost.getTabHost();
				if (tabHost != null) {
					// The framework's private listener field is read by reflection. If it is
					// absent, the exception is caught and nothing is installed.
					Field field = tabHost.getClass().getDeclaredField("mOnTabChangeListener");
					field.setAccessible(true);
					currentListener = field.get(tabHost);
				}
				// A listener is installed only when none exists, so a listener the app has set is
				// never replaced.
				if (currentListener == null) {

					tabActivityTabHost.getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

						@Override
						public void onTabChanged(String tabId) {

							// this listener is not part of the user's code
							fromUserListenerCode = false;

							// Passing the host skips the field search. The action then ends at
							// once, in the same callback.
							TabHooks.onTabChangedHook(tabActivityTabHost.getTabHost(), tabId);
							UAHookHelpers.onUserActionEndHook();
						}
					});

				}

			} catch (Throwable ex) {

				RLog.logErrorWithException("General Error", ex);
			}

		}

	}

	@HPHookReturningVoid
	public static void onTabSelectedHook(Object listener, Object tab, Object fragmentTransaction) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			RLog.log('i', "Instrumenting start of onTabSelected(Tab tab,FragmentTransaction fragment)");
			try {
				// getMethod finds only a public getText. Without one, the exception is logged and
				// no action starts.
				Method method = tab.getClass().getMethod("getText");
				method.setAccessible(true);

				String controlName;
				Object tabText = method.invoke(tab);
				// create the default message object
				UserAction currentMessage = UAHookHelpers.getMessage(tab.hashCode(), "Tap", Thread.currentThread(),
						"onTabSelectedHook",
						ClassificationHook.buildClassificationObjects("onTabSelectedHook", listener.getClass().getName(),
								null, listener, tab, fragmentTransaction));

				// If getText returns null, the tab's toString gives the name.
				if (tabText != null) {
					controlName = tabText.toString();
				} else {
					controlName = tab.toString();
				}
				currentMessage.setControlName(controlName);
				currentMessage.setControlType("tab");
				currentMessage.setContextId((NamingUtils.getContextId(tab)));
				String currentContext;
				// A listener that is a Context is treated as an Activity; any other Context fails
				// the cast and is logged. Naming uses the root of the content view.
				if (listener instanceof Context) {
					Context context = (Context) listener;
					Activity activity = (Activity) context;
					View v = activity.findViewById(android.R.id.content);
					View rootView = v.getRootView();
					currentContext = NamingUtils.getSDKContextName(rootView);
					if (currentContext != null && !currentContext.isEmpty()) {
						currentMessage.setHasPredefinedContextName(true);
					} else {
						currentContext = NamingUtils.getContextName(rootView);
					}

				} else {

					currentContext = NamingUtils.getSDKContextName(listener);

					if (currentContext != null && !currentContext.isEmpty()) {
						currentMessage.setHasPredefinedContextName(true);
					} else {
						currentContext = NamingUtils.getContextName(listener);
					}
				}

				currentMessage.setContextName(currentContext);

				if (currentMessage.getHasPredefinedContextName()) {
					currentMessage.setContextId((currentMessage.getContextName().replace(" ", "_")));
					currentMessage.setContextType(currentMessage.getContextName().replace(" ", "_"));
				}

				// This runs after the predefined-name step, so the context type ends as the
				// listener's class name in every case.
				currentMessage.setContextType(listener.getClass().getName());
				UserActionsManager manager = UserActionsManager.getInstance();
				manager.beginUserAction(currentMessage);
			} catch (Throwable ex) {

				RLog.logErrorWithException("General Error", ex);

			}
		}
	}

	/**
	 * Every declared field is examined in turn until one yields a host. The result is null if
	 * nothing matched or an error was logged.
	 */
	public static TabHost getTabHost(Object tabListener) {
		Field[] fields;
		TabHost tabHost = null;

		try {
			fields = tabListener.getClass().getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				// Static fields are read as well, since get ignores the receiver for them. A null
				// field value still goes to getInstanceOfType. tabHost is reassigned on each pass,
				// and the loop stops at the first host found.
				Object fieldObject = field.get(tabListener);
				if (fieldObject != null
						&& UAHookHelpers.isInstanceOfType(fieldObject.getClass(), "android.app.TabActivity")) {
					TabActivity tabActivity = (TabActivity) fieldObject;
					tabHost = tabActivity.getTabHost();
				} else {
					tabHost = (TabHost) UAHookHelpers.getInstanceOfType(fieldObject, "android.widget.TabHost");

				}
				if (tabHost != null) {
					break;
				}

			}
		} catch (Throwable e) {
			RLog.logErrorWithException("General Error", e);
		}
		return tabHost;
	}

	/**
	 * The flag is raised only for a non-null spec and is cleared solely by addTabEndHook. It stays
	 * set even if this hook fails, so the end hook must follow each call.
	 */
	@HPHookReturningVoid
	public static void addTabHook(TabHost tabHost, TabHost.TabSpec tabSpec) {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				String activityName;

				if (tabSpec != null) {
					RLog.log('d',
							"setting CURRENTLY_ADDING_TAB to true - addTab started, so if there is a call to the listener during this tab addition, it won't open a user action.");
					CURRENTLY_ADDING_TAB = true;
					// This finds a name only if addSpecToActivityName already stored one under
					// this spec's hash.
					activityName = specToActivityNameMapping.get(tabSpec.hashCode());
					if (activityName != null) {
						RLog.log('d', "tabSpec %s added find matching intent", tabSpec.hashCode());
						String tag = tabSpec.getTag();
						String contextName = "";

						Context context = tabHost.getContext();
						if (context != null) {
							// The host context's simple class name becomes the TabInfo name, or ""
							// when there is no context.
							contextName = context.getClass().getSimpleName();
						}
						RLog.log('d', "found matching intent with activity name: %s adding tag", activityName);
						// A repeated tag or activity name overwrites the earlier entry, so the
						// last added tab wins.
						tabTagToTabActivityMap.put(tag, activityName);

						tabInfoMap.put(activityName, new TabInfo(contextName, tag, tabHost));
					} else {
						RLog.log('i', "tabSpec %s had no matching intent! this is not normal flow!",
								tabSpec.hashCode());
					}
				} else {
					RLog.log('w', "tabSpec is null");
				}
				RLog.log('i', "end addTabHook");

			} catch (Throwable ex) {
				RLog.logErrorWithException("General Error", ex);
			}
		}

	}

	@HPHookReturningVoid
	public static void addTabEndHook() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			try {
				RLog.log('d', "setting CURRENTLY_ADDING_TAB to false - addTab ended");
				CURRENTLY_ADDING_TAB = false;
			} catch (Throwable ex) {
				RLog.logErrorWithException("General Error", ex);
			}
		}
	}
}
