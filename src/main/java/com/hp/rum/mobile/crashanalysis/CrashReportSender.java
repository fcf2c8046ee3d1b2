package com.hp.rum.mobile.crashanalysis;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

/**
 * Base class for the CrashReportSender. It implements the generic send
 * (collecting the crash data and informing of the crash report to RUM service
 * so that it could send the message to the GW) as well as the message signing.
 * <p>
 * The extending classes has to supply the way the crash report is sent to the
 * gateway.
 */
public abstract class CrashReportSender implements ReportSender {

	/**
	 * The name of the file in which the crash message may be temporarily saved
	 * to disk
	 */
	protected static final String CRASH_FILE_NAME = "hp_rum_crash_data.json";
	/**
	 * The marker to be removed from the stack trace.
	 */
	private static final String HP_WRAP = "HP_WRAP_";
	/**
	 * timeout in millis to be set on connection/read operations.
	 */
	protected static final int TIMEOUT_VALUE = 20000;
	/**
	 * The class representation of the Application context.
	 */
	protected Context applicationContext;
	/**
	 * The Session Id of the last running session.
	 */
	private String sessionId = null;

	public CrashReportSender(Context appContext) {
		applicationContext = appContext;
	}

	/**
	 * Hands the message to the running service if there is one. Otherwise it is saved to a file.
	 * Any exception is logged and swallowed, so this override never throws ReportSenderException.
	 */
	@Override
	public void send(CrashReportData crashReportData)
			throws ReportSenderException {
		try {
			RMCrashMsg crashMsg = generateCrashMessage(crashReportData);
			if (RUMMonitorServiceAPI.isServiceRunning()) {
				RLog.log('d', "Service is connected, sending crash message to service");

				RUMMonitorServiceAPI.sendCrashMessage(crashMsg);
			} else {
				RLog.log('d', "Service not connected, trying to store crash message.");
				boolean stored = crashMsg.toFile(applicationContext);
				if (!stored) {
					RLog.log('w', "Failed to store crash message.");
				} else {
					RLog.log('d', "Crash message stored successfully");
				}

			}
		} catch (Exception e) {
			RLog.logErrorWithException("Error occurred while handling crash report. ", e);
		}
	}

	/**
	 * Builds the crash message from the ACRA crash report data.
	 *
	 * @throws CrashMessageGenerationException
	 */
	private RMCrashMsg generateCrashMessage(CrashReportData crashReportData)
			throws CrashMessageGenerationException {
		RLog.log('d', "Enter");
		RMCrashMsg crashMsg = InfraFactory.newCrashMsg();
		try {
			crashMsg.setInfuserVer(RMSettings.APK_INFUSER_VERSION);
			crashMsg.setAppKey(RMSettings.GUID);
			// The crash time and the sent time are the same value, in epoch milliseconds.
			String currentTime = new Long(System.currentTimeMillis()).toString();
			crashMsg.setTime(currentTime);
			crashMsg.setSentTime(currentTime);
			// Parsing takes the last "Caused by: " section as the crash's class, message and
			// trace.
			String stackTrace = crashReportData.get(ReportField.STACK_TRACE);
			ExceptionStringParser exceptionStringParser = new ExceptionStringParser(
					stackTrace);
			crashMsg.setExceptionClass(exceptionStringParser
					.getExceptionClass());
			crashMsg.setExceptionMessage(getTrimmedFieldValue(exceptionStringParser.getMessage(), RMSettings.MAX_MESSAGE_SIZE_LIMIT));
			crashMsg.setStackTrace(getTrimmedFieldValue(exceptionStringParser.getStackTrace(), RMSettings.MAX_STACK_TRACE_SIZE_LIMIT));
			crashMsg.setOsName("Android");
			crashMsg.setOsVersion(crashReportData
					.get(ReportField.ANDROID_VERSION));
			crashMsg.setVendor(Build.MANUFACTURER);
			crashMsg.setModel(Build.MODEL);
			crashMsg.setAppVersionName(crashReportData
					.get(ReportField.APP_VERSION_NAME));
			// This stays "" without the network-state permission, with no active network, or when
			// the type name is null.
			String networkType = "";
			String packageName = applicationContext.getPackageName();
			PackageManager pm = applicationContext.getPackageManager();
			if (hasPermission(packageName, pm,
					Manifest.permission.ACCESS_NETWORK_STATE)) {
				ConnectivityManager cm = (ConnectivityManager) applicationContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// if it has a permission, then safe to get this.
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null) {
					networkType = activeNetwork.getTypeName();
					if (networkType == null) {
						networkType = "";
					}
				} else {
					RLog.log('i', "Cannot retrieve active network");
				}
			}
			crashMsg.setNetType(networkType);
			TelephonyManager tm = (TelephonyManager) applicationContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			crashMsg.setCarrier(tm.getNetworkOperatorName());
			// Subclass fields are filled last. Any exception from any step is wrapped, so the
			// caller gets one exception type.
			setAdditionalFields(crashMsg, crashReportData);
		} catch (Exception e) {
			throw new CrashMessageGenerationException(
					"Failed to generate generic crash message fields", e);
		}
		return crashMsg;

	}

	/**
	 * Adds the session data, signs the crash message and sends it to the
	 * gateway. Returns false if this failed.
	 */
	public boolean send(RMCrashMsg crashMsg) {
		boolean sent = true;
		try {
			// Session data is added here, at send time, not when the crash message is generated.
			addSessionData(crashMsg);
			String jsonMsg = crashMsg.toJson().toString();
			String signedJsonMsg = signCrashMessage(jsonMsg);
			sent = sendMessageToGateway(signedJsonMsg);
		} catch (Exception e) {
			sent = false;
			RLog.logErrorWithException("Failed to send crash message", e);
		}
		return sent;
	}

	/**
	 * To be overriden by extending classes.
	 */
	protected void addSessionData(RMCrashMsg crashMsg) {
		crashMsg.setSessionId(RUMApplicationSharedPreferences
				.getSessionId(applicationContext));
	}

	/**
	 * This method adds the signature to the json crash message. The method
	 * signature is placed after the json, in the HTTP POST body:
	 * <p>
	 * ...(crashJsonMsg)SIG;;(signature)
	 */
	private String signCrashMessage(String crashMessage) {
		// The hash covers the JSON plus a suffix used only for hashing. The suffix itself is not
		// sent, so the receiver must append the same suffix to verify.
		String message = crashMessage;
		message += ("SIG;;")
				+ messageSignature(message + "SIGNATURE_SALT_PLACEHOLDER");
		return message;
	}

	/**
	 * Sends the crash json message to the gateway; true if the gateway took it
	 */
	private boolean sendMessageToGateway(String crashJsonMsg) {
		try {
			String crashReportUrl	= getCrashReportUrl();
			URL url = new URL(crashReportUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			populateRequestHeaders(conn);
			String prettyMessage = toPrettyMessage(crashJsonMsg);
			RLog.log('i', "Sending crash report message to %s  :\n%s", crashReportUrl, prettyMessage);

			// The body is gzip-compressed to match the Content-Encoding header set by
			// populateRequestHeaders.
			BufferedOutputStream bos = new BufferedOutputStream(
					conn.getOutputStream());
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(crashJsonMsg.getBytes("UTF-8"));
			gos.flush();
			// Closing the gzip stream writes its trailer. This must happen before getResponseCode,
			// or the body sent is incomplete.
			gos.close();
			bos.close();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				RLog.log('i', "Crash report message sent successfully");
				return true;
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				// A 403 response stores the key "7"; EumMobileCrashReportSender reads this key
				// back to compute the ch field.
				RUMApplicationSharedPreferences.setKey(applicationContext,
						"7");
				RLog.log('e', "Failed to send crash report message, invalid challenge");
			} else {
				RLog.log('e', "Failed to send crash report message.");
			}
		} catch (Exception e) {
			// Delivery errors are logged here and not rethrown; send(RMCrashMsg) gets false.
			RLog.logErrorWithException("Failed to  send crash report message", e);
		}
		return false;
	}

	protected abstract String getCrashReportUrl();

	/**
	 * Sets the request headers of the connection used to send the crash
	 * report.
	 */
	protected abstract void populateRequestHeaders(HttpURLConnection conn)
			throws IOException;

	/**
	 * This method is supposed to set the non generic fields of the
	 * CrashMessage.
	 *
	 * @throws CrashMessageGenerationException
	 */
	protected abstract void setAdditionalFields(RMCrashMsg crashMessage,
			CrashReportData crashReportData)
			throws CrashMessageGenerationException;

	protected String toPrettyMessage(String message) {
		// Keeps the text up to and including the "}" before the first "SIG". Without "}SIG",
		// indexOf gives -1, so the slice is empty and parsing fails. On failure, the unformatted
		// slice is returned.
		String jsonMsg = message.substring(0, message.indexOf("}SIG") + 1);
		StringBuilder sb = new StringBuilder();
		sb.append("\n{");
		try {
			JSONObject jsonObject = new JSONObject(jsonMsg);
			for (int i = 0; i < jsonObject.names().length(); i++) {
				String key = jsonObject.names().getString(i);
				String val = jsonObject.getString(key);
				sb.append("\t\n" + key + "=" + val);
			}
			sb.append("\t\n}");
			jsonMsg = sb.toString();
		} catch (Exception e) {
			RLog.logWithException('d', e, "Failed make pretty crash message for debugging");
		}
		return jsonMsg;
	}

	/**
	 * Generates a SHA-256 hex digest of the given message.
	 */
	private String messageSignature(String msg) {
		String signature = "";
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			// getBytes() here uses the platform default charset, so non-ASCII content hashes by
			// that charset.
			md.update(msg.getBytes());
			byte[] byteData = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading "1".
				// This zero-pads each byte: 0x0a becomes "10a" and then "0a". The 32-byte SHA-256
				// digest therefore gives 64 hex characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			signature = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			RLog.logErrorWithException("failed to hash", e);
		}
		// If SHA-256 is unavailable, the signature is the empty string.
		return signature;
	}

	private boolean hasPermission(String packageName, PackageManager pm,
			String permission) {
		return pm.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * This class parses the crash report string and breaks it to the following
	 * fields: exception class, message and stack trace.
	 */
	private class ExceptionStringParser {
		private String exceptionClass = "";
		private String message = "";
		private String stackTrace = "";

		public ExceptionStringParser(String exceptionStr) throws Exception {
			// The following code extracts the exception class name, exception
			// message and the stack trace from the exception string supplied.
			// To understand how this code works you need to view an exception
			// string.
			// An example of exception string appears at the next lines. <begin exception>
			// java.lang.RuntimeException: An error occurred while executing
			// doInBackground()
			// at
			// android.os.AsyncTask$3.done(AsyncTask.java:299)
			// at
			// java.util.concurrent.FutureTask.finishCompletion(FutureTask.java:352)
			// at java.util.concurrent.FutureTask.setException(FutureTask.java:219)
			// Caused by: java.lang.ArithmeticException: division by zero
			// at
			// com.example.app.activities.MainActivity$DummyTask.doInBackground(MainActivity.java:116)
			// at
			// com.example.app.activities.MainActivity$DummyTask.doInBackground(MainActivity.java:1)
			// at android.os.AsyncTask$2.call(AsyncTask.java:287)
			// at java.util.concurrent.FutureTask.run(FutureTask.java:234)
			// ... 4 more
			// <end exception>
			//
			// Note that after combining the stack traces, the original
			// exception is the exception caused by the last "Caused by: " word.
			// The start of a new stack line is recognized by "\n\tat".
			try {
				// Find the substring we look for by finding the last occurrence
				// of "Caused by: " which indicates the original exception.
				// Without any "Caused by: " the exception starts at the beginning.
				int indexOfLastCausedBy = exceptionStr
						.lastIndexOf("Caused by: ");
				// "Caused by: " is 11 characters long, so this index points at the cause's class
				// name. For "Caused by: java.lang.X", it points at the "j".
				int indexOfOriginalCausedBy = indexOfLastCausedBy == -1 ? 0
						: indexOfLastCausedBy + 11;

				// The exception class name is the string between "Caused by: "
				// to the next ":" or "\n\tat".
				// Therefore we first find next occurrences of ":" and "\n\tat"
				int indexOfColonAfterOriginalCausedBy = exceptionStr.indexOf(
						":", indexOfOriginalCausedBy);
				int indexOfNextStackElementAfterOriginalCausedBy = exceptionStr
						.indexOf("\n\tat", indexOfOriginalCausedBy);

				// Then test what come first ":" or "\n\tat" to define where
				// exception class name ends.
				int endIndexForExceptionClass;
				// The class name ends at whichever comes first, ":" or the first "\n\tat".
				if (indexOfColonAfterOriginalCausedBy <= indexOfNextStackElementAfterOriginalCausedBy) {
					endIndexForExceptionClass = indexOfColonAfterOriginalCausedBy;
				} else {
					endIndexForExceptionClass = indexOfNextStackElementAfterOriginalCausedBy;
				}

				// Actually get the exception class name string.
				exceptionClass = exceptionStr.substring(
						indexOfOriginalCausedBy, endIndexForExceptionClass);

				// Get the exception message. In case the ":" is after "\n\tat"
				// the exception in the report contains no exception message.
				if (indexOfColonAfterOriginalCausedBy < indexOfNextStackElementAfterOriginalCausedBy) {
					// The +2 skips ": ", so the message runs up to the first stack line.
					message = exceptionStr.substring(
							indexOfColonAfterOriginalCausedBy + 2,
							indexOfNextStackElementAfterOriginalCausedBy);
				}

				// Get the stack trace itself
				stackTrace = exceptionStr.substring(
						indexOfNextStackElementAfterOriginalCausedBy + 2,
						exceptionStr.length());

				stackTrace = stripWraps(stackTrace);

			} catch (Exception e) {
				RLog.logWithException('e', e, "Failed to parse the following exception:\r\n%s", exceptionStr);
				throw new Exception("Failed to parse the exception. ", e);
			}
		}

		private String stripWraps(String stackTrace) {
			String[] lines = stackTrace.split("\n");
			List<String> output = new ArrayList<String>();
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				// A line with the marker loses its first occurrence of the marker, and the line
				// after it is skipped by i++. Every kept line gets its "\n" back.
				if (line.indexOf(HP_WRAP) != -1) {
					line = line.replaceFirst(HP_WRAP, "");
					i++;
				}
				output.add(line + "\n");
			}
			StringBuilder sb = new StringBuilder();
			for (String line : output) {
				sb.append(line);
			}
			return sb.toString();
		}

		public String getExceptionClass() {
			return exceptionClass;
		}

		public String getMessage() {
			return message;
		}

		public String getStackTrace() {
			return stackTrace;
		}

	}

	public class CrashMessageGenerationException extends Exception {

		public CrashMessageGenerationException(String message, Throwable t) {
			super(message, t);
		}

	}
	
	
	/**
	 * Null or invalid strings, and strings within the limit, are returned unchanged. With a limit
	 * of 10, a 25-character value keeps its first 10 characters.
	 */
	private String getTrimmedFieldValue(String fieldValue, int maxSize)
	{
		if (SystemHelpers.isValidString(fieldValue) &&
				fieldValue.length() > maxSize)
		{
			return fieldValue.substring(0, maxSize);
		}
		
		return fieldValue;
	}
}
