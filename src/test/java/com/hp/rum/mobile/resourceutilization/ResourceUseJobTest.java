/*
 * Checks the resource use reported when the app goes to the background: the battery falls from 80
 * to 74 percent across a session of at least 1500 ms. The status block sent then must show a
 * battery use of 6, no network use and a session duration of at least 1500.
 */
package com.hp.rum.mobile.resourceutilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.hp.rum.mobile.AgentRun;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Going to the background sends the session's resource use with the next status block. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUseJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
	}

	@Test
	public void backgroundSendsResourceUse() throws Exception {
		Activity main = AgentRun.start();
		// Set before the first background, so the next session starts at 80.
		battery(80);
		AgentRun.background(main);
		AgentRun.foreground(main);
		AgentRun.pass(1500);
		battery(74);
		AgentRun.background(main);
		// Waits for a status row whose last two fields are 6 and a number.
		Map<String, String> status = AgentRun.await("ST", ";;6;;\\d+$");
		assertEquals("0", status.get("network_usage"));
		assertEquals("6", status.get("battery_usage"));
		assertTrue(Long.parseLong(status.get("session_duration")) >= 1500);
	}

	/** The device's battery level, as its sticky broadcast tells. */
	private static void battery(int level) {
		// Sticky, so a later registration for the battery action gets this level at once; a scale
		// of 100 makes the level a percentage.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}
}
