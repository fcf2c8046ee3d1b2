package com.hp.rum.mobile.rmapplication;

import android.app.Application;

import com.hp.rum.mobile.rmservice.ApplicationHandler;

/**
 * The application handler of the mobile monitoring variant, bound to the monitored application.
 */
public class EummApplicationHandler implements ApplicationHandler {

	protected final Application application;

	public EummApplicationHandler(Application application) {
		this.application = application;
	}
}
