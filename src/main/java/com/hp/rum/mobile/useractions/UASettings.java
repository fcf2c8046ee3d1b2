/*
 * Constant strings shared by the user action code: gesture names, control type names, a prefix for
 * navigation names, and keys for context and control names. ScreenContextManager compares
 * LAUNCH_GESTURE and REOPEN_GESTURE against user action context ids, so those gestures do not
 * count as screen changes.
 */
package com.hp.rum.mobile.useractions;

public class UASettings 
{

	//Gesture types
	public static final String SESSION_GESTURE = "StartSession";
	public static final String LAUNCH_GESTURE = "Launch";
	public static final String REOPEN_GESTURE = "Reopen";
	/**
	 * Same text as the literal id and name that ScreenContextManager.handleBackground sends.
	 */
	public static final String BACKGROUND_GESTURE = "Background";
	public static final String TOUCH_OR_CLICK_GESTURE = "Tap";
	public static final String EMPTY_GESTURE = "EMPTY";
	//Types
	public static final String BUTTON_TYPE = "button";
	public static final String TAB_TYPE = "tab";
	/**
	 * Same text as EMPTY_GESTURE, so the string alone cannot tell a gesture from a type.
	 */
	public static final String EMPTY_TYPE = "EMPTY";
	public static final String APP_VISIBLE_TYPE = "Application";
	public static final String LIST_TYPE = "ListItems";
	public static final String MENU_TYPE = "Menu";
	public static final String CHECK_BOX_TYPE = "CheckBox";
	public static final String RADIO_BUTTON_TYPE = "RadioButton";
	public static final String BACK_BUTTON_TYPE = "Back";
	public static final String DROP_DOWN_TYPE = "DropDownList";
	
	//Naming
	public static final String NAVIGATE_PREFIX = "Navigate to ";
	
	public static final String CONTEXT_NAME_KEY = "hpContextNameKey";
	public static final String CONTROL_NAME_KEY = "hpControlNameKey";
	public static final String CONTEXT_CONTROL_NAME_KEY = "hpContextPerControlNameKey";
}
