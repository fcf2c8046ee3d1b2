package com.hp.rum.mobile.crashanalysis;

import android.content.Context;
import android.os.Looper;

import com.hp.rum.mobile.messagesender.formatter.MessageFormatter;
import com.hp.rum.mobile.rmactions.EumCrashMsg;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmactions.ScreenContext;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.statuscollector.StatusCollectorEumMobile;
import com.hp.rum.mobile.useractions.ScreenContextManager;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.ProbeUrlResolver;
import com.hp.rum.mobile.utils.RLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;

/**
 * EUM Mobile extension to the report sender.
 */
public class EumMobileCrashReportSender extends CrashReportSender {
	private StatusCollectorEumMobile statusCollectorEumMobile;
	/**
	 * The User Action related to the crash. By default it is null meaning the
	 * crash is not related to a User Action.
	 */
	private UserAction relatedUserAction = null;

	/**
	 * The cast assumes the status collector for this context is the EUM mobile one.
	 */
	public EumMobileCrashReportSender(Context appContext) {
		super(appContext);
		statusCollectorEumMobile = (StatusCollectorEumMobile) StatusCollector
				.getStatusCollector(appContext);
	}

	/**
	 * We override the base implementation to make sure the crash report is
	 * related to the right thread. We determine if the crash is related to a
	 * User-Action by inspecting the crash thread id and translating it to a
	 * User Action.
	 */
	@Override
	public void send(CrashReportData crashReportData)
			throws ReportSenderException {
		try {
			// The related User Action must be found before super.send. setAdditionalFields reads
			// relatedUserAction while the crash message is generated. The field is overwritten on
			// every call.
			long crashingThreadId = getCrashThreadId(crashReportData
					.getProperty(ReportField.THREAD_DETAILS));
			// Find the related User Action if there's any
			relatedUserAction = getRelatedUserAction(crashingThreadId);
			// Stop the running User Action, if any, before handing the crash
			// report on.
			UserActionsManager.getInstance().getAgent().forceStop();

			super.send(crashReportData);
		} catch (Throwable e) {
			// Any Throwable, not just Exception, is reported to ACRA as a ReportSenderException.
			throw new ReportSenderException("Error sending crash report data!",
					e);
		}

	}

	@Override
	protected String getCrashReportUrl() {
		ProbeUrlResolver probeUrlResolver = ProbeUrlResolver
				.getInstance(StatusCollector.getDeviceID(applicationContext));
		return probeUrlResolver.getCrashreportUrl();
	}

	@Override
	protected void populateRequestHeaders(HttpURLConnection conn)
			throws IOException {
		// Connect and read timeouts are 20000 ms (20 s) each.
		conn.setConnectTimeout(TIMEOUT_VALUE);
		conn.setReadTimeout(TIMEOUT_VALUE);
		conn.setRequestMethod("POST");
		// Output must be enabled before the base class calls getOutputStream for the POST body.
		conn.setDoOutput(true);
		conn.setRequestProperty("X-HP-IV", "and" + "|"
				+ RMSettings.APK_INFUSER_VERSION);
		conn.setRequestProperty("X-HP-AV", RMSettings.APP_PACKAGE_NAME + "|"
				+ statusCollectorEumMobile.getAppVersionCode());
		conn.setRequestProperty("Content-Type", RMSettings.MSG_CONTENT_TYPE);
		conn.setRequestProperty("Accept", RMSettings.MSG_CONTENT_TYPE);
		// This matches the gzip compression applied by the base class.
		conn.setRequestProperty("Content-Encoding", "gzip");
		conn.setRequestProperty("Connection", "close");
	}

	@Override
	protected void setAdditionalFields(RMCrashMsg crashMessage,
			CrashReportData crashReportData)
			throws CrashMessageGenerationException {
		RLog.log('d', "Enter");
		try {
			// The cast assumes InfraFactory.newCrashMsg returned an EumCrashMsg. A
			// ClassCastException is wrapped below.
			EumCrashMsg eumCrashMsg = (EumCrashMsg) crashMessage;
			eumCrashMsg.setDeviceId(StatusCollector
					.getDeviceID(applicationContext));
			eumCrashMsg.setAppVersionCode(crashReportData
					.get(ReportField.APP_VERSION_CODE));
			if (relatedUserAction != null) {
				RLog.log('d', "User action %s related to crash, adding to crash data...", relatedUserAction.toShortString());

				eumCrashMsg.setActContextType(relatedUserAction
						.getContextType());
				eumCrashMsg.setActContextName(relatedUserAction
						.getContextName());
				eumCrashMsg.setActContextId(relatedUserAction.getContextId());
				eumCrashMsg.setActControlType(relatedUserAction
						.getControlType());
				eumCrashMsg.setActControlName(relatedUserAction
						.getControlName());
				eumCrashMsg.setActControlId(relatedUserAction.getControlId());
				eumCrashMsg.setGestureName(relatedUserAction.getGestureName());
				eumCrashMsg.setGestureProperties(relatedUserAction
						.getGestureProps());
				eumCrashMsg.setContextSequenceId(String
						.valueOf(relatedUserAction.getContextSequenceId()));

			} else {
				// Without a User Action, only the context id, name and sequence id come from the
				// current screen context. Control and gesture fields are left unset.
				ScreenContext screenContext = ScreenContextManager
						.getInstance().getScreenContext();
				RLog.log('d', "No user action associated with crash, populating with ScreenContext fields");

				eumCrashMsg.setActContextId(screenContext.contextId);
				eumCrashMsg.setActContextName(screenContext.contextName);
				eumCrashMsg
						.setContextSequenceId(String
								.valueOf(ScreenContextManager.getInstance()
										.getScreenContext().contextSequenceId));
			}
		} catch (Exception e) {
			throw new CrashMessageGenerationException(
					"Failed to generate EumMobile crash message fields", e);
		}
	}

	@Override
	protected void addSessionData(RMCrashMsg crashMsg) {
		// Runs at send time, so these values reflect the session when the message is sent.
		super.addSessionData(crashMsg);
		EumCrashMsg eumCrashMsg = (EumCrashMsg) crashMsg;
		eumCrashMsg.setPhoneLanguage(statusCollectorEumMobile.getAppLanguage());
		String sessionStartTime = String.valueOf(statusCollectorEumMobile
				.getSessionStartTime());
		eumCrashMsg.setSessionStartTime(sessionStartTime);
		String ch = MessageFormatter.getCh(RUMApplicationSharedPreferences
				.getKey(applicationContext));
		eumCrashMsg.setCh(ch);
	}

	/**
	 * Find the {@link UserAction} related to the crashing thread. If the
	 * crashing thread is the main thread, the currently active User Action is
	 * used; otherwise, or if there is none, the User Action related to the
	 * crashing thread is looked up. Returns null if none is found.
	 */
	private UserAction getRelatedUserAction(long crashingThreadId) {
		UserActionsManager userActionsManager = UserActionsManager
				.getInstance();
		UserAction userActionByRelatedThread;

		// On the main thread, the active User Action wins. If there is none, the lookup by thread
		// below is tried too.
		if (Looper.getMainLooper().getThread().getId() == crashingThreadId) {
			RLog.log('d', "Crashing thread is on the main thread (Id=%s)", crashingThreadId);
			userActionByRelatedThread = userActionsManager
					.getCurrentActiveUserAction();
			if (userActionByRelatedThread != null) {
				return userActionByRelatedThread;
			}
		}
		userActionByRelatedThread = userActionsManager
				.getUserActionByRelatingRunningThread(crashingThreadId);
		if (userActionByRelatedThread == null) {
			RLog.log('d', "Crashing thread (Id=%s) not associated with a user action", crashingThreadId);
			userActionByRelatedThread = null;
		}
		return userActionByRelatedThread;
	}

	/**
	 * Extract the Crashing thread id from the thread details string passed from
	 * the ACRA crash data. The thread details string has a strict format,
	 * starting with the property id=(value)
	 */
	private long getCrashThreadId(String threadDetails) {
		long crashingThreadId = -1;
		// MULTILINE lets ^ match at the start of any line, and UNIX_LINES treats only "\n" as a
		// line end. For "name=main\nid=1", the result is 1.
		Pattern threadIdPattern = Pattern.compile("^id=([0-9]*)",
				Pattern.UNIX_LINES | Pattern.MULTILINE);
		Matcher matcher = threadIdPattern.matcher(threadDetails);
		if (matcher.find()) {
			try {
				// "id=" with no digits yields "", which throws NumberFormatException and keeps -1.
				crashingThreadId = new Long(matcher.group(1));
			} catch (NumberFormatException e) {
				RLog.log('e', "Failed to parse CrashingThreadId for value: %s", matcher.group(1));
			}
		} else {
			RLog.log('e', "Failed to find crashing thread id in thread details: %s", threadDetails);
		}
		RLog.log('d', "Crash Report THREAD_ID=%s", crashingThreadId);
		// -1 means no thread id was found, and it matches no User Action thread.
		return crashingThreadId;
	}

}
