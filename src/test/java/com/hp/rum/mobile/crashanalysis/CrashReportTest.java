package com.hp.rum.mobile.crashanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.valmero.hpndiscovery.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MonitoringServer;

/** Crash reporting: a crash while a user action is open reaches the crashreport endpoint. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	/** The stand-in monitoring server, started, with the agent's CM_URL pointed at it. */
	static MonitoringServer standIn() throws Exception {
		MonitoringServer server = new MonitoringServer(0);
		server.start();
		RMSettings.CM_URL = server.cmUrl();
		return server;
	}

	/** Runs the main looper (the service's handler) until the stand-in got a crash report; its JSON. */
	static JSONObject awaitCrashReport(MonitoringServer server) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (MonitoringServer.Post post : server.posts()) {
				if (post.endpoint.equals(RMSettings.CRASH_API_PREFIX)) {
					return new JSONObject(post.body);
				}
			}
			AppStart.idle(100);
			Thread.sleep(100);
		}
		throw new AssertionError("no crash report arrived");
	}

	@Test
	public void crashOnMainThreadArrivesWithTheOpenUserAction() throws Exception {
		MonitoringServer server = standIn();
		AppStart.host();
		UserAction open = UserActionsManager.getInstance().getCurrentActiveUserAction();
		assertNotNull(open);

		// What the runtime does with an exception that escapes the main thread; ACRA is its handler.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		JSONObject crash = awaitCrashReport(server);
		server.stop();

		assertEquals("java.lang.IllegalStateException", crash.getString("expcls"));
		assertEquals("boom", crash.getString("msg"));
		assertTrue(crash.getString("stktrc").startsWith("at " + getClass().getName()));
		assertEquals("1.0", crash.getString("appvername"));
		assertEquals("1", crash.getString("appvercode"));
		assertEquals("Android", crash.getString("osname"));
		assertEquals(StatusCollector.getDeviceID(RuntimeEnvironment.getApplication()), crash.getString("deviceid"));
		assertEquals(open.getContextName(), crash.getString("actcontextname"));
		assertEquals(open.getControlName(), crash.getString("actcontrolname"));
		assertEquals(open.getGestureName(), crash.getString("gesturename"));
		assertNull(UserActionsManager.getInstance().getCurrentActiveUserAction());
	}
}
