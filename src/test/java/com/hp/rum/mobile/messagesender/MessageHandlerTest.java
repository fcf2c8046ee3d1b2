/*
 * Checks that MessageHandler, obtained for a monitor service through InfraFactory, turns a user
 * action and a network message, each handed over in its toMessage form, into queued messages whose
 * fields match the originals. Every field gets its own distinct value, so a field dropped or
 * swapped on the way shows up when values rows and single getters are compared. Queue 0 holds
 * network messages and queue 1 user actions; the head of each is read through reflection.
 */
package com.hp.rum.mobile.messagesender;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.queue.ActionMsgQueue;
import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.RMUserActionMsg;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RUMMonitorService;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * A plain Application replaces the app's own class, so the service is built without the app's
 * start-up running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageHandlerTest {

	/** The oldest message of a kind's sending queue: what the sender formats next. */
	private static IRMMessage queued(RMMsgLifeCycle lifeCycle) throws Exception {
		// The sending queue is private to RMMsgLifeCycle, so reflection reaches it to look at the
		// head without going through a sender.
		Field queue = RMMsgLifeCycle.class.getDeclaredField("mSendingQueue");
		queue.setAccessible(true);
		return ((ActionMsgQueue) queue.get(lifeCycle)).peekNextMessage();
	}

	@Test
	public void userActionAndNetworkMessageReachTheirQueuesWithEveryField() throws Exception {
		RUMMonitorService service = Robolectric.buildService(RUMMonitorService.class).get();
		MessageHandler handler = (MessageHandler) InfraFactory.getMessageHandler(service);

		// Bound to the test thread; each setter below gets a value of its own.
		UserAction ua = new UserAction(Thread.currentThread());
		ua.setMsgId(11);
		ua.setPageTitle("Home");
		ua.setLastUpdateTime(5);
		ua.setGestureName("Tap");
		ua.setGestureProps("x=1;y=2");
		ua.setControlType("LinearLayout");
		ua.setControlName("Device Discovery");
		ua.setControlId("linDiscover");
		ua.setContextType("Activity");
		ua.setContextName("Home");
		ua.setContextId("MainActivity");
		ua.setContextSequenceId(3);
		ua.setStartTime(100);
		ua.setEndTime(250);
		ua.setInteractiveTime(200);
		ua.setBackgroundTime(7);
		ua.setIsLongDuration(true);
		ua.setMaxNetworkError(404);
		ua.setReadyForSending(true);
		EummNetMessage net = new EummNetMessage();
		net.setMsgId(12);
		net.setPageTitle("Home");
		net.setLastUpdateTime(6);
		net.setRequestSize(10);
		net.setResponseSize(20);
		net.setRequestTime(300);
		net.setResponseStart(310);
		net.setResponseEnd(320);
		net.setResponseCode(404);
		net.setClientMethod("GET");
		net.setDocumentLocationHref("http://127.0.0.1/help?q=a");
		net.setPostData("a=b");
		net.setRequestHeaders("Accept: */*");
		net.setResponseHeaders("Server: x");
		net.setThreadId(21);
		net.setUaID(22);
		net.setContextType("Activity");
		net.setContextId("MainActivity");
		net.setControlType("LinearLayout");
		net.setControlId("linDiscover");
		net.setGestureName("Tap");
		net.setReadyForSending(true);

		// Handled on this thread, so the queues can be read right after the two calls.
		handler.handleMessage(ua.toMessage());
		handler.handleMessage(net.toMessage());

		// Index 1 is the user action queue; index 0, read below, the network queue.
		RMUserActionMsg uaOut = (RMUserActionMsg) queued(handler.getQueues().get(1));
		assertEquals(ua.getValues(), uaOut.getValues());
		assertEquals(ua.getMsgId(), uaOut.getMsgId());
		assertEquals(ua.getPageTitle(), uaOut.getPageTitle());
		assertEquals(ua.getLastUpdateTime(), uaOut.getLastUpdateTime());
		EummNetMessage netOut = (EummNetMessage) queued(handler.getQueues().get(0));
		assertEquals(net.getValues(), netOut.getValues());
		assertEquals(net.getMsgId(), netOut.getMsgId());
		assertEquals(net.getPageTitle(), netOut.getPageTitle());
		assertEquals(net.getLastUpdateTime(), netOut.getLastUpdateTime());
		// Post data, headers, thread id and user action id are compared on their own, beside the
		// values row.
		assertEquals(net.getPostData(), netOut.getPostData());
		assertEquals(net.getRequestHeaders(), netOut.getRequestHeaders());
		assertEquals(net.getResponseHeaders(), netOut.getResponseHeaders());
		assertEquals(net.getThreadId(), netOut.getThreadId());
		assertEquals(net.getUaID(), netOut.getUaID());
	}
}
