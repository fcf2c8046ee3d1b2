package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Debug-only record of how one context name was chosen: every candidate control with its score,
 * and the name picked in the end.
 */
public class ContextNameTracking {

	private String contextName;
	private JsonArray controls = new JsonArray();

	public void addContextName(String contextName) {
		this.contextName = contextName;
	}

	/**
	 * Candidates are kept in the order they are added.
	 */
	public void addControl(JsonObject control) {
		controls.add(control);
	}
}
