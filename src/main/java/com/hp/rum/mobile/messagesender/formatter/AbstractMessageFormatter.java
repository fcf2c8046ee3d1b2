/*
 * Builds one outgoing text payload from a message queue, optionally led by a subclass-supplied
 * header. format moves complete messages from the head of the queue into the payload through
 * appendMsg, which applies a size cap and asks the fuse about each message. Messages that lack
 * mandatory data are dropped. A message leaves the queue only once it is appended or dropped, so
 * anything refused stays queued for a later call.
 */
package com.hp.rum.mobile.messagesender.formatter;

import com.hp.rum.mobile.messagesender.MessageSender;
import com.hp.rum.mobile.messagesender.MessageSenderFuse;
import com.hp.rum.mobile.queue.IMessageConsumer;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.utils.RLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class AbstractMessageFormatter {
	protected static final String TAG = RMSettings.LOG_TAG_PREFIX + ".MessageFormatter";
	
	private final static String SEPARATOR = "==========================end=of=data==============================\n";
	protected static final long MAX_POST_MSG_SIZE = 25000;
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	protected abstract String formatHeader();

	/**
	 * Returns null when the queue is empty on entry, otherwise the built text, which may be only
	 * the header if the first message is refused.
	 */
	public String format(MessageSender.MessageExecutorTypes messageExecutorType, IMessageConsumer queue, MessageSenderFuse fuse, StatusCollector statusCollector) {
		int totalSize = queue.getQueueSize();
		int formattedMessages = 0;
		String retVal = null;
		if (totalSize > 0) {
			StringBuilder msg = new StringBuilder();
			String header = "";
			if (messageExecutorType != MessageSender.MessageExecutorTypes.DATA) {
				header = formatHeader();
			}
			// The header skips the fuse and the builder is still empty, so this call succeeds.
			if (appendMsg(msg, header, true, fuse)) {
				while (queue.getQueueSize() > 0) {
					IRMMessage msgObj = queue.peekNextMessage();
					if (msgObj.isAllDataInMsg()) {
						String newMsg = formatMsg(msgObj, messageExecutorType);
						if (appendMsg(msg, newMsg, false, fuse)) {
							formattedMessages++;
							queue.removeMessage(msgObj);
						} else {
							// A refused message stays at the head of the queue, so stopping here
							// keeps the order for the next call.
							break;
						}
					} else {
						RLog.logTag('w', TAG, "Message %s doesn't include mandatory data --> will not be added to sending queue.", msgObj.getMsgId());
						queue.removeMessage(msgObj);
					}
				}
			}
			RLog.logTag('d', TAG, "Going to send %d %s messages. Queue size = %d", formattedMessages, getMsgTypeForLog(), queue.getQueueSize());
			retVal = msg.toString();
		}
		return retVal;
	}

	protected abstract String getMsgTypeForLog();

	protected String formatMsg(IRMMessage msgObj, MessageSender.MessageExecutorTypes messageExecutorType) {
		// SERVER sends the raw values one per line; other types get a timestamp prefix and the
		// separator line.
		return messageExecutorType.equals(MessageSender.MessageExecutorTypes.SERVER) ? msgObj.getValues() + "\n" : now() + " " + msgObj.asString() + SEPARATOR;
	}

	protected boolean appendMsg(StringBuilder msg, String newMsg, boolean isHeader, MessageSenderFuse fuse) {
		boolean accepted = false;
		// The cap is checked before appending, so the payload can overshoot it by one message: at
		// length 24990 a 500-character message is still added, giving 25490, and the next one is
		// refused.
		if (msg.length() > MAX_POST_MSG_SIZE) {
			RLog.logTag('d', TAG, "Reached max post message size");
		} else {
			MessageSenderFuse.MessageAcceptanceStatus status = isHeader ? MessageSenderFuse.MessageAcceptanceStatus.ACCEPTED : fuse.accept(newMsg);
			if (status.isAccepted()) {
				msg.append(newMsg);
			}
			accepted = status.isAccepted();
		}
		return accepted;
	}

	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}
	
}
