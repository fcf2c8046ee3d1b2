package com.hp.rum.mobile.hooks.application;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.AgentRun;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the Settings switch off, nothing is sent once the app comes back. */
@RunWith(RobolectricTestRunner.class)
public class OptOutJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
	}

	@Test
	public void switchOffStopsSending() throws Exception {
		Activity main = AgentRun.start();
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		// Clicks the drawer's fourth item, the one whose screen holds switch_opt.
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		AgentRun.pass(500);
		main.findViewById(R.id.switch_opt).performClick();
		// Waits for the user action that records the switch going false before leaving.
		AgentRun.await("UA", "switch_opt.false");
		AgentRun.background(main);
		AgentRun.until(() -> AgentRun.service == null);
		int sent = AgentRun.server.posts().size();

		AgentRun.foreground(main);
		main.onBackPressed();
		// Five seconds of agent time in which any sending would show up in the count.
		AgentRun.pass(5000);
		assertEquals(sent, AgentRun.server.posts().size());
	}
}
