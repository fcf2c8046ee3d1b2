/*
 * Opens Settings through drawer item 3 and checks the starting protocols v4 and http. It then sets
 * the monkey to one action with a 50 ms delay, starts it with /startMonkeyTest, and expects v6 and
 * https after ten rounds of a 200 ms sleep and 100 ms of looper time.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.Test;

public class MonkeyTest extends DebugBuildRun {

	/** On Settings the monkey taps each button once: the second radio button of each group wins. */
	@Test
	public void startMonkeyTestTapsTheButtonsOfTheScreen() throws Exception {
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		drawer.performItemClick(drawer.getChildAt(3), 3, 3);
		AppStart.idle(1000);
		assertEquals("v4 http", AppPreferences.getProtocol(main) + " " + AppPreferences.getWebProtocol(main));
		call("POST", "/setLogConfig", "{\"reportLogcatLog\":true,\"monkeyTestingConfig\":{\"numberOfActions\":1,\"delayBetweenActions\":50}}");
		call("POST", "/startMonkeyTest", null);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(200);
			AppStart.idle(100);
		}
		assertEquals("v6 https", AppPreferences.getProtocol(main) + " " + AppPreferences.getWebProtocol(main));
	}
}
