package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.hp.rum.mobile.compatibility.CompatibleJsonObject;
import com.hp.rum.mobile.utils.ConfigUtils;

/**
 * Builds the JSON entry of one tracked step (a flow) of a user action or an async operation.
 */
public class Flow {

	/**
	 * The entry holds the action name, the time it happened, the elapsed time passed in and the
	 * stack trace of the caller (filtered by ConfigUtils).
	 */
	public static CompatibleJsonObject generateFlow(String action, long time, long duration) {
		CompatibleJsonObject flow = new CompatibleJsonObject();
		flow.addProperty("action", action);
		flow.addProperty("time", time);
		flow.addProperty("duration", duration);
		flow.add("stackTrace", ConfigUtils.getJsonStackTrace());
		return flow;
	}

	/**
	 * As above, with the end time this step may give the user action.
	 */
	public static CompatibleJsonObject generateFlow(String action, long time, long duration, long userActionPossibleUpdate) {
		CompatibleJsonObject flow = generateFlow(action, time, duration);
		flow.addProperty("userActionPossibleUpdate", userActionPossibleUpdate);
		return flow;
	}
}
