package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostOnlyUrlTest extends DebugBuildRun {

	/** The monitoring URL is a scheme and a host, with no port and no path. */
	@BeforeClass
	public static void hostOnlyUrl() {
		System.setProperty("cmUrl", "http://127.0.0.1");
	}

	@Test
	public void theNetworkLogGoesToTheHostOfTheMonitoringUrl() throws Exception {
		String config = call("GET", "/getLogConfiguration", null);
		assertTrue(config, config.contains("\"logReportingNetworkConfiguration\":{\"serverHost\":\"127.0.0.1\","));
	}
}
