/*
 * Static helpers that monitoring hooks call to turn taps and item selections on Android views into
 * UserAction records and to derive readable control names, types and context names from the live
 * view tree. adapterViewUserAction names the list or drop-down and its item with
 * findListControlName and findTextView, builds the record with getMessage and opens it on the
 * UserActionsManager singleton; the two end hooks later close whatever action is in progress.
 * getControlInformation names a single view through checkControlList, getImageViewControlName and
 * checkIfKindOfButton, all of which fall back on findTextViewHelper's search for the nearest
 * label. Raw names go through getNameFormat. Static state is limited to the lastPos map and
 * currentView, which checkControlList overwrites.
 */
package com.hp.rum.mobile.hooks;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.uihooks.ActivityHooks;
import com.hp.rum.mobile.hooks.uihooks.TabHooks;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.ResourceCache;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class UAHookHelpers {
	
	/**
	 * Weak keys let a drop-down's entry disappear once its view is garbage collected, so the map
	 * does not keep detached views alive.
	 */
	private static Map<ViewGroup, Integer> lastPos = new WeakHashMap<ViewGroup, Integer>();
	/**
	 * Holds the list or scroll ancestor most recently found by checkControlList; it is replaced on
	 * every such find.
	 */
	public static Object currentView = null;
	
	/**
	 * The action starts and ends at the same instant and is already marked ready for sending;
	 * callers such as adapterViewUserAction then add names and contexts before beginning it.
	 */
	public static UserAction getMessage(long hashCode, String gestureName, Thread runningThread, String functionHookName, ClassificationObjects clasObj){
		
		UserAction msg = new UserAction(runningThread, runningThread.getStackTrace(), functionHookName);
		msg.setReadyForSending(true);
		msg.setMsgId(hashCode);

		long currentTime = System.currentTimeMillis();
		msg.setStartTime(currentTime);
		msg.setEndTime(currentTime);

		msg.setGestureName(gestureName);
		String classificationValues = ClassificationHook.getClassificationValues(clasObj);
		// Classification output containing "exception" is taken as a failed classification and no
		// control id is set; otherwise each of the characters !@#$%^&* becomes a space, so
		// "btn#ok" is stored as "btn ok".
		if(classificationValues != null && !classificationValues.contains("exception")) {
			classificationValues = classificationValues.replaceAll("[!@#$%^&*]", " ");
			msg.setControlId(classificationValues);
		}
		return msg;
	}

	@HPHookReturningVoid
	public static void onUserActionEndHook() {
		// On API levels below 9 this hook does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			RLog.log('i', "Instrumenting end of UserAction");

			try {
				UserActionsManager userActionsManager = UserActionsManager.getInstance();
				// While a tab is being added, tab setup must not close the action that is open, so
				// the end is ignored.
				if (!TabHooks.CURRENTLY_ADDING_TAB){
					if (userActionsManager.isUserActionInProcess()) {
						// The end time is stamped before the action is closed, so the recorded
						// duration runs up to this call.
						userActionsManager.updateCurrentActiveUserActionEndTime(System.currentTimeMillis());
						userActionsManager.endCurrentActiveUserAction();
					}
				}
			} catch (Throwable e) {
				RLog.logErrorWithException("General Error", e);
			}
		}
	}
	
	/**
	 * Returns the object itself when its class or a superclass has the given canonical name;
	 * otherwise it reads the fields declared directly on the object's class (inherited fields are
	 * not read) and returns the first non-null value of that type, or null if none matches or
	 * reflection fails.
	 */
	public static Object getInstanceOfType(Object field, String classType) 
	{
		try 
		{
			if(field != null)
			{
				if (isInstanceOfType(field.getClass(), classType)) 
				{
					return field;
				} 
				else 
				{
					Field[] fields = field.getClass().getDeclaredFields();
					for (Field child : fields) {
						child.setAccessible(true);
						Object obj = child.get(field);
						if (obj != null && isInstanceOfType(obj.getClass(), classType)) 
						{
							field = obj;
							return field;
						}
					}
					field = null;
				}
			}
		} 
		catch (Throwable e) 
		{
			RLog.logErrorWithException("General Error", e);
			field = null;
		}
		return field;
	}
	
	/**
	 * Compares by canonical name only, walking the superclass chain and skipping java.lang.Object,
	 * so interfaces never match; for a Button the chain checked is android.widget.Button,
	 * android.widget.TextView, android.view.View.
	 */
	public static boolean isInstanceOfType(Class connClass, String className ) 
	{
		ArrayList<String> classesList = new ArrayList<String>();
		String canonicalName = connClass.getCanonicalName();
		while(canonicalName == null || canonicalName.equals("java.lang.Object") == false)
		{
			classesList.add(canonicalName);
			connClass = connClass.getSuperclass();
			canonicalName = connClass.getCanonicalName();
		}
		
		return classesList.contains(className);
	}
	
	public static void onUserActionEndWithConditionHook(){
			
			RLog.log('i', "Instrumenting end of UserAction - Conditionally");
			
			try {
				UserActionsManager userActionsManager = UserActionsManager.getInstance();
				// The in-progress check keeps the log line below as the only effect when no action
				// is open; onUserActionEndHook still applies its own API-level and tab checks.
				if (userActionsManager.isUserActionInProcess()) {
					onUserActionEndHook();
				}
			} catch (Exception e) {
				RLog.logErrorWithException("General Error", e);
			}
	}

	public static void adapterViewUserAction(Object listener, ViewGroup parent, View view, int pos, 
			long id, String HOOK_TAG, String functionHookName) throws Throwable	{
		try {
			if(view != null)
			{
				boolean isItemClick = false;
				boolean isListOfMenu = false;
				boolean isDropDownList = false;
				String controlName = "";
				String controlType = "";
				String gestureProps = "";
				// Java binds && before ||, so this branch runs for an item click outside a
				// DropDownListView, and also for any hook whenever the list's parent is not a
				// ViewGroup, which is how menu lists are told apart.
				if(HOOK_TAG.contains("onItemClickHook") && !parent.getClass().getSimpleName().contains("DropDownListView") ||
						!(parent.getParent() instanceof ViewGroup)) // Check if list of menu
				{
					// findListControlName returns the item text with type "Menu" when that text is
					// a resource string; otherwise it returns the list's resource name or class
					// name with type "ListItems".
					String[] res = findListControlName((ViewGroup)view.getRootView(), parent, view);
					controlName = res[0];
					controlType = res[1];
					if(controlType.equals("Menu"))
					{
						controlName = "";
						isListOfMenu = true;
						// For menus the item text is moved into the gesture properties and the
						// control name is cleared, so the menu is named later by the SDK name or
						// not at all.
						gestureProps = res[0];
					}
				}
				else if (!HOOK_TAG.contains("onItemClickHook"))
				{
					// lastPos is written only here, once for each drop-down, so the first
					// non-item-click call of each drop-down is swallowed without a user action. Every
					// later call on it is treated as a drop-down selection.
					if(!lastPos.containsKey(parent))
					{
						isItemClick = true;
						lastPos.put(parent, pos);
					}
					else // Drop down list 
					{
						// With no usable text on the selected view, the label whose top is closest
						// to the drop-down's top is searched for among the siblings in its
						// container, with 1000 as the largest distance accepted.
						if(!(view instanceof TextView)|| ((TextView)view).getText() == null || ((TextView)view).getText().toString().isEmpty()){
							ViewGroup container = (ViewGroup)parent.getParent();
							controlName = findTextView(container,  parent, parent.getTop(), 1000.0f, false);
						}
						else{
							controlName = ((TextView)view).getText().toString();
						}
					}
				}
				else // List item or drop down list
				{
					// Get gesture properties
					if(view instanceof TextView)
					{
						// The gesture properties carry the tapped item's own text, or else the
						// nearest text found inside the item's layout.
						gestureProps = ((TextView)view).getText().toString();
					}
					else
					{
						gestureProps = findTextView((ViewGroup)view, view, view.getTop(), 1000.0f, false);
					}
					// Get control properties 
					controlName = parent.getClass().getSimpleName();
					// A DropDownListView is the popup of a spinner, so its class name is no useful
					// control name; clearing it also stops the parent-name fallback further down.
					if(controlName.contains("DropDownListView")) // Drop down list
					{
						controlName = "";
						isDropDownList = true;
					}
					controlType = "DropDownList";
				}
				if(isItemClick == false){
					String text = "";
					boolean isControlNameId = false;
					if(controlType.equals("Menu"))
					{
						// Only menus pass the item position to classification, for example
						// position 3 becomes the text "3".
						text = new Integer(pos).toString();
					}
					
					UserAction msg = getMessage(view.hashCode(), "Tap", Thread.currentThread(), functionHookName, 
							ClassificationHook.buildClassificationObjects(functionHookName,listener.getClass().getName(), 
									null, parent, view, text, HOOK_TAG));
					// Control & Context information
					String parentName;
					// A negative id (View.NO_ID is -1) has no resource entry, so the class's
					// simple name is used instead.
					if (parent.getId() >= 0) {
						parentName = parent.getResources().getResourceEntryName(parent.getId());
					} else {
						parentName = parent.getClass().getSimpleName();
					}
					
					// A name the app set through the SDK wins over the accessible name of the
					// tapped view, and the message is flagged so it later becomes the control id.
					String name = NamingUtils.getSDKControlName(parent);
					if (name != null && !name.isEmpty()) {
						msg.setHasPredefinedControlName(true);
					} else {
						name = NamingUtils.getAccessibleName(view);
					}
					
					if(!controlType.equals("Menu")){
						// The parent's name fills in only for plain lists; a name cleared for
						// menus or drop-downs stays empty.
						controlName = controlName.equals("") && isListOfMenu == false && isDropDownList == false ? parentName : controlName;
						if (controlName.contains("id/")) {
							isControlNameId = true;
						}
						controlName = UAHookHelpers.getNameFormat(controlName);
	
						// A name that was a full resource name is qualified with the listener
						// class, for example "com.app:id/list" with listener "com.app.Main$1"
						// gives "list (com.app.Main)".
						if(isControlNameId) {							
							controlName = controlName + " (" + UAHookHelpers.getNameFormat(listener.getClass().getName()) + ")";
						}
						if (name != null && !name.isEmpty()) {
							controlName = name;
						}
						msg.setControlName(controlName);
					}
					// Item clicks keep the derived type ("ListItems", "Menu" or "DropDownList");
					// every other hook is recorded as a drop-down selection.
					if(HOOK_TAG.contains("onItemClickHook"))
					{
						msg.setControlType(controlType);
					}
					else
					{
						msg.setControlType("DropDownList");
					}
					// Only gesture properties that are already non-empty are replaced by the SDK
					// or accessible name.
					if(!gestureProps.isEmpty() && name != null && !name.isEmpty()){
						gestureProps = name;
					}
					msg.setGestureProps(gestureProps);
	
					msg.setContextId(NamingUtils.getContextId(parent));
					msg.setFlags(ActivityHooks.getFlags(parent.getContext()));

					msg.setFlags(ActivityHooks.getFlags(parent.getContext()));

					String contextName; 
					contextName = NamingUtils.getSDKContextName(view);
					
					if (contextName != null && !contextName.isEmpty()) {
						msg.setHasPredefinedContextName(true);
					} else {
						contextName = NamingUtils.getContextName(view.getRootView());
					}
	
					msg.setContextName(contextName);
					msg.setContextType(view.getContext().getClass().getName());
					// In capture mode the computed names are reported to DebugBridge before
					// predefined names are turned into ids.
					if(RMSettings.CAPTURE_MODE)
					{
						DebugBridge.NameValidatorCapture(view, controlName, contextName, controlType);
					}
					
					// Names set through the SDK double as stable ids with spaces replaced, so
					// "Main Screen" becomes "Main_Screen".
					if (msg.getHasPredefinedContextName()) {
						msg.setContextId(msg.getContextName().replace(" ", "_"));
						msg.setContextType(msg.getContextName().replace(" ", "_"));
					}
					if (msg.getHasPredefinedControlName()) {
						msg.setControlId(msg.getControlName().replace(" ", "_"));						
					}
					// The action is only opened here; it is closed by one of the end hooks.
					UserActionsManager.getInstance().beginUserAction(msg);	
				}
			}
		} catch(Exception e){
			RLog.logErrorWithException("General Error", e);
		}
	}
	
	public static String findTextView(ViewGroup group, View currentView, float y, float difference, boolean isContextFromDialog)
	{
		// Returns only the label text; the distance kept in the helper's second slot is dropped.
		return findTextViewHelper(group, currentView, y, difference, isContextFromDialog)[0];
	}
	
	/**
	 * Returns {text, distance}: with y other than -1 the text of the visible TextView whose top is
	 * closest to y, searching nested groups and passing down the best distance so far; with y
	 * equal to -1 the first TextView in child order that has a resource id and non-numeric text.
	 * Dialog mode skips the visibility and exclusion tests.
	 */
	public static String[] findTextViewHelper(ViewGroup group, View currentView, float y, float difference, boolean isContextFromDialog)
	{
		String[] res = new String[2];
		res[0] = "";
		res[1] = String.valueOf(difference);
		
		for(int i=0; i<group.getChildCount(); i++ )
		{
			View childLay = group.getChildAt(i);
			// Hidden or zero-sized children are skipped unless the search is for a dialog, whose
			// views may not be laid out yet.
			if(isContextFromDialog || (childLay.getVisibility() == View.VISIBLE && childLay.getHeight() > 0 && childLay.getWidth() > 0))
			{
				String id = "";
				try
				{
					id = (childLay.getId() >= 0 ? (childLay.getContext().getResources().getResourceEntryName(childLay.getId())) : "");
				}
				catch (Exception e){
					RLog.logErrorWithException("Error in getting child!", e);
				}
				// Outside dialog mode a child whose id contains "profile" discards the text found
				// so far and blocks the siblings after it, so this group returns an empty label.
				if(id.contains("profile")){
					res[0] ="-1";
				}

				// The excluded view and any list, grid, scroll, expandable list, tab or spinner
				// child are not searched, so their item texts are never taken as a label.
				if (isContextFromDialog || (res[0].equals("-1") == false && childLay != currentView && 
				!childLay.getClass().getName().toLowerCase().contains("list") && !(childLay instanceof ListView) &&
				!(childLay instanceof GridView) && !(childLay instanceof ScrollView) &&
				!(childLay instanceof ExpandableListView) && !(childLay instanceof TabWidget) && !(childLay instanceof TabHost) && !(childLay instanceof Spinner) ) )
				{					
					// Buttons and EditTexts extend TextView, so they are excluded here explicitly,
					// together with spinner contents and classes whose name contains "custom".
					if( childLay instanceof TextView && !(childLay.getParent() instanceof Spinner) && !(childLay instanceof Button) && 
							!(childLay instanceof EditText) && !childLay.getClass().getName().contains("custom") ) // Text view
					{			
						String text = ((TextView)childLay).getText().toString().replaceAll("<;>", "");
						// Blank text and text mentioning user, password or loading (any case) are
						// never used as labels.
						if(!text.equals("") && !text.equals(" ") && !text.toLowerCase().contains("user") && !text.toLowerCase().contains("password") && 
								!text.toLowerCase().contains("loading") && childLay.getVisibility() == View.VISIBLE)
						{
							if(y != -1)
							{
								float diff = Math.abs(childLay.getTop() - y);
								// The strict comparison keeps the earlier child on a tie; for y =
								// 100 and children with tops 40 and 90, the distances are 60 and
								// 10 and the second child's text wins.
								if(diff < difference)
								{
									difference = diff;
									if(!text.equals(""))
									{
											res[0] = text;
											res[1] = String.valueOf(difference);
									}
								}
							}
							else
							{
								String textViewId = "";
								try
								{
									textViewId = (childLay.getId() >= 0 ? (childLay.getContext().getResources().getResourceEntryName(childLay.getId())) : "");
								}
								catch (Exception e){
									RLog.logErrorWithException("Error in getting child!", e);
								}
								
								boolean isNum = isNumeric(text);
								// to check if all the words in the string separated by space are numbers 
								String temp = text.replaceAll("\\W", " ");//remove all the special characters 
								// Non-word characters become spaces before splitting, so "12:30"
								// becomes "12" and "30", both integers, and the text counts as
								// numeric.
								String[] tempArr = temp.split(" ");
								int found = 0;
								boolean isStringNum = false;
								for(String c : tempArr)
								{
									isNum = isNumeric(c);
									if(isNum)
										found = found+1;
									// isNum keeps the result for the last word, so text ending in
									// an integer, such as "Page 2", is also rejected below.
									if(found == tempArr.length)//meaning - all the words in the string are numbers
										isStringNum = true;
								}
								
								if(!textViewId.equals("") && !textViewId.toLowerCase().contains("empty") && !textViewId.toLowerCase().contains("unit") && !isStringNum && !isNum)
								{
										res[0] = text;
										res[1] = String.valueOf(difference);
										return res;
								}
							}
						}
					}
					else if(childLay instanceof ViewGroup) // View group
					{
						// The nested search receives the current best distance, so its result is
						// adopted only if it is closer; in first-match mode the first hit returns
						// at once.
						String[] result = findTextViewHelper((ViewGroup)childLay, currentView, y, difference, isContextFromDialog);
						
						if((!result[0].equals("") && !result[0].equals(" ")) || result[0].equals("-1"))
						{
							res[0] = result[0];
							res[1] = result[1];
							difference = Float.valueOf(res[1]);
							if(y == -1)
								return res;
						}
					}
				}
			}
		}
		// The "-1" marker only blocks later siblings and never leaves this call.
		if(res[0].equals("-1"))
			res[0] = "";
		
		return res;
	}
	
	public static String[] findListControlName(ViewGroup root, View listView, View originalView)
	{
		String[] result = new String[] {"", ""};
		String controlName = "";
		String controlType = "";
		
		String itemName = "";
		if(originalView instanceof TextView){
			itemName = ((TextView)originalView).getText().toString();
		}
		else if(originalView instanceof ViewGroup){
			itemName = findTextView((ViewGroup) originalView, null, originalView.getTop(),
					1000.0f, false);
		}
		
		// Text found in the app's string resources is taken as a fixed menu entry; any other text
		// is taken as list data, and the list itself is named.
		if(ResourceCache.getInstance().isConstString(itemName))//Menu
		{
			RLog.log('d', "Control name is STATIC (fetched from resources)"); //TODO: toggle logging level
			controlName = itemName;
			controlType = "Menu";
		}
		else //List items
		{
			RLog.log('d', "Control name is DYNAMIC"); //TODO: toggle logging level
			controlType = "ListItems";
			String parentName = ""; 
			try {
				// Unlike getResourceEntryName this gives the full name, such as "com.app:id/list",
				// which getNameFormat later shortens; an id with no resource throws
				// NotFoundException and leaves the name empty.
				parentName = listView.getResources().getResourceName(listView.getId());
			} catch (Resources.NotFoundException e) {
				//keep empty parentName
			}
			
			if (parentName.isEmpty()) {
				parentName = listView.getClass().getSimpleName();
			}
			controlName = parentName;
		}
		result[0] = controlName;
		result[1] = controlType;
		
		return result;
	}

	// Check tab
	private static String checkIfTabExist(ViewGroup root){
		String tab = "";
		
		// Children are scanned from last to first; a TabHost whose current tag contains "tab" is
		// resolved through getTab, and only the last ViewGroup child met is searched further,
		// since the loop stops after that recursion.
		for(int j = root.getChildCount()-1; j >= 0; j--){
			View child = root.getChildAt(j);
			
			if(child instanceof TabHost)
			{
				tab = ((TabHost)child).getCurrentTabTag();
				
				if(tab.contains("tab"))
				{
					tab = getTab((TabHost)child);
					return tab;
				}
			}
			
			if(child instanceof ViewGroup)
			{
				tab = checkIfTabExist((ViewGroup)child);
				break;
			}
		}
		return tab;
	}
	
	/**
	 * Names the current tab by matching its background bitmap against every drawable in the app's
	 * R$drawable class; when several match, the last matching field name is kept, and no match
	 * gives "".
	 */
	public static String getTab(TabHost tabHost)
	{
		String name = "";
		// Bitmap of the current tab
		View currentTab = tabHost.getCurrentTabView();
		// These casts sit outside the try, so a tab view that is not a RelativeLayout or a
		// background that is not a BitmapDrawable throws to the caller.
		RelativeLayout layout = (RelativeLayout)currentTab;
		Bitmap bitmap = ((BitmapDrawable)(layout.getBackground().getCurrent())).getBitmap();
		
		// Bitmap of the R.drawable.#
		String packageName = currentTab.getContext().getPackageName();
		String path = packageName+".R$drawable";
		try{
			Class cl = Class.forName(path);
			if(bitmap != null && cl != null){
				Field[] fields = cl.getDeclaredFields();
				for (Field field: fields){
					field.setAccessible(true);
					// R$drawable fields are static, so the instance argument is ignored; fields
					// that are not drawables or not bitmaps throw inside the inner try and are
					// skipped.
					Object o = field.get(cl);
					try{
						Drawable drawable =  currentTab.getContext().getResources().getDrawable(((Integer)o).intValue());
						Bitmap bitmapChild = ((BitmapDrawable)drawable).getBitmap();
						
						if(bitmap.sameAs(bitmapChild)){
							name = field.getName();
						}
					}catch(Exception e){}
				}
			}
		}catch(Exception e){}
		
		return name;
	}
	
	/**
	 * Returns "" for any drawable, which sends getImageViewControlName to its tag and index
	 * fallback.
	 */
	public static String getImageResourceName(Drawable image){
		RLog.log('d', "Enter"); //TODO: toggle logging level
		String name = "";
				
		RLog.log('d', "Exit"); //TODO: toggle logging level
		return name;
	}
	
	/**
	 * Shortens a raw name: everything up to "id/" is removed, everything from the first "$" is
	 * cut, quotes and !@#$%^&* are removed, and a four-character file extension is dropped, or
	 * kept after a 14-character prefix when the base is longer; "background_image_large.png"
	 * becomes "background_ima... .png" and "icon.png" becomes "icon". Null and "" are returned
	 * unchanged.
	 */
	public static String getNameFormat(String controlName)
	{
		if(controlName != null && !controlName.equals("")){
			if (controlName.contains("id/")) {
				int index = controlName.indexOf("id/");
				controlName = controlName.substring(index + 3, controlName.length());
			}
	
			int index = controlName.indexOf("$");
			if (index != -1) {
				controlName = controlName.substring(0, index);
			}
				controlName = controlName.replaceAll("[\"'!@#$%^&*]", "");

			if(controlName.length() > 4){ //4 determined as threshold for considering file extensions
				if(controlName.charAt(controlName.length() - 4) == '.'){ //name ends with a file extension: drop it, or keep it after a shortened name

					String tempControlName = controlName.substring(0, controlName.length() - 4);
					String end = controlName.substring(controlName.length() - 4, controlName.length());
				
					if (tempControlName.length() > 14) {
						tempControlName = tempControlName.substring(0, 14);
						tempControlName = tempControlName + "... " + end;
					}
					controlName = tempControlName;
				}
			}
		}
		return controlName;
	}

	public static CheckBox isCheckBox(View v)
	{
		CheckBox checkBox = null;
		
		if(v instanceof CheckBox) // native
		{
			checkBox = (CheckBox)v;
		}
		else if(v instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)v;
			CheckBox box = null;
			// The loop runs backwards and overwrites box, so it ends holding the lowest-indexed
			// direct CheckBox child.
			for(int i = group.getChildCount()-1; i >= 0; i--){
				View child = group.getChildAt(i);
				if(child instanceof CheckBox){
					box = (CheckBox)child;
				}
			}
			
			// setText changes the checkbox's displayed text to the nearest label in the row; a
			// found checkbox that already has a meaningful text is not returned, so the result is
			// null.
			if(box != null && (box.getText().toString().equals("") || box.getText().toString().toLowerCase().contains("checkbox") == true))
			{
				box.setText(findTextView(group, null, group.getTop(), 1000.0f, false));
				checkBox = box;
			}
		}
		
		return checkBox;
	}
	
	
	public static String getImageViewControlName(ImageView image)
	{
		String controlName;
		
		// A positive id gives the full resource name; without one the name is empty and the
		// fallbacks below apply.
		if(image.getId() > 0){
			controlName = image.getContext().getResources().getResourceName(image.getId());
		}
		else{
			controlName = UAHookHelpers.getImageResourceName(image.getDrawable());
		}
		
		if(controlName.equals("") || controlName.toLowerCase().contains("imageview")){
			if(image.getTag() != null){
				controlName = image.getTag().toString();
			}
			else if(image.getParent() instanceof ViewGroup){
				int index = ((ViewGroup)image.getParent()).indexOfChild(image);
				if(index > -1){
					// Without a tag the name becomes class name plus position, such as
					// "ImageView2".
					controlName= image.getClass().getSimpleName() + index;
				}
				else{
					controlName= image.getClass().getSimpleName();	
				}
			}
		}
		
		// The match is case-sensitive, so a generated "ImageView2" keeps its name, while a
		// resource name such as "com.app:id/btn_image" is replaced by the nearest label, which may
		// be empty.
		if(controlName.contains("button") || controlName.contains("image")){
			if(image.getParent() instanceof ViewGroup){
				// Check if image is the only visible view
				int countVisible = 0;
				for(int i=0; i<((ViewGroup)image.getParent()).getChildCount(); i++){
					if(((ViewGroup)image.getParent()).getChildAt(i).getVisibility() == View.VISIBLE)
						countVisible++;
				}
				// An image alone in its container has no label there, so the search moves up to
				// the grandparent.
				if(countVisible == 1){ // Search in grandparent
					controlName = findTextView((ViewGroup)image.getParent().getParent(), image, image.getTop(), 1000.0f, false);
				}
				else{ // Search in parent
					controlName = findTextView((ViewGroup)image.getParent(), image, image.getTop(), 1000.0f, false);
				}
			}
		}
		
		return controlName;
	}
	
	public static String checkIfKindOfButton(View v)
	{
		// Check if kind of button
		boolean isKindOfButton = false;
				
		// With exactly three children in the grandparent, the child one position after v's parent
		// is checked for being a button; getChildAt returns null past the end, so a parent at the
		// last position never matches.
		if(v.getParent() instanceof ViewGroup && ((ViewGroup)v.getParent().getParent()).getChildCount()-1 == 2){
			int index = ((ViewGroup)v.getParent().getParent()).indexOfChild((View)v.getParent());
			View child = ((ViewGroup)v.getParent().getParent()).getChildAt(((ViewGroup)v.getParent().getParent()).getChildCount()-2 + index);
			if(child instanceof Button || child instanceof ImageButton)
				isKindOfButton = true;
		}
		
		ViewGroup parent = ((ViewGroup)(v.getParent()));
		int index = parent.indexOfChild(v);
		// Any sibling before or after v also marks it as a button; getChildAt returns null for
		// index -1 and past the end, so only real neighbours count.
		if ((parent.getChildAt(index - 1) != null && parent.getChildAt(index - 1) != v) || (parent.getChildAt(index + 1) != null && parent.getChildAt(index + 1) != v)) {
			isKindOfButton = true;
		}
		
		// "notbutton" means no label text was found; callers such as getControlInformation ignore
		// that value.
		String textViewControlName = "notbutton";
		String imageViewControlName = "";
		if(isKindOfButton && v instanceof ViewGroup){
			ViewGroup group = (ViewGroup)v;
			for(int i = group.getChildCount()-1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if(child instanceof TextView) {
					if (textViewControlName.equals("notbutton") == true) {
						textViewControlName = "";
					}
					String potentialString = ((TextView)child).getText().toString();
					if(ResourceCache.getInstance().isConstString(potentialString) == true) //we should take only string from resource file in case it is really a button 
					{													//(otherwise its possible that the real problem is because it is a combination of text view and image view!)
						// Children are visited last to first and each resource string gets a
						// trailing space, so TextViews "OK" then "Save" give "Save OK "; other
						// text only clears the marker, leaving "".
						textViewControlName = textViewControlName + potentialString + " ";
					}
				}
				else if(child instanceof ViewGroup){
					String name = findTextView( (ViewGroup)child, null, child.getTop(), 1000.0f, false	);
					if (name.equals("") == false)
					{
						if (textViewControlName.equals("notbutton") == true) {
							textViewControlName = "";
						}
						if(ResourceCache.getInstance().isConstString(name) == true)
						{
							textViewControlName = textViewControlName + name + " ";
						}
					}
					else if(((ViewGroup)child).getChildCount() > 0){ //Image view
						for(int j=0; j<((ViewGroup)child).getChildCount(); j++){
							View childView = ((ViewGroup)child).getChildAt(j);
							if(childView instanceof ImageView){
								ImageView image = (ImageView)childView;
								// Only when no text is found is an image inside a child group
								// named, and the last such image wins.
								imageViewControlName = getImageViewControlName(image);								
							}
						}
					}
				}
			}
		}
		
		if((textViewControlName.isEmpty() || textViewControlName.equals("notbutton") == true) && imageViewControlName.isEmpty() == false){
			textViewControlName = imageViewControlName;
		}
		
		return textViewControlName;
	}

	/**
	 * Returns {control name, control type, menu item text}, walking up from v until the root, a
	 * tab or a list-like ancestor is reached, whichever comes first.
	 */
	public static String [] checkControlList(View v){
		
		String res [] = new String [] {"", "", ""};
		
		View root = v.getRootView();
		
		View view = v;
		View tabView = null;
		boolean isTabFound = false;
		boolean isListFound = false;
		// Selected action bar tab
		if (v.getContext() instanceof Activity && ((Activity)v.getContext()).getActionBar() != null &&
			((Activity)v.getContext()).getActionBar().getSelectedTab() != null){
			tabView = ((Activity)v.getContext()).getActionBar().getSelectedTab().getCustomView();
		}
		while(isTabFound == false && isListFound == false && view != root && view != null)
		{
			if(tabView != null && view.equals(tabView)){
				isTabFound = true;
			}
			if(view instanceof TabHost)
			{
				isTabFound = true;
				int tabId = ((TabHost)view).getCurrentTab();
				// A TabHost ancestor switches the tab view to the indicator of its current tab in
				// the tab widget; -1 means no tab is selected.
				if(tabId != -1)
					tabView = ((TabHost)view).getTabWidget().getChildAt(tabId);
			}
				
			// Scroll views count as lists too; for a menu the item text goes to the third slot and
			// the name slot stays empty.
			if(isListFound == false && (view instanceof AbsListView  || view instanceof ScrollView || view instanceof HorizontalScrollView))
			{
				String[] result = findListControlName((ViewGroup)root, view, v);
				res[1] = result[1];
				if(result[1].equals("Menu")){
					res[2] = result[0];
				}
				else{
					res[0] = result[0];
				}
				isListFound = true;
				currentView = view;
			}
			
			if(view.getParent() instanceof View){
				view = (View)view.getParent();
			}
			else{
				view = null; 
			}
		}
		
		// A found tab replaces the name with the tab's label, taken from the text inside a group,
		// an image name or the tab's own text.
		if(isTabFound == true)
		{
			res[1] = "tab";
			String controlName = "";
			if(tabView instanceof ViewGroup){
				controlName = findTextView((ViewGroup)tabView, null, tabView.getTop(), 1000.0f, false);
			}
			if(tabView instanceof ImageView){
				ImageView image = (ImageView)tabView;
				controlName = getImageViewControlName(image);
			}
			if(tabView instanceof TextView){
				controlName = ((TextView)tabView).getText().toString();
			}
			res[0] = controlName;
		}
		return res;
	}
	
	/**
	 * Searches at most three object levels deep, and only the first ten declared fields of each,
	 * for a non-null field named "title" (any case); strings and integers are not searched
	 * further, and "" means none was found.
	 */
	private static String getTitle(Object group, int index){
		String title = "";

		if(index <= 2){
			Field[] fields = group.getClass().getDeclaredFields();
			for (int i=0; i<fields.length && i<10; i++) {
				Field field = fields[i] ;
				field.setAccessible(true);
				if(field != null && !field.getName().equals("") && field.getName().toLowerCase().equals("title")) { 
					try {
						Object obj = field.get(group);
						if(obj != null){
							title = obj.toString();
							return title;
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				else{
					try {
						Object obj = field.get(group);
						if(obj != null && !(obj instanceof String) && !(obj instanceof Integer)){
							title = getTitle(obj, index + 1);
							if(!title.equals("")){
								return title;
							}
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return title;
	}
	
	/**
	 * True only for text that Integer.parseInt accepts, so "3.5", "" and values outside the int
	 * range give false.
	 */
	public static boolean isNumeric(String text) {
			
		try { 
			Integer.parseInt(text); 
		} catch(NumberFormatException nfe) {  
			return false;  
		}  
		return true;  
	}
	
    public static int getViewIndex(View view){
    	
    	// A null view gives -1; otherwise the parent is assumed to be a ViewGroup.
    	int index = -1;
		if(view != null){
			index = ((ViewGroup)view.getParent()).indexOfChild(view);
		}
		
		return index;
    }
	
	/**
	 * Returns {control name, control type, item text, resource entry id}; the id slot stays "" for
	 * buttons, for negative ids and for views without a ViewGroup parent.
	 */
	public static String[] getControlInformation(View v){
		
		String[] res = new String[]{"", "", "", ""};	
		String id = "";
		
		// Button subclasses such as CheckBox are also named only by their text here.
		if(v instanceof Button){
			res[0] = ((Button)v).getText().toString();
			res[1] = "button";
		}
		else{
			//Control Id
			if(v.getId() >= 0 && v.getParent() instanceof ViewGroup){
				try{
					id = v.getContext().getResources().getResourceEntryName(v.getId());
				}catch (Exception e) {
					RLog.logErrorWithException("onClick", e);
				}
			}
			
			// A spinner, or a view whose id contains "spinner", is named by the nearest label
			// beside it in its parent.
			if (v instanceof Spinner || id.contains("spinner")) { //dropDownList
				ViewGroup container = (ViewGroup)(v.getParent());
				res[0] = findTextView(container, v, v.getTop() , 1000.0f, false);
				res[1] = "DropDownList";
			}
			else{
				// Views whose id contains "header" skip the list and tab search.
				if(id.toLowerCase().contains("header") == false){ 
					String[] result = checkControlList(v);
					res[0] = result[0];
					res[1] = result[1];
					res[2] = result[2];
				}
				// If it is not a list gesture
				if(res[1].equals("Menu") == false && ((res[0].isEmpty()) || (v instanceof ImageButton))){
					if (v instanceof TextView) {
						if(v.getParent() != null){
							int parentHashCode = v.getParent().hashCode();
							UserActionsManager userActionsManager = UserActionsManager.getInstance();
							// A TextView whose parent was recorded as a widget's item list is an
							// item picked from that widget: the widget's context name becomes the
							// control name, and the mapping is removed so only this first tap uses
							// it.
							if(userActionsManager.isItemRelatedToWidget(parentHashCode)){
								res[0] = userActionsManager.getWidgetContextName(parentHashCode);
								res[1] = "DropDownList";
								res[2] = ((TextView)v).getText().toString();
								userActionsManager.removeItemToWidgetMapping(parentHashCode);
							}
							else{
								res[0] = ((TextView)v).getText().toString();
							}
						}
					}
					else if (v instanceof ImageView) {
						if(v.getParent() instanceof ViewGroup){
							// ImageButton is an ImageView, so it reaches this branch too; a
							// "title" field found by reflection on the parent wins, and only
							// otherwise is the type forced to "button".
							res[0] = getTitle(v.getParent(), 0);
						}
						if(res[0].equals("")){
							res[0] = getImageViewControlName((ImageView) v);
							if(res[0].isEmpty()){
								res[0] = id;
							}
							res[1] = "button";
						}
					}
					else
					{
						String controlName = checkIfKindOfButton(v);
						if (controlName.equals("notbutton") == false) {
							res[0] = controlName;
						}
					}
				}
			}
		}
		res[3] = id;
		return res;
	}
}
