package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BadRequestsTest extends DebugBuildRun {

	/** A body that is no configuration and an id the last layout did not list are answered and change nothing. */
	@Test
	public void badConfigurationsAndUnknownViewIdsAreRefused() throws Exception {
		String config = call("GET", "/getLogConfiguration", null);
		assertEquals("Configuration changed failed! reason : Body in wrong format! body: null", call("POST", "/setLogConfig", ""));
		assertTrue(call("POST", "/setLogConfig", "{\"reportLogcatLog\":").startsWith("Configuration changed failed! reason : "));
		assertEquals(config, call("GET", "/getLogConfiguration", null));

		call("GET", "/getScreenLayout", null);
		assertEquals("View with id 7 was not found!", call("POST", "/performClick?id=7", null));
		assertEquals("View with id 7 was not found!", call("POST", "/performTap?id=7", null));
		assertEquals("For input string: \"x\"", call("POST", "/performClick?id=x", null));
	}
}
