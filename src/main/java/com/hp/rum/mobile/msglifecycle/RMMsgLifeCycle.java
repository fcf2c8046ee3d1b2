package com.hp.rum.mobile.msglifecycle;

import com.hp.rum.mobile.messagesender.MessageSender;
import com.hp.rum.mobile.messagesender.MessageSenderFuse;
import com.hp.rum.mobile.messagesender.formatter.AbstractMessageFormatter;
import com.hp.rum.mobile.queue.ActionMsgQueue;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.RMMessage;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.utils.RLog;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * 
 * encapsulates the lifecycle of messages
 * 
 * messages wait in the pending queue until they are ready for sending
 * (or timed out), then they are placed into the queue for the sender to consume
 * 
 */
public class RMMsgLifeCycle {
	String mLogTag = RMSettings.LOG_TAG_PREFIX + ".RMMsgLifeCycle";

	ActionMsgQueue mSendingQueue = null;

	LinkedHashMap<Long, IRMMessage> mPendingMessagesQueue = null;
	LinkedHashMap<Long, Long> mSecondaryIdMap = new LinkedHashMap<Long, Long>();

	boolean mStopped = false;

	MessagePurger mPurger = new MessagePurger();
	private Thread mPurgerThread;

	AbstractMessageFormatter formatter;

	public RMMsgLifeCycle(String name, int maxMessages, AbstractMessageFormatter messageFormatter) {
		formatter = messageFormatter;
		mSendingQueue = new ActionMsgQueue(name, maxMessages);
		mPendingMessagesQueue = new LinkedHashMap<Long, IRMMessage>();

		// start the purger thread to purge timed out pending messages
		mPurgerThread = new Thread(mPurger);
		mPurgerThread.start();
	}

	/**
	 * exit the lifecycle handler
	 */
	public void exit() {
		RLog.logTag('d', mLogTag, "exiting Lifecycle");
		mPurger.stop();	// stop purger thread directly
		mPurgerThread.interrupt();	// trigger the purger thread to pick up the stop order
		mPurger.purge(0);	// purge the Pending Messages queue with a zero timeout
		InfraFactory.setMessageHandler(null);
	}

	/**
	 * update a message
	 *  - add it to the pending queue if it isn't ready
	 *  - migrate it to the sending queue id it is ready
	 *  
	 * @param msg
	 *            the msg to be added
	 * @return true if succeeded
	 */
	public boolean updateMsg(IRMMessage msg) {
		boolean res = false;

		// if queue stopped accept no new messages
		if (!mStopped) {
			IRMMessage mwrapper = getPendingMsgById(msg.getMsgId());

			// it wasn't seen before - add it to the mwrapper map
			if (mwrapper == null) {
				RLog.logTag('d', mLogTag, "new Message: %s", msg.asString());
				msg.setMessageSequence(++RMMessage.MESSAGE_SEQUENCE_COUNTER);
				mwrapper = msg;

				// ad it to the Pending messages queue - which will be shunted
				// out as they become ready
				if (mPendingMessagesQueue != null && !mwrapper.isReadyForSending()) {
					if (mPendingMessagesQueue == null)
						RLog.logErrorWithException("", new NullPointerException("mPendingMessagesQueue == null"));
					RLog.logTag('d', mLogTag, "adding %s to pending queue, sec Id = %s",
							mwrapper.getMsgId(), mwrapper.getSecondaryId());
					synchronized(mPendingMessagesQueue){
						mPendingMessagesQueue.put(mwrapper.getMsgId(), msg);						
						// add to secondary id map if needed
						if (!mSecondaryIdMap.containsKey(mwrapper.getSecondaryId())
								&& mwrapper.getSecondaryId() != mwrapper.getMsgId()
								&& mwrapper.getSecondaryId() != 0) {
							RLog.logTag('d', mLogTag, "adding %s to sec queue, primary Id = %s",
									mwrapper.getSecondaryId(), mwrapper.getMsgId());
							mSecondaryIdMap.put(mwrapper.getSecondaryId(),
									mwrapper.getMsgId());
						}
					}
				}
			} else {
				// else - it already exists - update it with new info
				RLog.logTag('d', mLogTag, "updating Message: %s", msg.getMsgId());
				mwrapper.updateMsg(msg);
				// try adding the secondary id - if the id changed then the 
				// map should be updated
				synchronized(mPendingMessagesQueue) {
					if (!mSecondaryIdMap.containsKey(mwrapper.getSecondaryId())
							&& mwrapper.getSecondaryId() != mwrapper.getMsgId()
							&& mwrapper.getSecondaryId() != 0)
						mSecondaryIdMap
								.put(mwrapper.getSecondaryId(), mwrapper.getMsgId());
				}
			}

			// check if the message is ready for sending
			// and move it to the sending queue if it was ready
			if (mwrapper.isReadyForSending()) {
				// remove it from the pending messages queue
				removePendingMsgById(mwrapper.getMsgId());

				RLog.logTag('d', mLogTag, "moving message %s to sending queue",
						mwrapper.getMsgId());

				res = mSendingQueue.insertMessage(mwrapper);
			} else
				res = (mStopped) ? false : true; // do not keep if queue stopped
		}
		return res;
	}

	/**
	 * stop the lifecycle handler
	 */
	public void stop() {
		RLog.logTag('d', mLogTag, "stopping Lifecycle");

		// stop purger thread
		mPurger.stop();

		// interrupt purger thread 
		mPurgerThread.interrupt();

		synchronized(mPendingMessagesQueue) {
			mPendingMessagesQueue.clear();
			mSecondaryIdMap.clear();
		}

		mSendingQueue.stop();
	}

	/**
	 * check if all messages are ready for sending and app can shutdown
	 */
	public boolean canShutdown() {
		return mPendingMessagesQueue.isEmpty() && mSendingQueue.getQueueSize() == 0;
	}

	/**
	 * check for available messages
	 */
	public boolean hasMessages() {
		return mSendingQueue.getQueueSize() > 0;
	}

	/**
	 * get number of ready messages
	 */
	public int readyMessages() {
		return mSendingQueue.getQueueSize();
	}

	/**
	 * Find an Pending Message by id
	 * 
	 * @param id
	 *            primary or secondary id used to lookup the message
	 */
	IRMMessage getPendingMsgById(long id) {
		IRMMessage msg = mPendingMessagesQueue.get(id);
		if (msg == null) {
			// try to see if id is in secondary key map
			if (mSecondaryIdMap.containsKey(id)) {
				long nid = mSecondaryIdMap.get(id);
				RLog.logTag('d', mLogTag, "converting %s=>%s", id, nid);
				msg = mPendingMessagesQueue.get(nid);
			} else
				msg = null;
		}
		return msg;
	}

	/**
	 * remove Pending Message by either primary id or secondary id
	 * 
	 * @param id
	 *            primary or secondary id
	 */
	void removePendingMsgById(Long id) {
		synchronized(mPendingMessagesQueue) {
			IRMMessage msg = mPendingMessagesQueue.get(id);
			if (msg == null) {
				// maybe it is a secondary id?
				if (mSecondaryIdMap.containsKey(id)) {
					// remove both from main queue and from secondary map
					long nid = mSecondaryIdMap.get(id);
					mPendingMessagesQueue.remove(nid);
					mSecondaryIdMap.remove(id);
				}
			} else {
				// if we deleted a wrapper with a secondary id, remove it from the
				// secondary map too
				if (msg.getSecondaryId() != 0 && msg.getSecondaryId() != id)
					mSecondaryIdMap.remove(msg.getSecondaryId());
 				mPendingMessagesQueue.remove(id);
			}
		}
	}

	/**
	 * main background thread to remove timed out operations from the Pending Queue
	 * 
	 */
	class MessagePurger implements Runnable {

		void purge(long timeoutThreshold) {
			RLog.logTag('d', mLogTag, "purging messages %s in pending queue", mPendingMessagesQueue.size());

			// the list of deletion candidates
			LinkedList<Long> deleteCandidates = new LinkedList<Long>();

			// let's run on the keys
			synchronized(mPendingMessagesQueue) {
				for (Long id : mPendingMessagesQueue.keySet()) {
					IRMMessage msg = getPendingMsgById(id);
					if (msg.timedout(timeoutThreshold)) {
						deleteCandidates.add(msg.getMsgId());
						if (msg.isReadyForSending()) {
							RLog.logTag('d', mLogTag, "adding timedout msg %s to sending queue, %s",
									msg.getMsgId(), msg.asString());
							mSendingQueue.insertMessage(msg);
						}
					}
				}
			}

			// it is safe to remove the messages from the Pending Message queue
			// now
			for (Long id : deleteCandidates)
				removePendingMsgById(id);
		}

		public void run() {
			RLog.logTag('d', mLogTag, "running purger thread");
			while (!mStopped) {
				try {
					// wait one minute
					Thread.sleep(60000);

					// now let's purge those messages that timed out on the
					// Pending queue (timeout == a minute)
					purge(60000);

				} catch (InterruptedException e) { // exit if interrupted
					mStopped = true;
				} catch (Throwable t) {
					RLog.logTagWithException('e', mLogTag, t, "General Error");
				}

			}
			RLog.logTag('d', mLogTag, "purger thread stopped");
		}

		public void stop() {
			mStopped = true;
		}
	}

	public String format(StatusCollector statusCollector,
			MessageSenderFuse messageSenderFuse) {
		return formatter.format(MessageSender.MessageExecutorTypes.SERVER, mSendingQueue,messageSenderFuse, statusCollector);
	}
}
