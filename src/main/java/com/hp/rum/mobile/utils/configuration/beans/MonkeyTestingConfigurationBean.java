package com.hp.rum.mobile.utils.configuration.beans;

/**
 * Settings of a monkey test: how many rounds it runs and how long it waits between them.
 */
public class MonkeyTestingConfigurationBean {

	private int numberOfActions = 10;

	private int delayBetweenActions = 1000; // ms

	public MonkeyTestingConfigurationBean() {
	}

	/**
	 * Copies both fields from monkeyConfig, which must not be null.
	 */
	public void updateConfig(MonkeyTestingConfigurationBean monkeyConfig) {
		this.numberOfActions = monkeyConfig.numberOfActions;
		this.delayBetweenActions = monkeyConfig.delayBetweenActions;
	}

	/**
	 * Gets the numberOfActions
	 *
	 * @return the numberOfActions
	 */
	public int getNumberOfActions() {
		return numberOfActions;
	}

	/**
	 * Gets the delayBetweenActions
	 *
	 * @return the delayBetweenActions in milliseconds
	 */
	public int getDelayBetweenActions() {
		return delayBetweenActions;
	}
}
