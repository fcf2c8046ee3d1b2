/*
 * Contract for a monitoring message: ids and sequence numbers, merging another message into this
 * one, conversion to and from an android Message, a header row and a value row, a
 * ready-for-sending flag, and timeout checks based on the last update time.
 */
package com.hp.rum.mobile.rmactions;

import android.os.Message;

/**
 * IRMMessage. Interface to RM Message
 */
public interface IRMMessage {
    long getMsgId();
    void setMsgId(long msgId);
    long getSecondaryId();
    long getMessageSequence();
    void setMessageSequence(long messageSequence);
    void updateMsg(IRMMessage msg);
    Message toMessage();
    void messageReadyForSending();
    void fromMessage(Message msg);
    String getHeaders();
    String getValues();
    String asString();
    boolean isReadyForSending();
    void setReadyForSending(boolean val);
    boolean isAllDataInMsg();
    boolean timedout(long timeInMsec);
    long getLastUpdateTime();
    void setLastUpdateTime(long lastUpdateTime);
    String getPageTitle();
    void setPageTitle(String val);
}
