/*
 * Builds the connect, data and crash-report endpoint URLs once per process by filling
 * RMSettings.CM_URL with an endpoint name and the device ID, then serves them through one lazily
 * created shared instance.
 */
package com.hp.rum.mobile.utils;

import com.hp.rum.mobile.rmservice.RMSettings;

public class ProbeUrlResolver {

	private String connectUrl;
	private String dataUrl;
	private String crashreportUrl;

	private static volatile ProbeUrlResolver instance;

	private ProbeUrlResolver(String deviceID) {

		connectUrl = String.format(RMSettings.CM_URL, "connect", deviceID);
		RLog.log('d', "Connect Url: " + connectUrl);

		dataUrl = String.format(RMSettings.CM_URL, "data", deviceID);
		RLog.log('d', "Data Url: " + dataUrl);

		crashreportUrl = String.format(RMSettings.CM_URL, "crashreport", deviceID);
		RLog.log('d', "Crash Report Url: " + crashreportUrl);

	}

	/**
	 * Double-checked locking on the volatile field creates a single instance; later calls return
	 * it and ignore their deviceID argument.
	 */
	public static ProbeUrlResolver getInstance(String deviceID) {
		if (instance == null) {
			synchronized (ProbeUrlResolver.class) {
				if (instance == null) {
					instance = new ProbeUrlResolver(deviceID);
				}
			}
		}
		return instance;
	}
	
	public String getConnectUrl(){
		return connectUrl;
	}
	
	public String getDataUrl(){
		return dataUrl;
	}
	public String getCrashreportUrl(){
		return crashreportUrl;
	}

}
