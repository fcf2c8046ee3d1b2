/*
 * Contract shared by the executors: doConnect reports whether a connection could be made, and
 * sendMessage takes the queue of ready messages and reports failure either through its boolean
 * result or by throwing a retry or error exception.
 */
package com.hp.rum.mobile.messagesender.executor;

import com.hp.rum.mobile.messagesender.MessageSenderContext;
import com.hp.rum.mobile.messagesender.SendingErrorException;
import com.hp.rum.mobile.messagesender.SendingRetryException;
import com.hp.rum.mobile.rmservice.RMSettings;

import java.util.Queue;

public interface MessageExecutor 
{
	public final static String mLogTag = RMSettings.LOG_TAG_PREFIX + ".MessageExecutor";
	
	public boolean doConnect(MessageSenderContext messageSenderContext);
	
	public boolean sendMessage(Queue<String> mReadyMessagesQueue, MessageSenderContext messageSenderContext) throws SendingErrorException, SendingRetryException;
}
