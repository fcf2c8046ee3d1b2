/*
 * Keeps the single current screen context, an id and a name, and updates it from user actions and
 * paused activities. updateScreenContextFromUserAction calls sendUserFlowMessage when a user
 * action reports a context id that differs from the stored one, unless that id is the launch or
 * reopen gesture. It then stores the action's id and name and stamps the action with the context
 * sequence id. The isNewScreen flag is set from outside through setNewScreen; it makes
 * handleActivityPaused take the context from the paused activity, and both paths clear it.
 */
package com.hp.rum.mobile.useractions;

import android.app.Activity;

import com.hp.rum.mobile.rmactions.ScreenContext;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;

public class ScreenContextManager {
	
	private static ScreenContextManager instance = null;
	public ScreenContext screenContext = new ScreenContext();
	private boolean isNewScreen = false;
	
	private ScreenContextManager() {}

	/**
	 * @return the only ScreenContextManager instance
	 */
	public static ScreenContextManager getInstance() {
		// The null check is repeated inside the class lock, so two threads that both saw null
		// still create only one instance.
		if (instance == null) {
			synchronized (ScreenContextManager.class) {
				if (instance == null)
					instance = new ScreenContextManager();
			}
		}
		return instance;
	}
	
	/**
	 * update screen context, trigger context switch user flow messages
	 * 
	 * @param userAction
	 *            context user flow message trigger
	 */
	public void updateScreenContextFromUserAction(UserAction userAction)
			throws Throwable {
		String contextId = userAction.getContextId();
		
		// A null context id skips the message but still reaches updateScreenContext below, which
		// then stores null as the id.
		if (contextId != null 
				 && !contextId.equals(screenContext.contextId)
	             && !userAction.getContextId().equals(UASettings.LAUNCH_GESTURE)
	             && !userAction.getContextId().equals(UASettings.REOPEN_GESTURE)) {
			
			sendUserFlowMessage(userAction.getContextId(), userAction.getContextName());
		}
		
		updateScreenContext(userAction.getContextId(), userAction.getContextName());
		isNewScreen = false;		
		userAction.setContextSequenceId(screenContext.contextSequenceId);
	}

	public ScreenContext getScreenContext() 
	{
		return screenContext;
	}
	
	public boolean isNewScreen() {
		return isNewScreen;
	}

	public void setNewScreen(boolean isNewScreen) {
		this.isNewScreen = isNewScreen;
	}
	
	public void handleActivityPaused(Activity activity) throws Throwable {		
		if (isNewScreen())
		{
			// The id is the activity's class name, and the name is derived from the root view of
			// its content view.
			String contextId = activity.getClass().getName();
			String contextName = NamingUtils.
					getContextName(activity.findViewById(android.R.id.content).getRootView());
			
			sendUserFlowMessage(contextId, contextName);
			updateScreenContext(contextId, contextName);
			isNewScreen = false;
		}
	}	
	
	public void handleBackground(Activity activity) throws Throwable {
		// The preference is written before the message call, so it is already recorded even if
		// sendUserFlowMessage throws.
		RUMApplicationSharedPreferences.setBackgroundMsgSent(activity, true);
		sendUserFlowMessage("Background", "Background");
	}
	
	private void sendUserFlowMessage(String targetContextId, String targetContextName) throws Throwable {
	}

	private void updateScreenContext(String contextId, String contextName)
	{
		screenContext.contextId = contextId;
		screenContext.contextName = contextName;
	}
}
