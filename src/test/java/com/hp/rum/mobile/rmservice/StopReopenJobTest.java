/*
 * Runs the app through a background and foreground cycle with AgentRun and checks what reaches the
 * monitoring server. The first ST row has an empty network_type. After Robolectric's
 * ConnectivityManager gets a connected Wi-Fi network and the app comes back, an ST row with WIFI
 * is awaited. A ready network message queued in the background must then arrive after
 * sendWaitingAndShutdown, the service must go away, and the next return must bring a second
 * connect post.
 */
package com.hp.rum.mobile.rmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.hp.rum.mobile.AgentRun;
import com.hp.rum.mobile.rmactions.IRMNetworkMsg;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Back from the background the service is told of the reopen; sendWaitingAndShutdown sends
 * what waits and stops it, and the next return from the background starts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StopReopenJobTest {

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
	}

	@Test
	public void shutdownSendsWaitingAndReopenStartsAgain() throws Exception {
		Activity main = AgentRun.start();
		assertEquals("", AgentRun.await("ST", ".").get("network_type"));
		AgentRun.background(main);
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		// The type name is set by reflection so the network reports "WIFI", the text the ST row is
		// matched on.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(network).setActiveNetworkInfo(wifi);
		AgentRun.foreground(main);
		AgentRun.await("ST", ";;WIFI;;");

		// The minimum sending interval is raised to 60 before the message is queued, so its NET
		// row is expected to come from sendWaitingAndShutdown rather than from a regular send.
		RMSettings.MIN_SENDING_INTERVAL = 60;
		AgentRun.background(main);
		IRMNetworkMsg waiting = RUMMonitorServiceAPI.newNetworkMessage();
		waiting.setDocumentLocationHref("http://host/waiting");
		waiting.setRequestTime(System.currentTimeMillis());
		waiting.setReadyForSending(true);
		RUMMonitorServiceAPI.updateNetworkMsg(88, waiting);
		assertTrue(RUMMonitorServiceAPI.sendWaitingAndShutdown());
		AgentRun.await("NET", "/waiting;;");
		AgentRun.until(() -> AgentRun.service == null);

		// The interval goes back to 1 before the restart; the count of 2 covers the connect posts
		// of both service starts.
		RMSettings.MIN_SENDING_INTERVAL = 1;
		AgentRun.foreground(main);
		AgentRun.until(() -> AgentRun.posts("connect") == 2);
	}
}
