package com.hp.rum.mobile.utils.configuration.beans;

import com.hp.rum.mobile.rmservice.RMSettings;

/**
 * Defaults: logcat logging on, network logging following ENABLE_NETWORK_LOG, and a user action
 * history size of 5.
 */
public class RootConfigurationBean {

	private boolean reportLogcatLog;

	private boolean reportNetworkLog;

	private int userActionHistorySize = 5;

	private NetworkConfigurationBean logReportingNetworkConfiguration;

	private MonkeyTestingConfigurationBean monkeyTestingConfig;

	public RootConfigurationBean() {
		reportLogcatLog = true;
		reportNetworkLog = RMSettings.ENABLE_NETWORK_LOG;
		// The nested beans always exist, so updateConfiguration can update them in place without
		// checking this side for null.
		logReportingNetworkConfiguration = new NetworkConfigurationBean();
		monkeyTestingConfig = new MonkeyTestingConfigurationBean();
	}



	/**
	 * The two booleans are always overwritten. Nested beans are updated in place only when the
	 * source has them, so anyone holding a reference to them sees the new values.
	 * userActionHistorySize is not copied.
	 */
	public void updateConfiguration(RootConfigurationBean config) {
		this.reportLogcatLog = config.reportLogcatLog;
		this.reportNetworkLog = config.reportNetworkLog;
		if(config.getLogReportingNetworkConfiguration() != null){
			logReportingNetworkConfiguration.updateConfig(config.getLogReportingNetworkConfiguration());
		}
		if(config.getMonkeyTestingConfig() != null){
			monkeyTestingConfig.updateConfig(config.getMonkeyTestingConfig());
		}

	}

	/**
	 * Gets the logReportingNetworkConfiguration
	 *
	 * @return the logReportingNetworkConfiguration
	 */
	public NetworkConfigurationBean getLogReportingNetworkConfiguration() {
		return logReportingNetworkConfiguration;
	}

	/**
	 * Gets the monkeyTestingConfig
	 *
	 * @return the monkeyTestingConfig
	 */
	public MonkeyTestingConfigurationBean getMonkeyTestingConfig() {
		return monkeyTestingConfig;
	}


	/**
	 * Gets the reportLogcatLog
	 * 
	 * @return the reportLogcatLog
	 */
	public boolean isReportLogcatLog() {
		return reportLogcatLog;
	}

	/**
	 * Sets the reportLogcatLog
	 * 
	 * @param reportLogcatLog
	 *            the reportLogcatLog to set
	 */
	public void setReportLogcatLog(boolean reportLogcatLog) {
		this.reportLogcatLog = reportLogcatLog;
	}

	/**
	 * Gets the reportNetworkLog
	 * 
	 * @return the reportNetworkLog
	 */
	public boolean isReportNetworkLog() {
		return reportNetworkLog;
	}

	/**
	 * Sets the reportNetworkLog
	 * 
	 * @param reportNetworkLog
	 *            the reportNetworkLog to set
	 */
	public void setReportNetworkLog(boolean reportNetworkLog) {
		this.reportNetworkLog = reportNetworkLog;
	}



	/**
	 * Gets the userActionHistorySize
	 *
	 * @return the userActionHistorySize
	 */
	public int getUserActionHistorySize() {
		return userActionHistorySize;
	}



	/**
	 * Sets the userActionHistorySize
	 * 
	 * @param userActionHistorySize the userActionHistorySize to set
	 */
	public void setUserActionHistorySize(int userActionHistorySize) {
		this.userActionHistorySize = userActionHistorySize;
	}
}
