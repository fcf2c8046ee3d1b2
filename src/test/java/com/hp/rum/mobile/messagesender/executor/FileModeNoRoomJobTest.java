package com.hp.rum.mobile.messagesender.executor;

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
import java.nio.file.Paths;

/**
 * On a full storage: what the agent gathered while its file could not be written waits, and
 * is written once there is room again. Its own class, as the agent's state is static.
 */
@RunWith(RobolectricTestRunner.class)
public class FileModeNoRoomJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
		RMSettings.IS_DATA = "DATA";
		// enough retries to outlast the failed writes of the app's start
		RMSettings.NUM_RETRIES = 100;
	}

	@Test
	public void userActionsWaitWhileTheStorageIsFullAndAreWrittenOnceThereIsRoom() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "hp-app-network-data.txt");
		// Linux's always full device: each write to the file fails as on a full storage.
		Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
		Activity main = AgentRun.start();
		main.findViewById(R.id.linLocate).performClick();
		AgentRun.pass(4000);

		Files.delete(file.toPath());
		AgentRun.until(() -> file.exists()
				&& new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\nTap;;;;button;;Locate Device"));
	}
}
