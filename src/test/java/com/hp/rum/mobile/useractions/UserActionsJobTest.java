/*
 * Launches the app through AgentRun, taps the Locate Device tile, picks drawer item 3, presses the
 * action bar's home item and then Back, with 500 ms between steps. Each UA row's context_name is
 * checked to be the screen its gesture was made on: Networking, Locate Device, then Settings. The
 * dialog's OK row must start no earlier than the launch and end no earlier than it starts. The
 * server's first post must be to connect.
 */
package com.hp.rum.mobile.useractions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.AgentRun;
import com.valmero.hpndiscovery.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Taps, a drawer choice, a menu item, a dialog button and Back reach the stand-in as user actions. */
@RunWith(RobolectricTestRunner.class)
public class UserActionsJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
	}

	@Test
	public void eachGestureArrivesAsUserAction() throws Exception {
		// Taken before the launch, this gives a lower bound for the OK row's start_time.
		long started = System.currentTimeMillis();
		Activity main = AgentRun.start();
		main.findViewById(R.id.linLocate).performClick();
		AgentRun.pass(500);
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		AgentRun.pass(500);
		shadowOf(main).clickMenuItem(android.R.id.home);
		AgentRun.pass(500);
		main.onBackPressed();

		Map<String, String> dialog = AgentRun.await("UA", "Tap;;;;button;;OK;;");
		assertTrue(Long.parseLong(dialog.get("start_time")) >= started);
		assertTrue(Long.parseLong(dialog.get("end_time")) >= Long.parseLong(dialog.get("start_time")));
		assertEquals("Networking", AgentRun.await("UA", "Tap;;;;button;;Locate Device").get("context_name"));
		assertEquals("Locate Device", AgentRun.await("UA", "Tap;;Settings;;Menu;;").get("context_name"));
		assertEquals("Settings", AgentRun.await("UA", "onOptionsItemSelectedHook").get("context_name"));
		assertEquals(MainActivity.class.getName(), AgentRun.await("UA", "Tap;;;;Back;;Back;;").get("context_type"));
		assertEquals("connect", AgentRun.server.posts().get(0).endpoint);
	}
}
