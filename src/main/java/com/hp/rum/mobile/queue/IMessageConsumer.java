package com.hp.rum.mobile.queue;

import com.hp.rum.mobile.rmactions.IRMMessage;

/**
 * The side of a message queue that the formatter reads: look at the oldest message, then remove
 * it once it has been taken.
 */
public interface IMessageConsumer {
	int getQueueSize();
	IRMMessage peekNextMessage();
	void removeMessage(IRMMessage msg);
}
