package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.hp.rum.mobile.compatibility.CompatibleJsonObject;
import com.hp.rum.mobile.utils.ConfigUtils;

/**
 * Appends finished user-action trackers, as JSON, to the tracking file.
 */
public class UserActionFileLogManager {

	private static final String TRACKING_FILE_NAME = "UserActionsTracking.json";

	/**
	 * Writes on the calling thread, which is the tracking manager's storing thread. Outside debug,
	 * or before the external directory is known, nothing is written (see ConfigUtils).
	 */
	public static void printJsonToFileInThread(UserActionTracking uaTracking) {
		CompatibleJsonObject json = uaTracking.getUserActionTracking();
		if (json != null) {
			ConfigUtils.writeJsonToFile(json, TRACKING_FILE_NAME);
		}
	}
}
