/*
 * Sends a GET and a POST to paths the configuration server does not handle, and expects each
 * answer to name its path as not implemented or not supported.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnknownPathTest extends DebugBuildRun {

	@Test
	public void anUnknownPathIsNotSupported() throws Exception {
		assertTrue(call("GET", "/getNothing", null).contains("/getNothing is yet not implemented or not supported"));
		assertTrue(call("POST", "/setNothing", null).contains("/setNothing is yet not implemented or not supported"));
	}
}
