package com.hp.rum.mobile.compatibility;

import android.view.View;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;

/**
 * Reports what the agent measured to external validation tools, one log line per report under a
 * fixed tag. Callers report only in the capture modes (RMSettings.CAPTURE_MODE,
 * RMSettings.D3_CAPTURE_MODE).
 */
public class DebugBridge {

	private static final String D3_VALIDATOR_TAG = "D3Validator";
	private static final String NAME_VALIDATOR_TAG = "NameValidator";
	private static final String DELIMITER = RMSettings.MESSAGE_DELIMITER;

	/**
	 * A user action with its names and times.
	 */
	public static void D3Validator_reportUserAction(long actionId, String contextName, String controlName, long startTime, long endTime) {
		report(D3_VALIDATOR_TAG, "UA", actionId, contextName, controlName, startTime, endTime);
	}

	/**
	 * Start or end (the other time is 0) of client work run for a user action on a thread.
	 */
	public static void D3Validator_reportClientAction(long actionId, long threadId, long startTime, long endTime) {
		report(D3_VALIDATOR_TAG, "CLIENT", actionId, threadId, startTime, endTime);
	}

	/**
	 * Start or end (the other time is 0) of a blocking operation (wait, sleep) of a thread.
	 */
	public static void D3Validator_reportBlockingOperations(long actionId, long threadId, long startTime, long endTime) {
		report(D3_VALIDATOR_TAG, "BLOCKING", actionId, threadId, startTime, endTime);
	}

	/**
	 * A network request of a user action, with its timing and response code.
	 */
	public static void D3Validator_reportNetworkAction(long actionId, long threadId, String url, String method,
			long requestTime, long responseStart, long responseEnd, int responseCode) {
		report(D3_VALIDATOR_TAG, "NET", actionId, threadId, url, method, requestTime, responseStart, responseEnd, responseCode);
	}

	/**
	 * The names given to the control a user acted on, with the view's hash code for matching.
	 */
	public static void NameValidatorCapture(View view, String controlName, String contextName, String controlType) {
		report(NAME_VALIDATOR_TAG, "NAME", view == null ? 0 : view.hashCode(), controlName, contextName, controlType);
	}

	private static void report(String tag, Object... fields) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				line.append(DELIMITER);
			}
			line.append(fields[i]);
		}
		RLog.logTag('i', tag, line.toString());
	}
}
