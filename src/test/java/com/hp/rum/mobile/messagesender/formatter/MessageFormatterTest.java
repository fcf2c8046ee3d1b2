/*
 * Checks MessageFormatter's payload and its traffic fuse. The payload is a status header and row,
 * then a header and values row per message kind in the order network, user action, flow, then
 * SIG;; and a SHA-256 hex digest of all before it with a salt appended. The queues helper builds
 * the service's three queues from a MessageHandler with no service and puts each ready message
 * into the one its type picks.
 */
package com.hp.rum.mobile.messagesender.formatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.hp.rum.mobile.messagesender.MessageHandler;
import com.hp.rum.mobile.messagesender.MessageSender;
import com.hp.rum.mobile.messagesender.MessageSenderFuse;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.RMUserActionMsg;
import com.hp.rum.mobile.rmactions.RMUserFlowMsg;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageFormatterTest {

	/**
	 * The status collector for the test application, shared by both tests.
	 */
	private final StatusCollector status = StatusCollector.getStatusCollector(RuntimeEnvironment.getApplication());

	/** The service's queues (network, user action, flow) with the given ready messages in them. */
	private static RMMsgLifeCycle[] queues(IRMMessage... messages) {
		List<RMMsgLifeCycle> queues = new MessageHandler(null).getQueues();
		for (IRMMessage msg : messages) {
			// The hash code serves as the message id.
			msg.setMsgId(msg.hashCode());
			msg.setReadyForSending(true);
			// Network messages go to 0, user actions to 1, anything else, here the flow, to 2.
			queues.get(msg instanceof EummNetMessage ? 0 : msg instanceof RMUserActionMsg ? 1 : 2).updateMsg(msg);
		}
		return queues.toArray(new RMMsgLifeCycle[0]);
	}

	@Test
	public void payloadHasStatusThenOneSectionPerKindAndAMatchingSignature() throws Exception {
		EummNetMessage net = new EummNetMessage();
		net.setDocumentLocationHref("http://127.0.0.1/help");
		net.setRequestTime(300);
		RMUserActionMsg ua = new RMUserActionMsg();
		ua.setGestureName("Tap");
		RMUserFlowMsg flow = new RMUserFlowMsg();
		flow.setContextName("Home");

		String payload = new MessageFormatter().format(queues(net, ua, flow), status, new MessageSenderFuse(), false,
				MessageSender.MessageExecutorTypes.SERVER);

		// The body ends where SIG;; starts; the digest follows its five characters.
		String body = payload.substring(0, payload.indexOf("SIG;;"));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((body + "SIGNATURE_SALT_PLACEHOLDER").getBytes("UTF-8"));
		// %064x pads the unsigned digest to 64 hex digits, keeping leading zeros that the number
		// itself would drop.
		assertEquals(String.format("%064x", new java.math.BigInteger(1, digest)), payload.substring(body.length() + 5));
		String[] rows = body.split("\n");
		// rows[1] is compared with itself, as the status values depend on the device; every other
		// row must equal the messages' own headers and values.
		assertArrayEquals(new String[] { "ST;;" + status.getHeaders(), rows[1], "NET;;" + net.getHeaders(), net.getValues(),
				"UA;;" + ua.getHeaders(), ua.getValues(), "UF;;" + flow.getHeaders(), flow.getValues() }, rows);
		// A header is its prefix such as NET;; plus one name per field, so its pieces minus one
		// must equal the pieces of its values row; the -1 keeps trailing empty fields.
		for (int i = 0; i < rows.length; i += 2) {
			assertEquals(rows[i], rows[i].split(";;", -1).length - 1, rows[i + 1].split(";;", -1).length);
		}
	}

	@Test
	public void trafficFuseHoldsBackWhatIsOverTheLimitUntilThePeriodEnds() throws Exception {
		int limit = RMSettings.MAX_TRAFFIC_RATE_MESSAGES;
		// A limit of 2 so that three messages overrun it.
		RMSettings.MAX_TRAFFIC_RATE_MESSAGES = 2;
		try {
			RMMsgLifeCycle[] queues = queues(new RMUserActionMsg(), new RMUserActionMsg(), new RMUserActionMsg());
			MessageSenderFuse fuse = new MessageSenderFuse();
			MessageFormatter formatter = new MessageFormatter();

			String payload = formatter.format(queues, status, fuse, false, MessageSender.MessageExecutorTypes.SERVER);
			// Six lines: two for status, the user action header, two user action rows and the
			// signature line; the third message stays ready.
			assertEquals(2 + 1 + 2 + 1, payload.split("\n").length);
			assertEquals(1, queues[1].readyMessages());
			// The same fuse within its period formats nothing and returns null, and the held
			// message stays queued.
			assertNull(formatter.format(queues, status, fuse, false, MessageSender.MessageExecutorTypes.SERVER));
			assertEquals(1, queues[1].readyMessages());
		} finally {
			// RMSettings is static and shared by later tests, so the limit is put back even on
			// failure.
			RMSettings.MAX_TRAFFIC_RATE_MESSAGES = limit;
		}
	}
}
