/*
 * Checks that the monkey test starts at 10 actions in /getLogConfiguration and that, after
 * /setLogConfig posts 2 actions with a 50 ms delay, the next read shows those values.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogConfigurationTest extends DebugBuildRun {

	@Test
	public void setLogConfigChangesWhatGetLogConfigurationShows() throws Exception {
		assertTrue(call("GET", "/getLogConfiguration", null).contains("\"monkeyTestingConfig\":{\"numberOfActions\":10,"));
		call("POST", "/setLogConfig", "{\"reportLogcatLog\":true,\"monkeyTestingConfig\":{\"numberOfActions\":2,\"delayBetweenActions\":50}}");
		assertTrue(call("GET", "/getLogConfiguration", null).contains("{\"numberOfActions\":2,\"delayBetweenActions\":50}"));
	}
}
