package com.hp.rum.mobile.crashanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.hp.rum.mobile.useractions.ScreenContextManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.MonitoringServer;

/**
 * Crash reporting with no user action open on the crashing thread: the crash file holds
 * only the screen context, and is still read back and sent. Its own class, as the agent's state is static.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashFileNoActionTest {

	@Test
	public void crashOnAThreadWithNoUserActionIsStoredAndSentWithTheScreenContext() throws Exception {
		MonitoringServer server = CrashReportTest.standIn();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashReportSender.CRASH_FILE_NAME);
		String screen = ScreenContextManager.getInstance().getScreenContext().contextName;

		Thread worker = new Thread(() -> {
			throw new NullPointerException("no device");
		});
		worker.start();
		worker.join();
		JSONObject crash = CrashFileTest.keptThenSent(server, file);

		assertEquals("java.lang.NullPointerException", crash.getString("expcls"));
		assertEquals("no device", crash.getString("msg"));
		assertEquals(screen, crash.getString("actcontextname"));
		assertFalse(crash.has("actcontroltype"));
		assertFalse(file.exists());
	}
}
