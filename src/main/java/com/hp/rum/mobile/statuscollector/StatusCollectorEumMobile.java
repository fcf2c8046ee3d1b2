/*
 * Builds the device and session status record for mobile monitoring, as a delimited line through
 * toString and as readable text through toDataFormat. The collectSessionProps override records the
 * device ID, vendor, model and OS before the base class collects the shared properties. The base
 * constructor triggers this, so these values are set before construction finishes. getHeaders
 * lists column names in the same order as the values toString appends, and an attached additional
 * message adds its own headers and values at the end of each. The vendor, model and OS values
 * report "Emulator" on emulator builds.
 */
package com.hp.rum.mobile.statuscollector;

import android.content.Context;
import android.os.Build;

import com.hp.rum.mobile.messagesender.formatter.MessageFormatter;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;

public class StatusCollectorEumMobile extends StatusCollector{
	private String deviceID;
	/**
	 * This initializer runs after the super constructor returns, so the start time comes after
	 * property collection.
	 */
	private long sessionStartTime = System.currentTimeMillis();
	
	public long getSessionStartTime() {
		return sessionStartTime;
	}	

	public StatusCollectorEumMobile(Context applicationContext) {
		super(applicationContext);
	}
	
	/**
	 * These fields and deviceID are assigned from collectSessionProps during the super
	 * constructor. Adding initializers to them would overwrite those values once the super
	 * constructor returns.
	 */
	private String deviceModel, vendorName,osName, osVersion;
	
	@Override
	protected void collectSessionProps(Context applicationContext) {
		this.deviceID = getDeviceID(applicationContext);
		vendorName = Build.MANUFACTURER;
		deviceModel = Build.MODEL;
		osName = "Android";
		osVersion = Build.VERSION.RELEASE; 
		super.collectSessionProps(applicationContext);
	}
	
	@Override
	public String getHeaders() {
		String additionalMessageHeaders = "";
		if (additionalMessage!=null){
			additionalMessageHeaders = RMSettings.MESSAGE_DELIMITER+	additionalMessage.getHeaders();
		}
		// These are 19 names, and each lines up by position with a value appended in toString.
		// Keep the two in step when a field is added or moved.
		return  "device_id;;vendor_name;;device_model;;os_name;;os_version;;app_key;;cm_ses_id;;app_name;;app_version_name;;app_version_code;;network_type;;carrier;;msg_time;;session_start_time;;resolution;;infuser_ver;;thrown_traf_rate_net;;phone_language;;ch"+additionalMessageHeaders;
	}


	@Override
	public String toString() {
		StringBuilder statusLine = new StringBuilder("");

		statusLine.append(deviceID);
		// getNonEmulator is applied to vendor, model, OS name and OS version. On an emulator, all
		// four show "Emulator".
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(getNonEmulator(vendorName));
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(getNonEmulator(deviceModel));
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(getNonEmulator(osName));
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(getNonEmulator(osVersion));
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(RMSettings.GUID);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(mSessionID);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(mAppName);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(appVersion);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(appVersionCode);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(networkType);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(carrierName);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(System.currentTimeMillis());
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(sessionStartTime);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(screenResolution);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(RMSettings.APK_INFUSER_VERSION);
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(thrownNetsDueToTrafficRate);
		// Reading resets the net-drop counter, so each line reports drops since the previous
		// toString call. For example, after three incDroppedNetMessages, one call gives 3 and the
		// next gives 0. Calling toString only to log it also consumes the count.
		thrownNetsDueToTrafficRate = 0;

		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(getAppLanguage());
		
		statusLine.append(RMSettings.MESSAGE_DELIMITER).append(MessageFormatter.getCh(RUMApplicationSharedPreferences.getKey(appContext)));

		if (additionalMessage!=null){
			statusLine.append(RMSettings.MESSAGE_DELIMITER).append(additionalMessage.getValues());
		}

		return	statusLine.toString();
	}

	/**
	 * A non-empty language stored in the shared preferences wins. Otherwise the language code of
	 * the current locale is used, for example "en".
	 */
	public String getAppLanguage() {
		String langFromSharedPreferenecs = RUMApplicationSharedPreferences.getAppLanguage(appContext);
		String language;
		if (!langFromSharedPreferenecs.isEmpty()){
			language = langFromSharedPreferenecs;
		} else{
			language = appContext.getResources().getConfiguration().locale.getLanguage();
		}
		return language;
	}

	@Override
	public String toDataFormat() {
		StringBuilder status = new StringBuilder();
		status.append("General Info:\n");
		status.append("- Device ID: ").append(deviceID).append("\n");
		status.append("- Vendor Name: ").append(getNonEmulator(vendorName)).append("\n");
		status.append("- Device Model: ").append(getNonEmulator(deviceModel)).append("\n");
		status.append("- OS Name: ").append(osName).append("\n");
		status.append("- OS Version: ").append(osVersion).append("\n");
		status.append("- Application Key: ").append(RMSettings.GUID).append("\n");

		status.append("- Application Name: ").append(mAppName).append("\n");
		status.append("- Application Version Name: ").append(appVersion).append("\n");
		status.append("- Application Version Code: ").append(appVersionCode).append("\n");
		status.append("- Network Type: ").append(networkType).append("\n");
		status.append("- Carrier: ").append(carrierName).append("\n");
		status.append("- Message Time: ").append(System.currentTimeMillis()).append("\n");
		status.append("- Session Start Time: ").append(sessionStartTime).append("\n");
		status.append("- Resolution: ").append(screenResolution).append("\n");
		status.append("- Infuser Version: ").append(RMSettings.APK_INFUSER_VERSION).append("\n");
		status.append("- phone_language: ").append(getAppLanguage()).append("\n");

		if (additionalMessage!=null){
			status.append(additionalMessage.asString());
		}
		
		status.append("\n");

		return status.toString();
	}

	/**
	 * Any Build.PRODUCT containing "sdk" counts as an emulator, whatever the key.
	 */
	protected String getNonEmulator(String key){
		RLog.logTag('d', TAG, "Product = %s",Build.PRODUCT);
		return Build.PRODUCT.contains("sdk")? "Emulator":key;
	}

	public String getDeviceId() {
		return deviceID;
	}	

}
