/*
 * Runs as a background Runnable that batches the lifecycle queues into formatted payloads and
 * sends them through a MessageExecutor. In run the first send attempt connects to the executor,
 * and later attempts send data whenever shouldSendMsg's size and time rules allow. Rounds are
 * separated by sleeps of MIN_SENDING_INTERVAL seconds, and a stored crash report is checked after
 * each sleep. The loop ends when stop() sets mStopped, or when the app is in the background and
 * the queues are empty on two checks in a row with no external pending data. After that it makes
 * up to two flush attempts and then notifies the ApplicationStoppedListener. The executor works
 * back through MessageSenderContext to read and update the retry count, first-message flag and
 * time baseline, and to trigger sendDataMessage.
 */
package com.hp.rum.mobile.messagesender;

import android.app.Application;
import android.content.Context;

import com.hp.rum.mobile.crashanalysis.CrashReportSender;
import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.messagesender.executor.ConnectionStatus;
import com.hp.rum.mobile.messagesender.executor.MessageExecutor;
import com.hp.rum.mobile.messagesender.formatter.MessageFormatter;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmapplication.ApplicationStoppedListener;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.utils.RLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MessageSender implements MessageSenderContext, Runnable
{	
	/**
	 * Fewer ready messages than this are held back until MAX_SENDING_INTERVAL seconds have passed
	 * since the baseline.
	 */
	private static final int MIN_MESSAGES_TO_SEND = 5;
    String mLogTag = RMSettings.LOG_TAG_PREFIX  +  ".MessageSender@("  +  RMSettings.APP_PACKAGE_NAME + ")";
    /**
     * mSendingStopped starts true and is only cleared in run(), so nothing is sent before the
     * thread starts. mStopped is set only by stop(), so a stop before run() still ends the loop.
     */
    volatile boolean mStopped = false;
    volatile boolean mSendingStopped = true;
    /**
     * Stays false until doConnect succeeds in sendMsg; while false, each send attempt is a
     * connect, not data, and prepareMsg tells the formatter this is the first message.
     */
    boolean mFirstMessageSent = false;
    /**
     * Formatted payloads waiting for the executor; while it is non-empty, shouldSendMsg allows
     * sending regardless of timing, and a send error clears it.
     */
    Queue<String> mReadyMessagesQueue = new LinkedList<String>();
    StatusCollector mStatusCollector = null;
    int mRetries = RMSettings.NUM_RETRIES;
    /**
     * Milliseconds timestamp that shouldSendMsg measures intervals from; set on connect, reset
     * whenever no messages are ready, and also settable through the context interface.
     */
    private long sendTimeBaseline = 0;
    /**
     * Set once a crash file is loaded and passed to the sender, whether or not that send succeeds,
     * so a crash is reported at most once per instance.
     */
    private boolean crashSent = false;
    /**
     * Its traffic limit check blocks sending in shouldSendMsg, and it is also handed to the
     * formatter.
     */
    private MessageSenderFuse messageSenderFuse = new MessageSenderFuse();
    private Context appContext = null;
    private ApplicationStoppedListener appStoppedListener;
    List<RMMsgLifeCycle> messageQueues;
    
    public enum MessageExecutorTypes
    {
    	SERVER,
    	DATA
    };
    
    MessageFormatter formatter;
    private MessageExecutorTypes messageExecutorType;
    private MessageExecutor messageExecutor;
    
    /**
     * Failures while building the collector, formatter or executor are logged, not thrown, leaving
     * the failing field and those after it null.
     */
    public MessageSender(Context applicationContext, MessageExecutorTypes messageExecutorType, List<RMMsgLifeCycle> queues)
    {
    	this.messageQueues = queues;
    	this.appContext = applicationContext;
    	RLog.logTag('i', mLogTag, "MessageSender initialized with context:%s", applicationContext.hashCode());
    	this.messageExecutorType = messageExecutorType;
        try
        {
        	this.mStatusCollector = StatusCollector.getStatusCollector(applicationContext);
        	this.formatter = new MessageFormatter();
        	this.messageExecutor = InfraFactory.getMessageExecutor(applicationContext);
        }
        catch(Throwable th)
        {
        	RLog.logTagWithException('e', mLogTag, th, "MessageSender.ctor failed!");
        }
    }

    
     public int getmRetries()
     {
    	 return this.mRetries;
     }
    
     public void setmRetries(int mRetries)
     {
    	 this.mRetries = mRetries;
     }
     
     public boolean isSendingStopped()
     {
    	 return this.mSendingStopped;
     }
     
     public StatusCollector getStatusCollector()
     {
    	 return this.mStatusCollector;
     }
     
     public void setApplicationStoppedListener(ApplicationStoppedListener applicationStoppedListener)
     {
    	this.appStoppedListener = applicationStoppedListener;
     }
     
     public void unsetApplicationStoppedListener()
     {
    	 this.appStoppedListener = null;
     }
    
     public boolean isFisrtMessageSent()
     {
    	 return this.mFirstMessageSent;
     }
     
     /**
      * Formats every queue into one payload string; the flag is true only before the connection is
      * made. A null result is skipped by sendDataMessage.
      */
     public String prepareMsg()
     {
        RLog.logTag('d', mLogTag, String.format("In MessageSender.prepareMsg out of %s queues", this.messageQueues.size()));
        return this.formatter.format(this.messageQueues.toArray(new RMMsgLifeCycle[]{}), this.mStatusCollector, this.messageSenderFuse,this.mFirstMessageSent != true, this.messageExecutorType);
     }
     
     /**
      * Appends the new payload, then hands the whole backlog, including any payloads still queued,
      * to the executor.
      */
     public void sendDataMessage() throws SendingRetryException, StopServiceException
     {
         String msg = prepareMsg();
         if (msg != null)
         {
             this.mReadyMessagesQueue.add(msg);
         }
     
         if (!this.mReadyMessagesQueue.isEmpty())
         {
              try
              {
             	 this.messageExecutor.sendMessage(this.mReadyMessagesQueue, this);
              }
              catch (SendingErrorException e)
              {
                  // A send error halts sending, drops the backlog, stops every lifecycle queue,
                  // and throws StopServiceException, which ends runLoop without the flush phase.
                  RLog.logTag('d', mLogTag, "connection error stopping queues...");
                  this.mSendingStopped = true;
                  this.mReadyMessagesQueue.clear();
                  for (RMMsgLifeCycle msglc: this.messageQueues)
                  {
                	  msglc.stop();
                  }
                  throw new StopServiceException();
              }
        }
     }
    
    // as Thread
    
    @Override
    public void run()
    {
        try
        {
	        RLog.logTag('d', mLogTag, "Started...");
	        // Sending is enabled only here, so nothing goes out before the thread starts; any
	        // Throwable from the loop is logged and the thread ends.
	        mSendingStopped = false;
        	runLoop();
        }
        catch(Throwable e)
        {
        	RLog.logErrorWithException("General Error", e);
        }
    }
    
    /**
     * True only when every queue reports canShutdown, and also for an empty list of queues.
     */
    private boolean allQueuesEmpty() 
    {
    	boolean res = true;
    	for (RMMsgLifeCycle msglc: this.messageQueues)
    	{
    		if (!msglc.canShutdown())
    		{
    			res = false;
    			break;
    		}
    	}
    	return res;
	}

	private void runLoop()
    {
   	
    	// Initialize
        RLog.logTag('d', mLogTag, "Updating session id to %s", this.mStatusCollector.getSessionId());
        // Stores the session id and marks the connection as DISCONNECTED until the first
        // successful connect in sendMsg.
        RUMApplicationSharedPreferences.setSessionId(this.appContext, this.mStatusCollector.getSessionId());
        RUMApplicationSharedPreferences.setConnectionStatus(this.appContext, ConnectionStatus.DISCONNECTED.toString());
        RLog.logTag('d', mLogTag, "ConnectionStatus=%s", RUMApplicationSharedPreferences.getConnectionStatus(this.appContext));
        // A background shutdown needs two empty checks in a row. Round 1 finds the queues empty
        // and sets prev to true; round 2 finds them empty again and breaks if there is no pending
        // data. Any foreground round resets this.
        boolean prevQueueEmpty = false;
        
        ////////////////////////////////////////////
        try
        {
	        while (!mStopped)
	        {
	            try
	            {
	            	// Sends in a burst while the rules allow; a retry exception ends the burst
	            	// until the next round after the sleep.
	            	while (this.shouldSendMsg())
	            	{
	            		sendMsg();
	            	}
	            }
	            catch (SendingRetryException e)
	            {
	                RLog.logTag('d', mLogTag, "got retry, sleeping");
	            }
	            
	            if ((RUMApplicationHook.isInBackground()))
                {
                	boolean currentQueuesEmpty = allQueuesEmpty();
                	boolean externalPendingDataExists = RUMApplicationSharedPreferences.isPendingDataExists(appContext);
                	if( currentQueuesEmpty && prevQueueEmpty && !externalPendingDataExists)
                	{
                		RLog.logTag('d', mLogTag, "Application in background and queues are empty. Starting termination sequence.");
                		break;
                	}  
                	else
                	{
                		RLog.logTag('d', mLogTag, String.format("Application in background but queues are not empty. CurrentQueuesEmpty=%s PrevQueueEmpty=%s ExternalPendingData=%s", currentQueuesEmpty, prevQueueEmpty, externalPendingDataExists));
                		prevQueueEmpty = currentQueuesEmpty;
                	}
                }
	            else
	            {
	            	prevQueueEmpty = false;	
	            }
   
	            try
	            {
	            	// An interrupt from stop() cuts the sleep short and skips the crash check; the
	            	// loop then re-tests mStopped.
	            	Thread.sleep(RMSettings.MIN_SENDING_INTERVAL * 1000);
	            	sendCrashIfRequired();
	            }
	            catch (InterruptedException e)
	            {
	                RLog.logTagWithException('d', mLogTag, e, "sleep interrupted");
	            }
	        }
	        
	        boolean hasReadyData = this.hasReadyData();
            RLog.logTag('d', mLogTag, "Need to finish. Trying to send all left messages");
            // Flush remaining data in at most two send attempts; an interrupt ends the flush
            int cleanupCycles = 2;
            while (cleanupCycles-- > 0)
            {
                try
                {
                	// Also flushes when only external pending data exists; if the connection was
                	// never made, sendMsg connects instead of sending.
                	if(hasReadyData || RUMApplicationSharedPreferences.isPendingDataExists(appContext))
                    {
                        
                        try
                        {
                            sendMsg();
                        }
                        catch (SendingRetryException e)
                        {
                            RLog.logTag('d', mLogTag, "got retry, sleeping");
                        }
                        
                        // Waits ten seconds before re-checking whether the queues still hold
                        // messages.
                        Thread.sleep(10000);
                        hasReadyData = this.hasReadyData();
                    }
                    else 
                         break;
                }
                 catch (InterruptedException e)
                {
                    RLog.logTagWithException('d', mLogTag, e, "sleep interrupted");
                    break;
                }
            }
            
            RLog.logTag('d', mLogTag, "finished...");
            RLog.logTag('d', mLogTag, "Application in background thus stopping the service.");
	            
        }
        catch (StopServiceException e)
        {
             RLog.logTagWithException('i', mLogTag, e, "Application not connected, exiting...");
        }
        
        /////////////////////////////////
        
        if(this.appStoppedListener != null)
        {
        	this.appStoppedListener.onApplicationStopped();
        }
    } 

	/**
	 * True as soon as any queue hasMessages; false for an empty list of queues.
	 */
	private boolean hasReadyData() 
	{
		boolean res = false;
		for (RMMsgLifeCycle msglc: this.messageQueues)
		{
			res = msglc.hasMessages();
			if(res)
			{
				break;
			}
		}
		return res;
	}

	/**
	 * The first call only connects: failure throws StopServiceException, and success marks
	 * CONNECTED, sets the baseline and tries the crash file, then returns without sending data.
	 */
	private void sendMsg() throws SendingRetryException, StopServiceException
	{
		if(this.mFirstMessageSent == false)
    	{
			if(!this.messageExecutor.doConnect(this))
			{
				RLog.logTag('i', this.mLogTag, "Service is not connected to probe thus exiting...");
				throw new StopServiceException();
			}
			
			RUMApplicationSharedPreferences.setConnectionStatus(this.appContext, ConnectionStatus.CONNECTED.toString());
			RLog.logTag('d', mLogTag, "Service is connected to probe. ConnectionStatus=%s",  ConnectionStatus.CONNECTED.toString());
            this.mFirstMessageSent = true;
            this.sendTimeBaseline = System.currentTimeMillis();
             
            sendCrashIfRequired();
            
            return;
       }    		
		
	   // Skipped after a send error or before run has started.
	   if (!this.isSendingStopped())
	   {
		   this.sendDataMessage();
	   }
	}

	/**
	 * Before the connection is made, or while a backlog exists, this returns true unless sending
	 * is stopped or the fuse is tripped. Otherwise, with MIN_MESSAGES_TO_SEND at 5: 7 ready
	 * messages are sent once MIN_SENDING_INTERVAL seconds have passed since the baseline, while 3
	 * ready messages wait for MAX_SENDING_INTERVAL seconds. With 0 ready messages the baseline
	 * moves to now.
	 */
	protected boolean shouldSendMsg()
	{
		boolean res = true;
		if(!this.isSendingStopped() && !this.messageSenderFuse.hasReachedTrafficLimits())
		{
			if(this.mFirstMessageSent && this.mReadyMessagesQueue.isEmpty())
			{
				int queueSize = 0;
				for (RMMsgLifeCycle msglc: this.messageQueues)
		    	{
		    		queueSize += msglc.readyMessages();
		    	}
				
				if(queueSize > 0)
    			{
	    			long now = System.currentTimeMillis();
                    if (now - this.sendTimeBaseline < 1000 * RMSettings.MIN_SENDING_INTERVAL)
                    {
                    	res = false;
                    }
                    else if (queueSize < MessageSender.MIN_MESSAGES_TO_SEND && (now - this.sendTimeBaseline < 1000 * RMSettings.MAX_SENDING_INTERVAL))
                    {
                        RLog.logTag('d', this.mLogTag, "Not sending messages. Send time baseline = %tT", this.sendTimeBaseline);
                        res = false;
                    }
                }
            	else
                {
                    this.sendTimeBaseline = System.currentTimeMillis();
                    RLog.logTag('d', this.mLogTag, "Not sending messages. Send time baseline = %tT", this.sendTimeBaseline);
                    res = false;
                }
			}
		}
		else
		{
			res = false;
		}
		return res;
	}
	
	/**
	 * thr should be the thread running this sender; interrupting it cuts the current sleep short
	 * so the loop notices mStopped quickly.
	 */
	public void stop(Thread thr)
    {
		for (RMMsgLifeCycle msglc: this.messageQueues)
    	{
			msglc.exit();
    	}
        mStopped = true;
        thr.interrupt();
    }
	
	/**
	 * Exposed through MessageSenderContext so the executor can move the interval baseline.
	 */
	public void setSendTimeBaseline(long sendTimeBaseline)
	{
		this.sendTimeBaseline = sendTimeBaseline;
	}

	public void setmFirstMessageSent(boolean mFirstMessageSent) 
	{
		this.mFirstMessageSent = mFirstMessageSent;	
	}
	
	/**
	 * If loading the file fails, crashSent stays false, so the load is retried after the next
	 * sleep. Any exception, including a failed cast when the context is not an Application, is
	 * printed and swallowed.
	 */
	private void sendCrashIfRequired()
	{
		if(!this.crashSent)
		{
			try 
			{
				if(RMCrashMsg.crashFileExists(this.appContext))
		        {
					RMCrashMsg crashMsg = InfraFactory.newCrashMsg();
					boolean crashMsgLoaded = crashMsg.fromFile(this.appContext);
					if(crashMsgLoaded)
					{
	                    RLog.logTag('d', this.mLogTag, "Successfully loaded crash message from file.");
	                    CrashReportSender crashReportSender = InfraFactory.getCrashReportSender((Application)this.appContext);
	                    boolean isCrashMsgSent = crashReportSender.send(crashMsg);
	                    this.crashSent = true;	                    
	                    if(isCrashMsgSent)
	                    {
	                    	RLog.logTag('d', this.mLogTag, "Successfully sent crash message after loading from file.");
	                    }
	                    else
	                    {
	                    	RLog.logTag('d', this.mLogTag, "Failed to send crash message after loading from file.");
	                    }
	                    
					}
					else
					{
	                    RLog.logTag('w', this.mLogTag, "Failed to load crash message from file. Ignoring...");
					}
				}			
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
	        
		}
	}
}
