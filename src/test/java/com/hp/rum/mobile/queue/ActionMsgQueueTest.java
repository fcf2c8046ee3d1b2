/*
 * Checks that RMMsgLifeCycle's capacity holds under contention: eight threads released together by
 * a latch offer five ready user actions each, ids 1 to 40 with none repeated, to a queue of
 * capacity 10. Exactly ten offers must be accepted and ten messages left ready, and the round runs
 * 100 times to give races a chance to show.
 */
package com.hp.rum.mobile.queue;

import static org.junit.Assert.assertEquals;

import com.hp.rum.mobile.messagesender.formatter.UserActionsMessageFormatter;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.RMUserActionMsg;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ActionMsgQueueTest {

	@Test
	public void fullQueueRefusesWhatItCannotHoldWhileThreadsFillIt() throws Exception {
		for (int round = 0; round < 100; round++) {
			final RMMsgLifeCycle lifeCycle = new RMMsgLifeCycle("UserActionsQueue", 10, new UserActionsMessageFormatter());
			final AtomicInteger accepted = new AtomicInteger();
			final CountDownLatch go = new CountDownLatch(1);
			Thread[] threads = new Thread[8];
			for (int t = 0; t < threads.length; t++) {
				// Thread t gets ids t*5+1 to t*5+5; thread 2 gets 11 to 15.
				final int first = t * 5 + 1;
				threads[t] = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							go.await();
						} catch (InterruptedException e) {
							return;
						}
						for (int id = first; id < first + 5; id++) {
							RMUserActionMsg msg = new RMUserActionMsg();
							msg.setMsgId(id);
							msg.setReadyForSending(true);
							if (lifeCycle.updateMsg(msg)) {
								accepted.incrementAndGet();
							}
						}
					}
				});
				threads[t].start();
			}
			// Released together so the offers from all threads overlap.
			go.countDown();
			for (Thread thread : threads) {
				thread.join();
			}
			assertEquals(10, accepted.get());
			assertEquals(10, lifeCycle.readyMessages());
			// Stops each round's queue before the next one is built.
			lifeCycle.stop();
		}
	}
}
