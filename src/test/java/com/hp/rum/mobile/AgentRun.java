package com.hp.rum.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorService;
import com.valmero.hpndiscovery.AppStart;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import standin.MonitoringServer;

/**
 * The agent's jobs from the app's start: the stand-in monitoring server started in-process, the
 * agent's intervals and timeouts shortened, and the host's part of a run (AppStart) from the
 * notice into MainActivity, into the background and back.
 */
public class AgentRun {

	public static MonitoringServer server;
	public static RUMMonitorService service;

	/**
	 * Starts the stand-in, points the agent at it and shortens the agent's intervals and timeouts;
	 * call from @BeforeClass, before Robolectric creates the app.
	 */
	public static void settings() throws Exception {
		server = new MonitoringServer(0);
		server.start();
		System.setProperty("cmUrl", server.cmUrl());
		RMSettings.MIN_SENDING_INTERVAL = 1;
		RMSettings.MAX_SENDING_INTERVAL = 1;
		RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL = 200;
		RMSettings.OPERATION_TIMEOUT = 500;
		RMSettings.USER_ACTION_TIMEOUT = 2000;
	}

	/** Hosts the service, as Android creates it for the starts asked for so far. */
	public static void host() throws Exception {
		service = AppStart.host();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// each start so far is served by this service
		}
	}

	/** Hosts the agent, launches the app, taps the notice's OK and follows into MainActivity. */
	public static Activity start() throws Exception {
		host();
		Activity splash = AppStart.launch(4000);
		List<View> windows = AppStart.windows();
		windows.get(windows.size() - 1).findViewById(android.R.id.button1).performClick();
		AppStart.idle(1000);
		return AppStart.follow(splash, 3000);
	}

	/** The user leaves the app (Home): the activity pauses and stops. */
	public static void background(Activity activity) {
		Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnStop(activity);
		AppStart.idle(100);
	}

	/** The user comes back to the stopped activity. */
	public static void foreground(Activity activity) {
		Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
		instrumentation.callActivityOnRestart(activity);
		instrumentation.callActivityOnStart(activity);
		instrumentation.callActivityOnResume(activity);
		AppStart.idle(100);
	}

	/**
	 * As Android would: a service that stopped itself is destroyed and its clients are told; a
	 * start creates it anew when none runs.
	 */
	private static void serviceLifecycle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (service != null && shadowOf(service).isStoppedBySelf()) {
			service.onDestroy();
			service = null;
			for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
				connection.onServiceDisconnected(new ComponentName(app, RUMMonitorService.class));
			}
		}
		Intent start = shadowOf(app).getNextStartedService();
		if (start != null && service == null) {
			host();
		} else if (start != null) {
			service.onStartCommand(start, 0, 0);
		}
	}

	/** Lets the given real time pass while the main looper runs. */
	public static void pass(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			AppStart.idle(50);
			serviceLifecycle();
		}
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); pass(100)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** How many POSTs reached the endpoint (connect, data). */
	public static int posts(String endpoint) {
		int n = 0;
		for (MonitoringServer.Post post : server.posts()) {
			n += post.endpoint.equals(endpoint) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Runs the main looper until a POST holds a row of the section (ST, NET, UA) in which the regex
	 * finds a match; returns the row by column name.
	 */
	public static Map<String, String> await(String section, String regex) throws Exception {
		final Map<String, String> row = new HashMap<String, String>();
		until(() -> {
			row.putAll(find(section, regex));
			return !row.isEmpty();
		});
		return row;
	}

	private static Map<String, String> find(String section, String regex) {
		Map<String, String> row = new HashMap<String, String>();
		for (MonitoringServer.Post post : server.posts()) {
			String[] names = null;
			for (String line : post.body.split("\n")) {
				if (line.matches("[A-Z]+;;.*")) {
					names = line.startsWith(section + ";;") ? line.substring(section.length() + 2).split(";;", -1) : null;
				} else if (names != null && row.isEmpty() && Pattern.compile(regex).matcher(line).find()) {
					String[] values = line.split(";;", -1);
					for (int i = 0; i < names.length && i < values.length; i++) {
						row.put(names[i], values[i]);
					}
				}
			}
		}
		return row;
	}
}
