/*
 * Derives readable names, types and identifiers for UI controls and screens, which user-action
 * tracking reads through static calls. A control name comes from names registered in the static
 * maps, then from visible text, content description or a letters-only tag. A screen name comes
 * from scoring every visible non-group view under the root by position, text, image, tab, menu and
 * action-bar features; the best view scoring at least 0.3 supplies the name, and a tab suffix is
 * appended. Screen ids come from a selected tab, a launch-intent extra, a lone fragment, or a
 * class name. All state is static: getContextNameFromView refreshes the app label, icon and logo
 * strings that getControlsWithWeights then compares against, so that call order matters.
 */
package com.hp.rum.mobile.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.rmservice.ResourceCache;
import com.hp.rum.mobile.useractions.dataobjects.tracking.ContextNameTracking;
import com.hp.rum.mobile.useractions.dataobjects.tracking.ControlInScreenTracking;
import com.hp.rum.mobile.utils.context.ContextUtils;
import com.hp.rum.mobile.utils.context.ViewData;
import com.hp.rum.mobile.utils.screen.OnEncounteredViewElementAction;
import com.hp.rum.mobile.utils.screen.ScreenLayoutManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NamingUtils {

	/**
	 * Rebuilt on each screen-naming pass when debug is on, and filled with per-control scores
	 * while that pass runs.
	 */
	private static ContextNameTracking contextNameTracking;

	private static int tabViewHash = 0;
	/**
	 * Application label, icon and logo names, overwritten at the start of each screen-naming pass;
	 * scoring uses them to skip the app title and branding images.
	 */
	private static String appName = "";
	private static String logo = "logo";
	private static String icon = "icn";
	private static Field textViewEditable;
	/**
	 * Filled lazily by getDisplayMetrics from the first view it sees, then reused.
	 */
	private static DisplayMetrics displayMetrics = null;
	/**
	 * Both maps use int keys; the lookups in this class use the looked-up object's hashCode, so
	 * registered keys must match that value to be found.
	 */
	private static HashMap controlNameMap = new HashMap();
	private static HashMap contextPerControlNameMap = new HashMap();
	private static Field imageViewResourceId;
	private static Field imageViewURI;

	static {
		// Looks up private ImageView fields once; a failure is only logged, and it leaves those
		// fields null.
		try {
			// Cache the reflected fields for later use
			Class.forName("android.widget.TextView");

			Class<?> clsImageView = Class.forName("android.widget.ImageView");
			imageViewResourceId = clsImageView.getDeclaredField("mResource");
			imageViewURI = clsImageView.getDeclaredField("mUri");
		} catch (Exception e) {
			RLog.logErrorWithException("Failed to static init NamingUtils", e);
		}
	}

	/**
	 * Returns trimmed text only for a non-editable TextView, so EditText content is never
	 * returned. Empty or whitespace-only text, any other view type, and any thrown error all give
	 * null.
	 */
	public static String getViewText(View view) {
		String text = null;
		try {
			// Get static view text
			if (view instanceof TextView) {
				Boolean isEditable = view instanceof EditText;
				if (!isEditable) {
					text = ((TextView) view).getText().toString();
				}
			}

			if (SystemHelpers.isValidString(text)) {
				text = text.trim();
				if (text.length() > 0) {
					return text;
				}
			}

			text = null;

		} catch (Throwable e) {
			RLog.logErrorWithException("Failed to get resource attributes", e);
			text = null;
		}

		return text;
	}

	private static String strFromCharSeq(CharSequence iCharSeq) {
		return iCharSeq == null ? null : iCharSeq.toString();
	}

	/**
	 * Returns the name registered for this view's hashCode, or null when none is registered.
	 */
	public static String getSDKControlName(View view) {
		return (controlNameMap != null && controlNameMap.containsKey(view
				.hashCode())) ? controlNameMap.get(view.hashCode()).toString()
				: null;
	}

	/**
	 * Uses the content description of the view, or its tag if the tag
	 * consists of letters only.
	 * 
	 * @param view
	 *            the view to name
	 * @return The accessible name or null
	 */
	public static String getAccessibleName(final View view) {
		// Implicit named - by accessibility attributes
		String name = strFromCharSeq(view.getContentDescription());
		// Falls back to the tag only when the description is null or invalid by SystemHelpers. A
		// tag of "Login" qualifies; "login_btn" or "Login1" do not.
		if (!SystemHelpers.isValidString(name)) {
			// Use view tag as name ONLY if only letters
			Object tag = view.getTag();
			if (tag != null && tag instanceof String && !((String) tag).isEmpty() && tag.toString().matches("[a-zA-Z]+")) {
				name = tag.toString();
			}
		}

		return name;
	}


	/*
	 * Helpers that determine the control type of a view, preference or item
	 */
	public static Pair<Object, String> getType(View view) {
		Pair<Object, String> pair = null;
		// isCheckBox also accepts a group with a checkbox child, but the instanceof test narrows
		// this to the CheckBox itself. TextViews that are not buttons, and every other view, give
		// null.
		if (NamingUtils.isCheckBox(view) && view instanceof CheckBox) {
			pair = new Pair<Object, String>(view, "CheckBox");
		} else if (view instanceof Button) {
			pair = new Pair<Object, String>(view, "button");
		} else if (view instanceof TextView && view.getParent() != null) {
			view.getParent().hashCode();
		}

		return pair;
	}

	public static Pair<Object, String> getType(Preference preference) {
		Pair<Object, String> pair = null;
		// Order matters: ListPreference extends DialogPreference, so it must be tested before the
		// generic dialog branch. An EditTextPreference falls through to that branch and becomes
		// "button" or "Menu" depending on its positive button text.
		if (preference instanceof CheckBoxPreference) {
			pair = new Pair<Object, String>(preference, "CheckBox");
		} else if (preference instanceof RingtonePreference) {
			pair = new Pair<Object, String>(preference, "ListItems");
		} else if (preference instanceof ListPreference) {
			pair = new Pair<Object, String>(preference, "Menu");
		} else {
			if (preference instanceof EditTextPreference) {
			}
			if (preference instanceof DialogPreference) {
				if (!((DialogPreference) preference).getPositiveButtonText()
						.equals("")) {
					pair = new Pair<Object, String>(preference, "button");
				} else {
					pair = new Pair<Object, String>(preference, "Menu");
				}
			}
		}

		return pair;
	}
	
	/**
	 * Classifies non-view objects by duck typing. Adapters are menus. Objects with a public
	 * getItemId (such as menu items) are menus, and the method is invoked first, so a throwing
	 * getter aborts classification. A plain String is treated as a tab id. Anything with a getText
	 * returning non-null is a tab. Reflection errors are printed and leave the result at whatever
	 * was set before the error, usually null.
	 */
	public static Pair<Object, String> getType(final Object view) {
		Pair<Object, String> pair = null;
		try {
			// Adapters are treated as menus
			if (view instanceof Adapter) {
				pair = new Pair<Object, String>(view, "Menu");
			} else {
				// MenuItem and TabHost.TabSpec does not...
				// Try to get Menu item
				Method getItemIdMethod = null;
				try {
					getItemIdMethod = view.getClass().getMethod("getItemId");
				} catch (NoSuchMethodException e) {
					// Not a menu item
				}
				if (getItemIdMethod != null) {
					getItemIdMethod.setAccessible(true);
					getItemIdMethod.invoke(view);
					pair = new Pair<Object, String>(view, "Menu");
				} else if (view instanceof String) {
					// Try to get TabSpec
					pair = new Pair<Object, String>(view, "tab");

				} else {
					Method tabSpecMethod = null;
					try {
						tabSpecMethod = view.getClass().getMethod("getText");
					} catch (NoSuchMethodException e) {
						// Not a tab
					}
					if (tabSpecMethod != null) {
						tabSpecMethod.setAccessible(true);
						Object tabId = tabSpecMethod.invoke(view);
						if (tabId != null) {
							pair = new Pair<Object, String>(view, "tab");
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pair;
	}

	
	/**
	 * Checks the view itself and only its direct children, last child first; deeper descendants
	 * are not searched.
	 */
	public static boolean isCheckBox(View v) {
		boolean isCheckBox = false;
		if (v instanceof CheckBox) {
			isCheckBox = true;
		} else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			// Traverse elements in reverse order
			for (int i = vg.getChildCount() - 1; i >= 0; i--) {
				View child = vg.getChildAt(i);
				if (child instanceof CheckBox) {
					isCheckBox = true;
					break;
				}
			}
		}

		return isCheckBox;
	}

	/**
	 * Names the listener as its class name plus a method. View.OnClickListener always gets
	 * ".onClick". Other listeners get the method name of a fixed-depth stack frame, so the result
	 * depends on how many frames sit between the hooked call and this one; adding a wrapper call
	 * shifts which method is picked.
	 */
	public static String getOnClickListenerName(Object clickListener) {
		String name = clickListener.getClass().getName();

		// Other listeners are named after the calling method
		if (clickListener instanceof View.OnClickListener) {
			name += ".onClick";
		} else {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();
			name += "." + stack[4].getMethodName();
		}

		return name;
	}

	/**
	 * Walks from the view up through every View ancestor, loads each positive id as a typed array
	 * and only logs its index count. Nothing is returned, and each array is recycled right after
	 * logging.
	 */
	public static void getAllAttributes(View view) {
		// Attempt to resolve resources (from XML?)
		Context context = view.getContext();
		View itView = view;
		while (itView != null) {
			if (itView.getId() > 0) {

				TypedArray ta = context.getResources().obtainTypedArray(
						itView.getId());
				RLog.log('d', "Got TypedArray " + ta.getIndexCount());
				ta.recycle();
			}

			itView = itView.getParent() instanceof View ? (View) itView.getParent() : null;
		}
	}

	/**
	 * Resolution order: an SDK name registered for the object, then one registered for a view's
	 * direct parent, then the context-name extra in the hosting activity's launch intent. A view
	 * is linked to an activity through its root view's context. Null means no explicit name
	 * exists, and getContextName should then be used.
	 */
	public static String getSDKContextName(Object vGetNameParent) {
		// In case of a view, we are going to search in the shared array for
		// names
		if (getContextPerControlNameMap() != null) {
			if (getContextPerControlNameMap().containsKey(
					vGetNameParent.hashCode())) {
				return getContextPerControlNameMap()
						.get(vGetNameParent.hashCode()).toString();
			} else if (vGetNameParent instanceof View
					&& getContextPerControlNameMap().containsKey(
							((View) vGetNameParent).getParent().hashCode())) {
				return getContextPerControlNameMap()
						.get(((View) vGetNameParent).getParent().hashCode())
						.toString();
			}
		}

		// Find if it's an activity or the view is hosted on one..
		Activity activity = null;
		if (vGetNameParent instanceof Activity) {
			activity = ((Activity) vGetNameParent);
		} else if (vGetNameParent instanceof View) {
			if (((View) vGetNameParent).getRootView().getContext() instanceof Activity) {
				activity = (Activity) (((View) vGetNameParent).getRootView()
						.getContext());
			}
		}

		if (activity != null) {
			// Check if context name provided as extra info
			Intent startingIntent = activity.getIntent();
			if (startingIntent != null
					&& startingIntent.hasExtra("hpContextNameKey")) {
				// Context name provided to us as context aware name
				return startingIntent
						.getStringExtra("hpContextNameKey");
			}
		}

		// Return the null name, in any other case
		return null;

	}

	/*
	 * Gets the name of the Activity/Fragment name in which the event has come
	 * from
	 */
	public static String getContextName(Object contextParent) {
		RLog.log('d', "Enter");

		// Views are named by scoring their whole root view, not just their own subtree.
		String contextName = "";
		if (contextParent instanceof View) {
			contextName = getContextNameFromView(((View) contextParent)
					.getRootView());
		} else {
			// An anonymous class has an empty simple name, so the full name is used and cut at the
			// first '$'. For example, "com.example.Outer$1" becomes "com.example.Outer". A named
			// inner class "Outer$Inner" keeps only "Outer" if its simple name contained '$'; a
			// normal simple name such as "Inner" is unchanged.
			contextName = contextParent.getClass().getSimpleName();
			if (contextName.isEmpty()) {
				contextName = contextParent.getClass().getName();
			}

			int indexOfDollar = contextName.indexOf("$");
			if (indexOfDollar != -1) {
				contextName = contextName.substring(0, indexOfDollar);
			}
		}

		return contextName;
	}

	/**
	 * Priority: a selected action-bar tab or a TabHost filling most of the screen, found by
	 * traversing the current screen layout; then the launch-intent extra; then the class name of
	 * the single added fragment; then the context's class name. With no Context or View to work
	 * from, the class name of the current top activity is used.
	 */
	public static String getContextId(Object context) {
		RLog.log('d', "Enter obj=%s", context.getClass().getName());

		// A selected action bar tab or a full screen tab host defines the
		// context id
		List<Object> results = ScreenLayoutManager.getInstance()
				.traverseScreenLayout(new OnEncounteredViewElementAction() {
					@Override
					public ActionResult onStartedElementHandling(
							View iElement, int iElementIndent) {
						ActionResult retVal = ActionResult.continueIterration;
						if (iElement.getContext() instanceof Activity
								&& ((Activity) iElement.getContext())
										.getActionBar() != null
								&& ((Activity) iElement.getContext())
										.getActionBar().getSelectedTab() != null) {
							ActionBar.Tab currentTab = ((Activity) iElement
									.getContext()).getActionBar()
									.getSelectedTab();
							// Produces ids like "com.example.MainActivity.tab.2", so each tab of
							// one activity is a separate context.
							String contextId = String.format("%s.tab.%s",
									iElement.getContext().getClass().getName(),
									currentTab.getPosition());
							RLog.log('d',
									"Control is action bar tab , return context id : "
											+ contextId);
							// Any element whose activity has a selected action-bar tab matches.
							// The tab position is the same for every element of that activity, so
							// the first match decides.
							retVal = new ActionResult(true, contextId);

						} else if (iElement instanceof TabHost
								&& isTakingMostOfScreen(iElement)) {
							String contextId = String
									.format("%s.tab.%s",
											((TabHost) iElement).getContext()
													.getClass().getName(),
											((TabHost) iElement)
													.getCurrentTab());
							RLog.log('d',
									"Control is tab host , return context id : "
											+ contextId);
							retVal = new ActionResult(true, contextId);
						}

						return retVal;
					}

					@Override
					public ActionResult onFinishedElementHandling(View iElement,
							int iElementIndent) {
						return ActionResult.continueIterration;
					}

					@Override
					public ActionResult onFinishedIteratingThroughScreen() {
						return ActionResult.continueIterration;
					}

				});

		String contextId;
		// Only the first value collected by the traversal is used.
		if (results.size() > 0) {
			contextId = (String) results.get(0);
		} else {
			Context containingContext = null;
			if (context instanceof Context) {
				containingContext = (Context) context;
			}
			// A View is checked after Context, so it takes its own context; an object that is
			// neither leaves containingContext null.
			if (context instanceof View) {
				containingContext = ((View) context).getContext();
			}

			if (containingContext != null) {
				if (containingContext instanceof Activity) {
					Activity activityContext = (Activity) containingContext;

					// Search for ContextName saved in start activity
					Intent startingIntent = activityContext.getIntent();
					if (startingIntent != null
							&& startingIntent
									.hasExtra("hpContextNameKey")) {
						// Context name provided to us as context aware name
						contextId = startingIntent
								.getStringExtra("hpContextNameKey");
						return contextId;
					}

					// In case no starting intent with context id
					String activityFragId = getFragmentContextId(containingContext);
					// The fragment lookup returns "" rather than null when it cannot find a single
					// fragment, so the class name is the fallback.
					if (!activityFragId.isEmpty()) {
						return activityFragId;
					}
				}
				contextId = containingContext.getClass().getName();
			} else {
				// Missing containing context, use the top activity
				contextId = ScreenLayoutManager.getInstance()
						.getCurrentActivity().getClass().getName();
			}
		}

		return contextId;
	}

	/**
	 * Tries the support-library FragmentActivity first, then the framework Activity. If the
	 * support class is absent, Class.forName throws inside getCurrFragmentId, which logs it and
	 * returns "", so the framework lookup still runs.
	 */
	private static String getFragmentContextId(Object context) {
		// In case we don't have a tab host/ action bar name, we search for
		// currently shown
		// fragment and use it
		String activityFragId = "";
		try {
			activityFragId = getCurrFragmentId(
					"android.support.v4.app.FragmentActivity", context);
			if (activityFragId.isEmpty()) {
				activityFragId = getCurrFragmentId(Activity.class.getName(),
						context);
			}
		} catch (Exception e) {
			RLog.logErrorWithException("Failed to get fragment id", e);
		}
		return activityFragId;
	}

	/**
	 * Reads the private mFragments field declared on the given activity class, then the manager's
	 * private mAdded list, by reflection. A name is returned only when exactly one fragment is
	 * added; zero or several give "", because no single fragment can then stand for the screen. A
	 * missing field or class is logged and also gives "".
	 */
	private static String getCurrFragmentId(String activityClassName,
			Object context) {
		String activityFragment = "";

		try {
			// Get the activity's fragment manager
			Class<?> activityClass = Class.forName(activityClassName);
			if (activityClass != null) {
				Field activeFrag = activityClass.getDeclaredField("mFragments");
				if (activeFrag != null) {
					activeFrag.setAccessible(true);
					Object fragManager = activeFrag.get(context);
					if (fragManager != null) {
						Class<?> fragmentClassM = fragManager.getClass();
						Field fragList = fragmentClassM
								.getDeclaredField("mAdded");
						if (fragList != null) {
							fragList.setAccessible(true);

							Object fragListObj = fragList.get(fragManager);
							if (fragListObj != null
									&& fragListObj instanceof ArrayList<?>) {
								// Use the fragment only if it is the single one
								ArrayList<?> fragArrList = (ArrayList<?>) fragListObj;
								if (fragArrList.size() == 1) {
									activityFragment = fragArrList.get(0)
											.getClass().getName();
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			RLog.logErrorWithException("Failed to get curr fragment", e);
		}

		return activityFragment;
	}

	private static String getContextNameFromView(View contextParent) {
		String contextName = "";

		// Iterate view on the screen looking for an "anchor" to title/header
		double titleWeightThreshold = 0.3;

		try {

			if (SystemHelpers.isDebug()) {
				contextNameTracking = new ContextNameTracking();
			}
			// These must be refreshed before scoring, since getControlsWithWeights compares texts
			// and image names against them. A resource id of 0 or an invalid one becomes ""
			// through getResourceName.
			appName = getResourceName(contextParent, contextParent.getContext()
					.getApplicationInfo().labelRes);
			icon = getResourceName(contextParent, contextParent.getContext()
					.getApplicationInfo().icon);
			logo = getResourceName(contextParent, contextParent.getContext()
					.getApplicationInfo().logo);
			Rect currVisible = new Rect();
			contextParent.getDrawingRect(currVisible);
			// Only the drawing-rect height is used; view locations are scaled against it in the
			// scoring loop.
			double screenSize = currVisible.bottom - currVisible.top;
			ControlScore highestScore = getControlsWithWeights(contextParent,
					screenSize);
			if (highestScore.getScore() >= titleWeightThreshold) {
				View potentialTitle = highestScore.getView();
				if (potentialTitle instanceof TextView) {
					contextName = getViewText(potentialTitle);
				} else if (potentialTitle instanceof ImageView) {
					// An ImageView title is named by its resource entry name, such as "ic_home",
					// not by any text.
					contextName = getImageResourceName((ImageView) potentialTitle);
				} else
					contextName = getAccessibleName(potentialTitle);
			}

			// Fall back on using activity class name
			if (contextName == null || contextName.equals(""))
				contextName = contextParent.getContext().getClass()
						.getSimpleName();

			// Append the tab suffix
			if (!highestScore.getSuffix().equals("")) {
				// The suffix is skipped when it equals the name already chosen. A name "Settings"
				// with suffix "(Tab1)" becomes "Settings (Tab1)" before formatting.
				if (!highestScore.getSuffix().equals(contextName))
					contextName += " " + highestScore.getSuffix();

			}
			contextName = UAHookHelpers.getNameFormat(contextName);
			// A matching filtered resource value from the cache replaces the formatted name
			// outright.
			String value = ResourceCache.getInstance().getFilteredResourceValue(contextName);
			if (value!= null) {
				contextName = value;
			}
			
			if (SystemHelpers.isDebug()) {
				contextNameTracking.addContextName(contextName);
			}

			RLog.log('d', "ContextName=%s, based on {%s} activity: "
					+ contextParent.getContext().getClass().getName(),
					contextName, highestScore.getScoreDetails());
		} catch (Throwable t) {
			RLog.logErrorWithException("Failed to get context name", t);
		}

		// Any error leaves whatever name was built so far, possibly "", and the error is logged
		// instead of thrown.
		return contextName;
	}

	/**
	 * Scores each visible non-group view and keeps the highest. The returned score starts at 0
	 * with a null view, so an empty screen yields a zero score and the caller falls back to the
	 * class name. The returned object also carries the tab suffix and, for the winner, a readable
	 * score breakdown.
	 */
	private static ControlScore getControlsWithWeights(View contextParent,
			double screenSize) {
		ControlScore potentialTitle = new ControlScore(null, 0, "");
		try {

			String suffix = "";
			Context context = contextParent.getContext();

			for (ViewData viewData : ContextUtils
					.getAllVisibleViewsNoViewGroups(contextParent)) {
				View view = viewData.getView();
				int isTextView = 0, isImage = 0, isRes = 0, hasContentDesc = 0, isTab = 0, isMenu = 0, isActionBarItem = 0;
				double textSize = 0.0;

				// A TabHost covering most of the screen sets a suffix from the current tab's title
				// text, like "(Inbox)", or "(Tab0)" when the title is empty. A later such TabHost
				// overwrites it.
				if (viewData.getView() instanceof TabHost && isTakingMostOfScreen(view)) {
					int id = ((TabHost) view).getCurrentTab();
					if (id != -1) {
						TextView tv = (TextView)((TabHost) view).getTabWidget().getChildAt(id).findViewById(android.R.id.title);
						if (tv != null && !tv.getText().toString().equals("")) {
							suffix = String.format("(%s)", tv.getText().toString());
						} else{
							suffix = String.format("(Tab%s)", id);
						}
						
					}
				} 
				
				if (viewData.isTab())
					isTab = 1;
				if (viewData.isMenu())
					isMenu = 1;
				if (viewData.isActionBar())
					isActionBarItem = 1;

				if (view instanceof TextView && !(view instanceof Button)
						&& ((TextView) view).getParent() != null) {
					String text = getViewText(view);
					// Text equal to the app label is ignored, so the app title in the action bar
					// is not taken as the screen name.
					if (text != null && !text.replace(" ", "").equals("")
							&& appName != null && !appName.equals(text)) {
						isTextView = 1;
						if (text != null
								&& ResourceCache.getInstance()
										.getFilteredResourceValue(text) != null)
							isRes = 1;
						if (context instanceof Activity
								&& ((Activity) context).getActionBar() != null
								&& text.equals(((Activity) context)
										.getActionBar().getTitle()))
							isActionBarItem = 1;
						// getTextSize is in pixels and divided by 10: 40px text gives 4.0. This
						// term has no upper bound, so large text can outweigh the 0/1 flags.
						// Numeric text gets no size credit.
						if (!UAHookHelpers.isNumeric(text))
							textSize = ((TextView) view).getTextSize() / 10.0;
					}
				}
				if (view instanceof ImageView) {
					String resource = getImageResourceName((ImageView) view);
					// The app's logo and launcher icon never count as images; any other resource
					// name, including "" for unresolved ones, does.
					if (resource.equals(logo) || resource.equals(icon)) {
						// pass
					} else
						isImage = 1;
				}

				String text = "";
				if (view.getContentDescription() != null
						&& !view.getContentDescription().equals("")) {
					text = strFromCharSeq(view.getContentDescription());
					hasContentDesc = 1;
				}
				// A view at the top of the screen gets 1 and one at the bottom edge gets 0. For
				// location 100 on a 1000px screen, weightedLoc = 0.9.
				double weightedLoc = 1 - (viewData.getLocation()) / screenSize;
				// A weighted sum divided by 3.9, the total of all weights. Example: a plain
				// TextView at 0.9 with 40px text gives (0.9*0.8 + 4.0*0.1 + 1*0.6)/3.9 = 1.72/3.9
				// ≈ 0.44, which passes the 0.3 threshold.
				double score = (weightedLoc * Weight.locWeight.getWeight()
						+ isRes * Weight.inResourcesWeight.getWeight()
						+ hasContentDesc * Weight.hasContentDescWeight
								.getWeight()
						+ isActionBarItem * Weight.isAcionBarItemWeight
								.getWeight() + textSize
						* Weight.textSizeWeight.getWeight()
						+ isTab * Weight.tabWeight.getWeight() + isMenu
						* Weight.menuWeight.getWeight() + isTextView
						* Weight.isTextViewWeight.getWeight() + isImage
						* Weight.isPicWeight.getWeight())
						/ Weight.getSumWeights();

				if (view instanceof TextView)
					text = ((TextView) view).getText().toString();

				if (SystemHelpers.isDebug()) {
					if (view instanceof ImageView)
						text = getImageResourceName((ImageView) view);
					ControlInScreenTracking control = new ControlInScreenTracking(
							view.getClass().getName(), text, score);
					control.generateParams(weightedLoc, isRes, isTab, isMenu,
							isTextView, isImage, hasContentDesc,
							isActionBarItem, textSize);
					contextNameTracking.addControl(control.generateControl());
				}
				// The comparison is strict, so on a tie the earlier view from the traversal wins.
				if (score > potentialTitle.getScore()) {
					String scoreDetails = getContextNameScoreDetails(score,
							weightedLoc, isTextView, isImage, isRes, isTab,
							isMenu, hasContentDesc, isActionBarItem, textSize);

					potentialTitle = new ControlScore(view, score,scoreDetails);
				}

			}

			// A selected action-bar tab replaces any TabHost suffix with its text, like "(Home)".
			// It uses "(Tab<position>)" only when the tab has no text and no TabHost suffix was
			// set.
			if (context instanceof Activity
					&& ((Activity) context).getActionBar() != null
					&& ((Activity) context).getActionBar().getSelectedTab() != null) {
				ActionBar.Tab tab = ((Activity) context).getActionBar().getSelectedTab();
				if (tab.getText() != null) {
					suffix = String.format("(%s)", tab.getText().toString());
				} 
				
				if (suffix.equals("")) {
					suffix = String.format("(Tab%s)", tab.getPosition());

				}
			}

			potentialTitle.setSuffix(suffix);

		} catch (Throwable t) {
			RLog.logErrorWithException("Failed to get controls weights", t);
		}

		return potentialTitle;
	}

	/**
	 * Builds the debug breakdown logged with the chosen name, listing each feature value next to
	 * its weight.
	 */
	private static String getContextNameScoreDetails(double score,
			double weightedLoc, int isTextView, int isImage, int isRes,
			int isTab, int isMenu, int hasContentDesc, int isActionBarItem,
			double textSize) {
		String scoreDetails = String
				.format("Score=%s [Location=%s*%s,IsTextView=%s*%s,IsImage=%s*%s,IsRes=%s*%s,IsTab=%s*%s,IsMenu=%s*%s,HasContentDesc=%s*%s,IsActionBar=%s*%s,TextSize=%s*%s]",
						score, weightedLoc, Weight.locWeight.getWeight(),
						isTextView, Weight.isTextViewWeight.getWeight(),
						isImage, Weight.isPicWeight.getWeight(), isRes,
						Weight.inResourcesWeight.getWeight(), isTab,
						Weight.tabWeight.getWeight(), isMenu,
						Weight.menuWeight.getWeight(), hasContentDesc,
						Weight.hasContentDescWeight.getWeight(),
						isActionBarItem,
						Weight.isAcionBarItemWeight.getWeight(), textSize,
						Weight.textSizeWeight.getWeight());
		return scoreDetails;
	}

	/**
	 * Feature weights for title scoring. The tab weight, 1.2, is the largest, so a tab-flagged
	 * view gains about 0.31 of normalized score from that flag alone.
	 */
	private enum Weight {
		locWeight(0.8), inResourcesWeight(0.1), tabWeight(1.2), menuWeight(0.2), hasContentDescWeight(
				0.1), isAcionBarItemWeight(0.4), textSizeWeight(0.1), isTextViewWeight(
				0.6), isPicWeight(0.4);

		private double weight;

		Weight(double w) {
			weight = w;
		}

		public double getWeight() {
			return weight;
		}

		/**
		 * Adds up to 3.9 and is used as the divisor, so a view with every 0/1 flag set, location 1
		 * and textSize 1 scores exactly 1.0.
		 */
		public static double getSumWeights() {
			return locWeight.getWeight() + inResourcesWeight.getWeight()
					+ tabWeight.getWeight() + menuWeight.getWeight()
					+ hasContentDescWeight.getWeight()
					+ isAcionBarItemWeight.getWeight()
					+ textSizeWeight.getWeight() + isTextViewWeight.getWeight()
					+ isPicWeight.getWeight();
		}
	}

	/**
	 * Integer division first: on a 1080x1920 display the view needs width ≥ 180*4 = 720 and height
	 * ≥ 240*6 = 1440, about two thirds of the width and three quarters of the height.
	 */
	private static boolean isTakingMostOfScreen(Object view) {
		boolean yes = false;
		if (view instanceof View) {
			View v = (View) view;
			if (v != null) {
				DisplayMetrics dm = getDisplayMetrics(v);
				int screenW = dm.widthPixels;
				int screenH = dm.heightPixels;

				if (v.getWidth() >= (screenW / 6) * 4
						&& v.getHeight() >= (screenH / 8) * 6) {
					yes = true;
				}
			}
		}

		return yes;
	}

	/**
	 * Metrics come from the first view passed in; every later call reuses them.
	 */
	private static DisplayMetrics getDisplayMetrics(View v) {
		if (displayMetrics == null) {
			displayMetrics = v.getContext().getResources()
					.getDisplayMetrics();
		}
		return displayMetrics;
	}

	public static ContextNameTracking getContextNameTracking() {
		return contextNameTracking;
	}

	/**
	 * @param v
	 *            : ImageView
	 * @return the icon/image ResourceName
	 */
	public static String getImageResourceName(ImageView v) {
		String retVal = "";
		if (v != null && v.getId() >= 0) {
			try {
				// The cache maps a view id to the image's resource id; -1 means none is known, so
				// the view id's own resource name is used instead.
				Integer resId = ResourceCache.getInstance()
						.getResourceId(v.getId());
				if (resId != -1) {
					retVal = v.getContext().getResources()
							.getResourceName(resId);

				} else {
					String idName = v.getContext().getResources()
							.getResourceName(v.getId());
					retVal = idName;
				}

				// Strip the package and type prefix:
				// [<package>:]<resource_type>/<resource_name>
				if (retVal.contains("/")) {
					// "com.example:drawable/ic_home" becomes "ic_home".
					retVal = retVal.substring(retVal.indexOf("/") + 1);
				}
			} catch (Exception e) {
				RLog.log('e', e.getMessage());
			}
		}

		return retVal;
	}

	/**
	 * Resolves a string resource, returning "" instead of null or an exception, so callers can
	 * compare the result with equals directly.
	 */
	private static String getResourceName(View view, int resId) {
		String resName = null;
		try {
			resName = view.getContext().getString(resId);
		} catch (Throwable t) {
			// The id may not be a valid string resource
			RLog.log('w', "Failed to get resource name, string id: %s", resId);
		}

		if (resName == null)
			resName = "";

		return resName;
	}

	public static HashMap getControlNameMap() {
		return controlNameMap;
	}

	/**
	 * Stores the name under the given int key; a repeated key replaces the earlier name.
	 */
	public static void addToControlNameMap(int viewId, String controlName) {
		NamingUtils.controlNameMap.put(viewId, controlName);
	}

	public static HashMap getContextPerControlNameMap() {
		return contextPerControlNameMap;
	}

	public static void addToContextPerControlNameMap(int viewId,
			String contextName) {
		NamingUtils.contextPerControlNameMap.put(viewId, contextName);
	}

}
