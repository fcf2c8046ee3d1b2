package com.hp.rum.mobile.messagesender.executor;

import static org.junit.Assert.assertEquals;

import com.hp.rum.mobile.AgentRun;
import com.hp.rum.mobile.rmservice.RMSettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import standin.MonitoringServer;

/** A data POST that fails is retried RMSettings.NUM_RETRIES times, then given up. */
@RunWith(RobolectricTestRunner.class)
public class DataRetryJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
		AgentRun.server.dataCode = 500;
	}

	@Test
	public void failedDataIsRetriedThenGivenUp() throws Exception {
		AgentRun.start();
		AgentRun.until(() -> AgentRun.service == null);
		// Extra time after the service stopped, so a late retry would still be counted.
		AgentRun.pass(2000);
		assertEquals(RMSettings.NUM_RETRIES, AgentRun.posts("data"));
		Set<String> bodies = new HashSet<String>();
		for (MonitoringServer.Post post : AgentRun.server.posts()) {
			if (post.endpoint.equals("data")) {
				bodies.add(post.body);
			}
		}
		assertEquals(1, bodies.size());
	}
}
