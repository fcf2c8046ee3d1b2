package com.hp.rum.mobile.crashanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmero.hpndiscovery.AppStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.MonitoringServer;

/** Crash reporting: a crash before the monitor service connected waits in the crash file. */
@RunWith(RobolectricTestRunner.class)
public class CrashFileTest {

	/** Waits for the crash file, then creates the service as the host would; the report the stand-in got. */
	static JSONObject keptThenSent(MonitoringServer server, File file) throws Exception {
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(file.exists());
		AppStart.host();
		JSONObject crash = CrashReportTest.awaitCrashReport(server);
		server.stop();
		return crash;
	}

	@Test
	public void crashBeforeTheServiceConnectsIsStoredAndSentOnceItConnects() throws Exception {
		MonitoringServer server = CrashReportTest.standIn();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashReportSender.CRASH_FILE_NAME);

		// The application has started and bound the service, which has not connected yet.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		JSONObject crash = keptThenSent(server, file);

		assertEquals("java.lang.IllegalStateException", crash.getString("expcls"));
		assertEquals("boom", crash.getString("msg"));
		assertEquals("Launch", crash.getString("actcontextname"));
		assertFalse(file.exists());
	}
}
