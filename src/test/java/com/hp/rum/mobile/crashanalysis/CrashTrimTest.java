package com.hp.rum.mobile.crashanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.valmero.hpndiscovery.AppStart;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.MonitoringServer;

/** Crash reporting: message and stack trace cut to RMSettings' limits, wrapper frames left out. */
@RunWith(RobolectricTestRunner.class)
public class CrashTrimTest {

	@Test
	public void longCrashIsCutAndLosesTheWrapperFrames() throws Exception {
		MonitoringServer server = CrashReportTest.standIn();
		AppStart.host();

		// Twice the message limit, so with a limit of N the 2N characters sent must come back as
		// only their first N.
		char[] text = new char[RMSettings.MAX_MESSAGE_SIZE_LIMIT * 2];
		Arrays.fill(text, 'x');
		// 400 frames, so that the rendered trace is long enough for the length check at the end to
		// find it cut to exactly the limit.
		StackTraceElement[] frames = new StackTraceElement[400];
		Arrays.fill(frames, new StackTraceElement("android.app.Instrumentation", "callActivityOnCreate", "Instrumentation.java", 1300));
		frames[0] = new StackTraceElement("com.valmero.hpndiscovery.MainActivity", "HP_WRAP_onCreate", "MainActivity.java", 300);
		frames[1] = new StackTraceElement("com.valmero.hpndiscovery.MainActivity", "onCreate", "MainActivity.java", 330);
		IllegalStateException e = new IllegalStateException(new String(text));
		e.setStackTrace(frames);
		// Reports without throwing, so the test thread lives on to wait for the post.
		ACRA.getErrorReporter().handleException(e);
		JSONObject crash = CrashReportTest.awaitCrashReport(server);
		server.stop();

		assertEquals(new String(text, 0, RMSettings.MAX_MESSAGE_SIZE_LIMIT), crash.getString("msg"));
		String trace = crash.getString("stktrc");
		assertEquals(RMSettings.MAX_STACK_TRACE_SIZE_LIMIT, trace.length());
		assertTrue(trace.startsWith("at com.valmero.hpndiscovery.MainActivity.onCreate(MainActivity.java:300)\n"
				+ "\tat android.app.Instrumentation.callActivityOnCreate(Instrumentation.java:1300)\n"));
		assertFalse(trace.contains("HP_WRAP_") || trace.contains("MainActivity.java:330"));
	}
}
