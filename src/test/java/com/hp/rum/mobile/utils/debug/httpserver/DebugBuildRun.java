package com.hp.rum.mobile.utils.debug.httpserver;

import android.app.Activity;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import standin.MonitoringServer;

/**
 * The app as a debug build with the configuration server on, started from AppStart's host part and
 * shown up to its Home screen; the agent sends to the stand-in monitoring server. The server starts
 * once per app process, so each job's test class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DebugBuildRun {

	Activity main;

	/**
	 * The debug settings are set before Robolectric creates the app, as a debug build has them from the
	 * start; the agent polls often and ends a user action after 5 s.
	 */
	@BeforeClass
	public static void debugBuild() throws Exception {
		RMSettings.IS_H_DEBUG = true;
		RMSettings.ENABLE_CONFIGURATION_SERVER = true;
		RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL = 200;
		RMSettings.USER_ACTION_TIMEOUT = 5000;
		MonitoringServer monitor = new MonitoringServer(0);
		monitor.start();
		System.setProperty("cmUrl", monitor.cmUrl());
	}

	@Before
	public void startApp() throws Exception {
		AppStart.host();
		AppPreferences.setIsAceepted(RuntimeEnvironment.getApplication(), true);
		main = AppStart.follow(AppStart.launch(4000), 3000);
	}

	/** One request to the app's configuration server; then the main looper runs what it posted. */
	static String call(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ ConfigurationHttpServer.getInstance().getListeningPort() + path).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes("UTF-8"));
		}
		String answer = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		AppStart.idle(1000);
		return answer;
	}

	static String texts(Activity activity) {
		return AppStart.texts(activity.getWindow().getDecorView()).toString();
	}
}
