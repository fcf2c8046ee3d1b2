package com.hp.rum.mobile.messagesender.executor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.AgentRun;
import com.hp.rum.mobile.rmservice.RMSettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** With IS_DATA = "DATA" the agent writes what it gathers to its file and sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class FileModeJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
		RMSettings.IS_DATA = "DATA";
	}

	@Test
	public void userActionsGoToFile() throws Exception {
		// External storage is reported mounted so the agent has a place to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = AgentRun.start();
		main.findViewById(R.id.linLocate).performClick();
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "hp-app-network-data.txt");
		// Polls until the file holds a new line with the tap's row, so the write itself is checked
		// and not just the file's creation.
		AgentRun.until(() -> file.exists()
				&& new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\nTap;;;;button;;Locate Device"));
		// Checked once the row is written, so nothing had gone to the server by then.
		assertEquals(0, AgentRun.server.posts().size());
	}
}
