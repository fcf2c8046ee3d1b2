package com.hp.rum.mobile.rmservice;

import android.webkit.WebView;

import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.WebViewHooks;
import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.useractions.HybridNetworkCollector;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.RLog;

import java.net.URLDecoder;
import java.util.Timer;
import java.util.UUID;

public class RUMMonitorServiceJSBridge {

	private static boolean loaded = false;
	private static Timer timer = new Timer();
	/**
	 * Kept until clearSavedEvent; setSavedEvent keeps the first value, so a second saveEvent
	 * before a clear is ignored.
	 */
	private static String savedEvent = null;
	private static String savedUrl = null;
	static String mLogTag = RMSettings.LOG_TAG_PREFIX + ".RUMMonitorServiceJSBridge";	

	public static String getSavedEvent() {
		return savedEvent;
	}

	public static String getSavedUrl() {
		return savedUrl;
	}

	/**
	 * Null or empty gives 0 and other text goes to Long.parseLong, e.g. "12" gives 12, "" gives 0,
	 * and "x" throws NumberFormatException.
	 */
	public static long parseLong(String longStr) {
		if (longStr == null || longStr.length() == 0 )
			return 0;

		return Long.parseLong(longStr);
	}

	public static int parseInt(String intStr) {
		if (intStr == null || intStr.length() == 0 )
			return 0;

		return Integer.parseInt(intStr);
	}

	/**
	 * First write wins until clearSavedEvent resets the field to null.
	 */
	private static void setSavedEvent(String eventToSave) {
		if (savedEvent == null){
			savedEvent = eventToSave;
		}
		return;
	}

	private static void clearSavedEvent() {
		savedEvent = null;
		return;
	}

	/**
	 * Same first-write-wins rule as the saved event, reset only by clearSavedUrl.
	 */
	private static void setSavedUrl(String urlToSave) {
		if (savedUrl == null){
			savedUrl = urlToSave;
		}
		return;
	}

	private static void clearSavedUrl() {
		RLog.log('d', "FROM NATIVE CLEAR SAVED URL--------------");
		savedUrl = null;
		return;
	}

	/**
	 * Exceptions from URL decoding and from number parsing outside updateUserActionFromJS
	 * propagate to the caller.
	 */
	public static void handleBridgeUrl(String url, WebView webView) throws Throwable {
		final String searchString = "rumservice://rumServiceJsBridge/";

		// replace removes the prefix wherever it occurs, not only at the start.
		url = url.replace(searchString, "");
		// The -1 limit keeps trailing empty fields, e.g. "saveEvent#:#" splits into "saveEvent"
		// and "", so argument positions stay fixed.
		String[] messageParts = url.split("#:#", -1);

		if (messageParts.length == 0)
			return;

		// Commands that match no case are ignored.
		switch (messageParts[0]) {
			case "saveEvent":
				// A bare command is ignored, but an empty argument is stored as an empty string if
				// nothing is saved yet.
				if (messageParts.length == 1) {
					break;
				}
				RLog.logTag('i', mLogTag, "Saving event %s", messageParts[1]);
				setSavedEvent(messageParts[1]);
				break;

			case "clearSavedEvent":
				RLog.logTag('i', mLogTag, "Clearing saved event");
				clearSavedEvent();
				break;

			case "saveUrl":
				if (messageParts.length == 1) {
					break;
				}
				RLog.logTag('i', mLogTag, "Saving url %s", messageParts[1]);
				setSavedUrl(messageParts[1]);
				break;

			case "clearSavedUrl":
				RLog.logTag('i', mLogTag, "Clearing saved url");
				clearSavedUrl();
				break;

			case "notifyLoaded":
				// Fields after the third are ignored.
				if (messageParts.length < 3) {
					RLog.log('e', "bad params for notify loaded: %s", url);
					break;
				}

				int webViewHash = WebViewHooks.parseInt(messageParts[1]);
				String href= messageParts[2];
				WebViewHooks.setJsLoaded(webViewHash, href);
				break;


			case "notifyUnload":
				RLog.logTag('e', mLogTag, "UnLoad message sent. Should not happen");
				break;

			case "updateUserAction":
				RLog.log('d', "Trying to update user action");
				// Needs at least twelve fields, the command plus eleven arguments. A thirteenth
				// field, when present, is the native id; without it the id stays empty and the
				// action is treated as started in JavaScript.
				if (messageParts.length < 12) {
					RLog.log('e', "bad params for update user action: %s", url);
					break;
				}
				String userActionID = messageParts[1];
				// Only the context and control names are URL-decoded; all other fields are used as
				// sent.
				String contextName = URLDecoder.decode(messageParts[2], "UTF-8");
				String controlName = URLDecoder.decode(messageParts[3], "UTF-8");
				String controlType = messageParts[4];
				String controlId = messageParts[5];
				String gestureName = messageParts[6];
				long startTime = parseLong(messageParts[7]);
				long endTime = parseLong(messageParts[8]);
				// Any value other than a case-insensitive "true" gives false.
				boolean isLongDuration = Boolean.parseBoolean(messageParts[9]);
				String nativeId = "";
				String gestureProp = messageParts[10];
				String contextId = messageParts[11];
				if (messageParts.length > 12)
					nativeId = messageParts[12];

				updateUserActionFromJS(webView, userActionID, contextName, controlName,
						controlType, controlId, gestureName, startTime, endTime, isLongDuration, gestureProp, contextId, nativeId);
				break;
			case "updateNetworkMessage":
				RLog.log('d', "Trying to update network message : %s", url);
				// Exactly fourteen fields are required; any other count is logged as an error and
				// dropped.
				if (messageParts.length == 14) {
					String networkUaId = messageParts[1];
					String networkMessageID = messageParts[2];
					String requestSize = messageParts[3];
					String clientMethod = messageParts[4];
					String documentLocationHref = messageParts[5];
					String responseSize = messageParts[6];
					String responseCode = messageParts[7];
					String requestTime = messageParts[8];
					String responseStart = messageParts[9];
					String responseEnd = messageParts[10];
					String postData = messageParts[11];
					String reqHeaders = messageParts[12];
					String responseHeaders = messageParts[13];

					EummNetMessage msg = (EummNetMessage) RUMMonitorServiceAPI.newNetworkMessage();
					// The user action id is parsed strictly, so an empty or non-numeric one throws
					// out of handleBridgeUrl, while empty numeric fields below become 0.
					msg.setUaID(getIDFromString(networkUaId));
					msg.setMsgId(parseLong(networkMessageID));
					msg.setRequestSize(parseLong(requestSize));
					msg.setClientMethod(clientMethod);
					msg.setDocumentLocationHref(documentLocationHref);
					msg.setResponseSize(parseLong(responseSize));
					msg.setResponseCode(parseInt(responseCode));
					msg.setRequestTime(parseLong(requestTime));
					msg.setResponseStart(parseLong(responseStart));
					msg.setResponseEnd(parseLong(responseEnd));
					msg.setPostData(postData);
					msg.setRequestHeaders(reqHeaders);
					msg.setResponseHeaders(responseHeaders);
					msg.setReadyForSending(true);
					HybridNetworkCollector.addNetworkMessage(msg);
				} else
					RLog.log('e', "bad params for network message: %s", url);
				break;
			case "beginUserAction":
				RLog.log('d', "Trying to start new user action which will continue into the native");
				// Exactly ten fields are required.
				if (messageParts.length == 10) {
					String uaId = messageParts[1];
					String uaEventName = messageParts[2];
					// A random UUID's hash is passed where updateUserActionFromJS passes the
					// WebView's hash code.
					int hash = UUID.randomUUID().hashCode();
					// Unlike parseLong, Long.parseLong throws on an empty time field.
					long time = Long.parseLong(messageParts[3]);
					String controlType1 = messageParts[4];
					String contextName1 = messageParts[5];
					String controlName1 = messageParts[6];
					String controlId1 = messageParts[7];
					String gestureProp1 = messageParts[8];
					String contextId1 = messageParts[9];

					beginUserActionFromJS(uaId, uaEventName, hash, time, controlType1, contextName1
							, controlName1, controlId1, contextId1, gestureProp1);
				} else {
					RLog.log('e', "bad params for begin user action: %s", url);
				}
				break;
		}
	}

	/**
	 * Always marks the action long-duration. It then begins the action, starts an async operation
	 * keyed by the JavaScript id, and finally ends the current active user action, in that order.
	 */
	private static void beginUserActionFromJS(String strId, String uaEventName, int hash
			, long time, String controlType, String contextName, String controlName
			, String controlId, String contextId, String gestureProp) throws Throwable {
		RLog.log('d', "User action started in JS id=%s and is flowing to the native.", strId);
		UserAction msg = UAHookHelpers.getMessage(hash, uaEventName, Thread.currentThread()
				, "handleBridgeUrl", ClassificationHook.buildClassificationObjects("hybrid", null
						, null, uaEventName, controlType, contextName, controlName, controlId, contextId));
		msg.setId(getIDFromString(strId));
		msg.setStartTime(time);
		msg.setControlType(controlType);
		msg.setContextName(contextName);
		msg.setControlName(controlName);
		msg.setControlId(controlId);
		msg.setIsLongDuration(true);
		msg.setContextId(contextId);
		// A "-" means no gesture properties; gestureProp is never null here because split never
		// yields null fields.
		if (!gestureProp.equals("-")) {
			msg.setGestureProps(gestureProp);
		}
		UserActionsManager uaManager = UserActionsManager.getInstance();
		uaManager.beginUserAction(msg);
		uaManager.startAsyncOperation(strId);
		uaManager.endCurrentActiveUserAction();
	}

	/**
	 * Throws NumberFormatException for empty or non-numeric text.
	 */
	private static Long getIDFromString(String strId) {
		return Long.parseLong(strId);
	}

	private static void updateUserActionFromJS(WebView webView, String strId, String contextName,
							String controlName, String controlType, String controlId, String gestureName
							, long startTime, long endTime, boolean isLongDuration, String gestureProp
							, String contextId, String nativeId) {
		try {
			UserActionsManager userActionsManager = UserActionsManager.getInstance();

			RLog.log('d', "In updateUserActionFromJS");
			long id = getIDFromString(strId);
			UserAction hybridUserAction = userActionsManager.getUserActionByID(id);

			// A known id replaces any native id sent in the message, so the update takes the
			// async-operation branch below.
			if (hybridUserAction != null)
			{
				nativeId = strId;
			}

			// An empty native id means the action exists only in JavaScript. If an action with
			// this id exists, it gets the new end time; otherwise a new one is built from the
			// WebView's hash, begun and immediately ended.
			if (nativeId.equals("")) {
				RLog.log('d', "Starting new user action from the javascript");
				if (userActionsManager.updateUserActionEndTimeByID(endTime, id)) {
					RLog.log('d', "user action with id %s was updated to the new end time", id);
				} else {
					UserAction msg = UAHookHelpers.getMessage(webView.hashCode(), gestureName
							, Thread.currentThread(), "WebViewClient_shouldOverrideUrlLoading",
							ClassificationHook.buildClassificationObjects("hybrid", null
									, null, gestureName, controlType, contextName, controlName, controlId, contextId));
					msg.setId(id);
					msg.setStartTime(startTime);
					msg.setControlType(controlType);
					msg.setContextName(contextName);
					msg.setControlName(controlName);
					msg.setControlId(controlId);
					msg.setEndTime(endTime);
					msg.setIsLongDuration(isLongDuration);
					msg.setGestureProps(gestureProp);
					msg.setContextId(contextId);
					userActionsManager.beginUserAction(msg);
					userActionsManager.endCurrentActiveUserAction();
				}
			} else {
				RLog.log('i', "Native ID: %s", nativeId);
				// The hybrid start and end times are attached to the action named by the native
				// id.
				userActionsManager.addAsyncOperationFromHybrid(nativeId, startTime, endTime);
				UserAction userAction = userActionsManager.getCurrentActiveUserAction();
				if (userAction != null)
				{
					RLog.log('d', "HybridUpdateUserAction=> %s, %s, %s, %s, %s, %d"
							, userAction.getContextName()
							, userAction.getGestureName()
							, userAction.getControlType()
							, userAction.getControlName()
							, userAction.getGestureProps()
							, endTime - startTime);
				}
				RLog.log('d', "Finished native-hybrid operation, hybrid reported: %s ms", endTime - startTime);
			}
		} catch (Throwable thr) {
			RLog.logErrorWithException("WebViewClient_shouldOverrideUrlLoading", thr);
		}
	}
}
