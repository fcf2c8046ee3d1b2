/*
 * Fetches /getScreenLayout, which lists views with their hashCode as id, and drives the Home tiles
 * by those ids. performClick on linInfo must open the Help, App info, Feedback screen, and after
 * Back, performTap on linLocate must open the Scan Barcode, Recent Scans screen.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertTrue;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;

import org.junit.Test;

public class ScreenLayoutTest extends DebugBuildRun {

	@Test
	public void clickAndTapOnLayoutIdsOpenTheTilesScreens() throws Exception {
		int info = main.findViewById(R.id.linInfo).hashCode();
		assertTrue(call("GET", "/getScreenLayout", null).contains(" id='" + info + "'>"));
		call("POST", "/performClick?id=" + info, null);
		assertTrue(texts(main), texts(main).startsWith("[Help, App info, Feedback"));

		main.onBackPressed();
		AppStart.idle(1000);
		int locate = main.findViewById(R.id.linLocate).hashCode();
		// The layout is fetched again after Back, since ids are checked against the last layout
		// listed.
		assertTrue(call("GET", "/getScreenLayout", null).contains(" id='" + locate + "'>"));
		call("POST", "/performTap?id=" + locate, null);
		assertTrue(texts(main), texts(main).startsWith("[Scan Barcode, Recent Scans"));
	}
}
