package com.hp.rum.mobile.utils.configuration;

import com.hp.rum.mobile.utils.configuration.beans.RootConfigurationBean;

/**
 * Holds the one configuration object shared by the whole process. RLog reads it in its static
 * initializer, so nothing here logs through RLog.
 */
public class ConfigurationManager {

	private static final RootConfigurationBean config = new RootConfigurationBean();

	/**
	 * Always the same instance; updates are made in place through updateConfiguration.
	 */
	public static RootConfigurationBean getConfig() {
		return config;
	}
}
