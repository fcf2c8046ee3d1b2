package com.valmero.hpndiscovery;

import android.provider.Settings;

import com.hp.rum.mobile.rmservice.RMSettings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * What a device has before any application starts and Robolectric leaves out: the ANDROID_ID that the
 * agent hashes into its device id, and the runtime's handler of uncaught exceptions (on a device it
 * ends the process; here it prints the crash). And the monitoring server of this run: -DcmUrl, or else a
 * closed port of this machine, never the agent's own placeholder host. Runs before Robolectric creates
 * the application.
 */
public class DeviceSettings implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		RMSettings.CM_URL = System.getProperty("cmUrl", "http://127.0.0.1:9/%s/app/%s");
		Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		if (Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					System.out.println("FATAL EXCEPTION: " + thread.getName() + ": " + e);
				}
			});
		}
	}
}
