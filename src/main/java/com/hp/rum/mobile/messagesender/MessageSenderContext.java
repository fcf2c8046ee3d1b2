/*
 * Operations a message executor uses on its sender: the retry count, first-message flag and send
 * baseline, plus hooks to format and send data.
 */
package com.hp.rum.mobile.messagesender;

public interface MessageSenderContext
{
	public int getmRetries();
     public void setmRetries(int mRetries);
     
     public boolean isFisrtMessageSent();
     public void setmFirstMessageSent(boolean mFirstMessageSent);
     public void setSendTimeBaseline(long sendTimeBaseline);
     
     public void sendDataMessage() throws SendingRetryException, StopServiceException;
     public String prepareMsg();
}
