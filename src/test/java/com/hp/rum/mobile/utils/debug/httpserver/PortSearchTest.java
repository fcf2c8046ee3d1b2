/*
 * Takes a free port with a ServerSocket before the app starts and sets it as
 * RMSettings.CONFIGURATION_SERVER_PORT. The configuration server is then expected on the next port
 * up (for example, 5000 taken gives 5001) and must answer a request there. The socket is closed
 * after the class.
 */
package com.hp.rum.mobile.utils.debug.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.rum.mobile.rmservice.RMSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.ServerSocket;

public class PortSearchTest extends DebugBuildRun {

	static ServerSocket taken;

	/** The configured port is in use when the app starts. */
	@BeforeClass
	public static void takePort() throws Exception {
		// Port 0 lets the system pick any free port.
		taken = new ServerSocket(0);
		RMSettings.CONFIGURATION_SERVER_PORT = taken.getLocalPort();
	}

	@AfterClass
	public static void freePort() throws Exception {
		taken.close();
	}

	@Test
	public void theServerTakesTheNextFreePort() throws Exception {
		assertEquals(taken.getLocalPort() + 1, ConfigurationHttpServer.getInstance().getListeningPort());
		assertTrue(call("GET", "/getLogConfiguration", null).startsWith("{\"reportLogcatLog\":true,"));
	}
}
