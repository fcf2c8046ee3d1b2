package com.hp.rum.mobile.rmservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.hp.rum.mobile.hooks.WebViewHooks;
import com.hp.rum.mobile.useractions.HybridNetworkCollector;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.valmero.hpndiscovery.AppStart;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MonitoringServer;

/**
 * A page in a WebView sends bridge URLs to the agent of the app started from AppStart's host part,
 * which sends to the stand-in monitoring server.
 */
@RunWith(RobolectricTestRunner.class)
public class RUMMonitorServiceJSBridgeTest {

	static MonitoringServer monitor;
	WebView page;
	long t;

	/** Short sending and polling intervals, and short times (ms) a user action and its operations may stay open. */
	@BeforeClass
	public static void shortIntervals() throws Exception {
		monitor = new MonitoringServer(0);
		monitor.start();
		System.setProperty("cmUrl", monitor.cmUrl());
		RMSettings.MIN_SENDING_INTERVAL = 1;
		RMSettings.MAX_SENDING_INTERVAL = 1;
		RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL = 200;
		RMSettings.USER_ACTION_TIMEOUT = 4000;
		RMSettings.OPERATION_TIMEOUT = 1000;
	}

	@Before
	public void startApp() throws Exception {
		AppStart.host();
		page = new WebView(RuntimeEnvironment.getApplication());
		t = System.currentTimeMillis();
	}

	void send(String command) throws Throwable {
		RUMMonitorServiceJSBridge.handleBridgeUrl("rumservice://rumServiceJsBridge/" + command, page);
	}

	/**
	 * Waits, running the main looper, until no user action is open (no screen shows, so the launch ends
	 * by its timeout); then the page acts, at t.
	 */
	void launchDone() throws Exception {
		for (int i = 0; i < 40 && UserActionsManager.getInstance().getCurrentActiveUserAction() != null; i++) {
			AppStart.idle(1000);
			Thread.sleep(300);
		}
		t = System.currentTimeMillis();
	}

	/** The first body the stand-in received with this text, waiting for the agent to send it. */
	static String sent(String text) throws Exception {
		for (int i = 0; i < 60; i++) {
			for (MonitoringServer.Post post : monitor.posts()) {
				if (post.body.contains(text)) {
					return post.body;
				}
			}
			AppStart.idle(1000);
			Thread.sleep(300);
		}
		return "";
	}

	@Test
	public void beginThenUpdateUserActionReachesTheMonitor() throws Throwable {
		launchDone();
		send("beginUserAction#:#4242#:#click#:#" + t + "#:#button#:#Checkout#:#Buy#:#buy1#:#-#:#page1");
		send("updateUserAction#:#4242#:#Checkout#:#Buy#:#button#:#buy1#:#click#:#" + t + "#:#" + (t + 300)
				+ "#:#false#:#-#:#page1");
		String body = sent(";;Checkout;;page1;;");
		assertTrue(body, body.contains("\nclick;;;;button;;Buy;;buy1;;;;Checkout;;page1;;0;;" + t + ";;" + (t + 300) + ";;"));
	}

	@Test
	public void updateNetworkMessageIsSentWithItsUserAction() throws Throwable {
		launchDone();
		send("beginUserAction#:#4343#:#click#:#" + t + "#:#button#:#Cart#:#Add#:#add1#:#-#:#page2");
		send("updateNetworkMessage#:#4343#:#77#:#321#:#PUT#:#http://127.0.0.1/shop/cart#:#654#:#201#:#" + (t + 10)
				+ "#:#" + (t + 100) + "#:#" + (t + 120) + "#:#a=1#:#X-Req: 1#:#X-Res: 2");
		String body = sent(";;PUT;;");
		assertTrue(body, body.contains("\n321;;PUT;;http://***/shop/cart;;654;;201;;" + (t + 10) + ";;" + (t + 100) + ";;"
				+ (t + 120) + ";;;;page2;;button;;add1;;click\n"));
		assertTrue(body, body.contains("\nclick;;;;button;;Add;;add1;;;;Cart;;page2;;"));
	}

	/** Without a begun user action, an update is the page's whole user action, its names URL-decoded. */
	@Test
	public void updateUserActionAloneIsAWholeUserAction() throws Throwable {
		launchDone();
		send("updateUserAction#:#4545#:#My%20Page#:#Pay%20now#:#link#:#pay1#:#click#:#" + t + "#:#" + (t + 200)
				+ "#:#false#:#-#:#page3");
		String body = sent(";;My Page;;page3;;");
		assertTrue(body, body.contains("\nclick;;-;;link;;Pay now;;pay1;;;;My Page;;page3;;0;;" + t + ";;" + (t + 200) + ";;"));
	}

	@Test
	public void savedEventAndUrlKeepTheFirstValueUntilClearedAndNotifyLoadedMarksThePage() throws Throwable {
		send("clearSavedEvent");
		send("saveEvent#:#click-1");
		send("saveEvent#:#click-2");
		assertEquals("click-1", RUMMonitorServiceJSBridge.getSavedEvent());
		send("clearSavedEvent");
		send("saveEvent#:#click-2");
		assertEquals("click-2", RUMMonitorServiceJSBridge.getSavedEvent());
		send("clearSavedUrl");
		send("saveUrl#:#http://127.0.0.1/a");
		send("saveUrl#:#http://127.0.0.1/b");
		assertEquals("http://127.0.0.1/a", RUMMonitorServiceJSBridge.getSavedUrl());
		send("clearSavedUrl");
		assertNull(RUMMonitorServiceJSBridge.getSavedUrl());

		assertFalse(WebViewHooks.isJsLoaded(page));
		send("notifyLoaded#:#" + page.hashCode() + "#:#file:///android_asset/page.html");
		assertTrue(WebViewHooks.isJsLoaded(page));
	}

	/** Each command checks its number of fields: one too few (or for beginUserAction not exactly 10). */
	@Test
	public void urlsWithTheWrongNumberOfFieldsChangeNothing() throws Throwable {
		send("clearSavedEvent");
		send("saveEvent");
		send("notifyLoaded#:#" + page.hashCode());
		send("beginUserAction#:#4444#:#click#:#" + t + "#:#button#:#Cart#:#Add#:#add1#:#-");
		send("updateUserAction#:#4444#:#Cart#:#Add#:#button#:#add1#:#click#:#" + t + "#:#" + (t + 1) + "#:#false#:#-");
		send("updateNetworkMessage#:#4444#:#78#:#1#:#GET#:#http://127.0.0.1/#:#1#:#200#:#" + t + "#:#" + t + "#:#" + t
				+ "#:#-#:#-");
		assertNull(RUMMonitorServiceJSBridge.getSavedEvent());
		assertFalse(WebViewHooks.isJsLoaded(page));
		assertNull(UserActionsManager.getInstance().getUserActionByID(4444));
		assertFalse(HybridNetworkCollector.collector.containsKey(4444L));
	}
}
