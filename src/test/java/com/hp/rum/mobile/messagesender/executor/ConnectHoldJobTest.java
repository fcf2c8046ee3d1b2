package com.hp.rum.mobile.messagesender.executor;

import static org.junit.Assert.assertEquals;

import com.hp.rum.mobile.AgentRun;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A connect answered "cont":"n" with holdFor keeps the agent from connecting for that long. */
@RunWith(RobolectricTestRunner.class)
public class ConnectHoldJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
		AgentRun.server.connectAnswer = "{\"cont\":\"n\",\"holdFor\":5000}";
	}

	@Test
	public void refusedConnectBlocksForHold() throws Exception {
		AgentRun.host();
		AgentRun.until(() -> AgentRun.service == null);
		// The hold is measured from when the refused service stopped.
		long refused = System.currentTimeMillis();
		AgentRun.server.connectAnswer = "{\"cont\":\"y\"}";
		AgentRun.host();
		AgentRun.until(() -> AgentRun.service == null);
		assertEquals(1, AgentRun.posts("connect"));

		// Passes only what is left of the 5000 ms; after 1200 ms already gone it passes 3800.
		AgentRun.pass(5000 - (System.currentTimeMillis() - refused));
		AgentRun.host();
		AgentRun.until(() -> AgentRun.posts("connect") == 2);
	}
}
