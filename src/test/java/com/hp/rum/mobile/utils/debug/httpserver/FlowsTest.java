/*
 * Taps the linInfo tile and polls /getFlows up to 40 times, running the looper 1 s and sleeping
 * 300 ms per try, until the flows mention AppInfo. It then checks for the tap's user action name
 * and a beginUserAction step.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertTrue;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;

import org.junit.Test;

public class FlowsTest extends DebugBuildRun {

	@Test
	public void getFlowsShowsTheTrackingOfTheLastUserActions() throws Exception {
		main.findViewById(R.id.linInfo).performClick();
		String flows = "";
		for (int i = 0; i < 40 && !flows.contains("AppInfo"); i++) {
			AppStart.idle(1000);
			Thread.sleep(300);
			flows = call("GET", "/getFlows", null);
		}
		assertTrue(flows, flows.contains("-Tap on button - AppInfo\",\"userActionID\""));
		assertTrue(flows, flows.contains("\"action\":\"beginUserAction\""));
	}
}
