package com.hp.rum.mobile.naming.resolvers;

import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;

import com.hp.rum.mobile.hooks.uihooks.TabInfo;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.SystemHelpers;

/**
 * Builds the user action of a tap on one control: its type as given, its name read from the
 * control object, and the context it happened in.
 */
public class ControlInfoResolver {

	private final String controlType;
	private final Object context;
	private final Object controlObject;

	public ControlInfoResolver(String controlType, Object context, Object controlObject) {
		this.controlType = controlType;
		this.context = context;
		this.controlObject = controlObject;
	}

	/**
	 * The action starts and ends now, on the calling thread.
	 */
	public UserAction generateUserAction() {
		UserAction userAction = new UserAction(Thread.currentThread());
		long currentTime = System.currentTimeMillis();
		userAction.setStartTime(currentTime);
		userAction.setEndTime(currentTime);
		userAction.setGestureName("Tap");
		userAction.setControlType(controlType);
		userAction.setControlName(getControlName());
		if (context != null) {
			userAction.setContextName(NamingUtils.getContextName(context));
			userAction.setContextType(context.getClass().getName());
		}
		return userAction;
	}

	/**
	 * A view is named by its SDK name, its text or its accessible name; a menu item or a
	 * preference by its title; a tab by its name; anything else by its class.
	 */
	private String getControlName() {
		String name = null;
		if (controlObject instanceof View) {
			View view = (View) controlObject;
			name = NamingUtils.getSDKControlName(view);
			if (!SystemHelpers.isValidString(name)) {
				name = NamingUtils.getViewText(view);
			}
			if (!SystemHelpers.isValidString(name)) {
				name = NamingUtils.getAccessibleName(view);
			}
		} else if (controlObject instanceof MenuItem) {
			CharSequence title = ((MenuItem) controlObject).getTitle();
			name = title == null ? null : title.toString();
		} else if (controlObject instanceof Preference) {
			CharSequence title = ((Preference) controlObject).getTitle();
			name = title == null ? null : title.toString();
		} else if (controlObject instanceof TabInfo) {
			name = ((TabInfo) controlObject).getName();
		}
		if (!SystemHelpers.isValidString(name) && controlObject != null) {
			name = controlObject.getClass().getSimpleName();
		}
		return name == null ? "" : name;
	}
}
