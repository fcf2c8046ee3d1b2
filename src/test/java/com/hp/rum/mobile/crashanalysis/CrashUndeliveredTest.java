package com.hp.rum.mobile.crashanalysis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;

/**
 * Crash reporting with no monitoring server to take the kept crash: sending it reports the
 * failure. Its own class, as the agent's state is static.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashUndeliveredTest {

	@Test
	public void keptCrashThatNoServerTookIsNotReportedSent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), CrashReportSender.CRASH_FILE_NAME);

		// The service has not connected, so the crash is kept in the file.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("boom"));
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		// What the agent's sender does with the file once the service runs, with the monitoring
		// server at a closed port.
		ServerSocket closed = new ServerSocket(0);
		RMSettings.CM_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/%s/app/%s";
		closed.close();
		RMCrashMsg crash = InfraFactory.newCrashMsg();
		assertTrue(crash.fromFile(app));
		assertFalse(InfraFactory.getCrashReportSender(app).send(crash));
	}
}
