package com.hp.rum.mobile.queue;

import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;

import java.util.LinkedList;

/**
 * Messages ready for sending, oldest first, holding at most maxMessages. The message handler, the
 * purger and the sender thread all use it, so every access is synchronized on the list.
 */
public class ActionMsgQueue implements IMessageConsumer {
	String mLogTag = RMSettings.LOG_TAG_PREFIX + ".ActionMsgQueue";

	private final String mName;
	private final int mMaxMessages;
	private final LinkedList<IRMMessage> mMessages = new LinkedList<IRMMessage>();
	private boolean mStopped = false;

	public ActionMsgQueue(String name, int maxMessages) {
		this.mName = name;
		this.mMaxMessages = maxMessages;
	}

	/**
	 * Returns false, and keeps nothing, when the queue is stopped or full.
	 */
	public boolean insertMessage(IRMMessage msg) {
		synchronized (mMessages) {
			if (mStopped) {
				RLog.logTag('w', mLogTag, "%s: stopped, message %s not inserted", mName, msg.getMsgId());
				return false;
			}
			if (mMessages.size() >= mMaxMessages) {
				RLog.logTag('w', mLogTag, "%s: full (%s messages), message %s not inserted", mName, mMaxMessages, msg.getMsgId());
				return false;
			}
			mMessages.addLast(msg);
		}
		msg.messageReadyForSending();
		return true;
	}

	/**
	 * Drops every message and refuses new ones from now on.
	 */
	public void stop() {
		synchronized (mMessages) {
			mStopped = true;
			mMessages.clear();
		}
		RLog.logTag('d', mLogTag, "%s: stopped", mName);
	}

	@Override
	public int getQueueSize() {
		synchronized (mMessages) {
			return mMessages.size();
		}
	}

	/**
	 * The oldest message, left in the queue; null when empty.
	 */
	@Override
	public IRMMessage peekNextMessage() {
		synchronized (mMessages) {
			return mMessages.peekFirst();
		}
	}

	@Override
	public void removeMessage(IRMMessage msg) {
		synchronized (mMessages) {
			mMessages.remove(msg);
		}
	}
}
