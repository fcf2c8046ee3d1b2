package com.hp.rum.mobile.hooks.uihooks;

import android.widget.TabHost;

import java.util.UUID;

/**
 * What TabHooks knows about the tab that shows an activity: the tab's tag, its TabHost and the
 * async object that links a tab change to the listener that handles it.
 */
public class TabInfo {

	private final String contextName;
	private final String name;
	private final TabHost tabHost;
	/**
	 * Set by ActivityHooks when the tab's activity starts, read and cleared by TabHooks when the tab
	 * listener ends. Written and read on different calls, so it is volatile.
	 */
	private volatile UUID connectingAsyncToListener = null;

	public TabInfo(String contextName, String name, TabHost tabHost) {
		this.contextName = contextName;
		this.name = name;
		this.tabHost = tabHost;
	}

	/**
	 * The simple class name of the context holding the TabHost, or "" when it has none.
	 */
	public String getContextName() {
		return contextName;
	}

	public String getName() {
		return name;
	}

	public TabHost getTabHost() {
		return tabHost;
	}

	public UUID getConnectingAsyncToListener() {
		return connectingAsyncToListener;
	}

	public void setConnectingAsyncToListener(UUID connectingAsyncToListener) {
		this.connectingAsyncToListener = connectingAsyncToListener;
	}
}
