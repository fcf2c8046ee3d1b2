/*
 * Runs the background side of monitoring as an Android service. Clients talk to it through a
 * Messenger wrapping the shared MessageHandler from InfraFactory, and it drives a MessageSender on
 * its own thread over that handler's queues. startMonitoring creates the sender once, from either
 * onCreate or onStartCommand. updateMessage feeds message lifecycles until one refuses an update,
 * after which updates stop for good. Crash, stop and application-stopped events all end in stop,
 * which saves the collector's session id to shared preferences and stops the service.
 */
package com.hp.rum.mobile.rmservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;

import com.hp.rum.mobile.crashanalysis.CrashReportSender;
import com.hp.rum.mobile.messagesender.MessageSender;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmapplication.ApplicationStoppedListener;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.utils.RLog;

public class RUMMonitorService extends Service implements ApplicationStoppedListener, RumServiceUtils {
    
    
    private final IBinder mBinder = new RUMMonitorBinder();
    private Thread mSendingThread = null;
    private MessageSender mMsgSender = null;
    /**
     * Once true it is never reset, so all later updateMessage calls are ignored.
     */
    private boolean mSendingStopped = false;
    
    public static IBinder binder;
    
    public static final String TAG = RMSettings.LOG_TAG_PREFIX+"@("+RMSettings.APP_PACKAGE_NAME+")";
    /**
     * Built in a field initializer, so the first service instance creates the shared handler; a
     * later instance gets that same cached handler, which was created with the first service.
     */
    final Messenger mMessenger = new Messenger(InfraFactory.getMessageHandler(this));
    
    /**
     * Class for clients to access.
     */
    public class RUMMonitorBinder extends Binder {
        public RUMMonitorService getService() {
            return RUMMonitorService.this;
        }
    } 
    
    @Override
    public IBinder onBind(Intent intent) {
        RLog.logTag('i', TAG, "onBind");
        // The Messenger's binder is also stored in the static binder field.
        binder=mMessenger.getBinder();
        return binder;
    }
    
    public void updateMessage(IRMMessage msg, RMMsgLifeCycle msgLifeCycle) {
        try {
            if(mSendingStopped) {
                RLog.logTag('w',TAG, "Queue stopped");
            }
            else {
            	
	            // updateMsg returning false marks the queue as stopped; the dropped-messages
	            // counter is then raised once, on that transition.
	            mSendingStopped = ! msgLifeCycle.updateMsg(msg);
	                    	
	            RLog.logTag('d',TAG,"updateMsg: %s; ready = %s", msg.getMsgId(), msg.isReadyForSending());
	            
	            if(mSendingStopped) {
	            	mMsgSender.getStatusCollector().incDroppedActMessages();	            	
	    			RLog.logTag('w',TAG, "Queue stopped");
	            }
            }
        } catch (Throwable t) {
            RLog.logTagWithException('e',TAG, t, "caught exception.");
        }
    }
    
    private void startMonitoring() 
    {
    	// onCreate and onStartCommand both call this; the null check keeps the second call from
    	// building another sender or thread.
    	if (mMsgSender==null) {
	        mMsgSender = new MessageSender(getApplicationContext(),
	        		RMSettings.IS_DATA.equals("DATA")  ? MessageSender.MessageExecutorTypes.DATA : MessageSender.MessageExecutorTypes.SERVER,
	        		InfraFactory.getMessageQueues(this)
	        		);
	        mMsgSender.setApplicationStoppedListener(this);
	        
	        // Starts the Msg Sender thread
	        if (mSendingThread == null) {
	            // The sender runs on its own thread, so sending does not block the service's main
	            // thread, where onCreate and onStartCommand run.
	            mSendingThread = new Thread(mMsgSender);
	            RLog.logTag('d',TAG, "Starting the Msg Sender thread...");
	            mSendingThread.start();
	        }
    	}
    }

	public void updateResourceUtilizationMessage(IRMMessage msg) {
		if (mMsgSender != null) {
			// Ignored when monitoring has not started.
			mMsgSender.getStatusCollector().setAdditionalMessage(msg);	
		}
	}    

	public void handleReopen() {
		if (mMsgSender != null) {
			mMsgSender.getStatusCollector().recalcNetworkType(this.getApplicationContext());
		}
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	try {
            RLog.logTag('i', TAG, "Received start id %s: %s", startId, intent);
            super.onStartCommand(intent, flags, startId);
            startMonitoring();
    	} catch (Throwable t) {
    		RLog.logTagWithException('e',TAG, t, "START RUM SERVICE FAILED!!");
    	}
    	// Not sticky: the system does not recreate the service after it is killed
        return START_NOT_STICKY;
    }
    
    @Override
    public void onCreate() {
        try {
            RLog.logTag('i', TAG, "RUMMonitorService.onCreate started ...");
            super.onCreate();
            
            // Init of the MessageSender
            startMonitoring();            
            
            RLog.logTag('i', TAG, "RUMMonitorService onCreate completed ...");
        } catch (Throwable t) {
            RLog.logTagWithException('e',TAG, t, "caught exception.");
        }
    }
    
    public void onApplicationStopped() {
        stop();
    }  
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        RLog.logTag('i', TAG, "Service onDestroy ...");
        
        // Signal the Msg Sender thread to stop
        mMsgSender.stop(mSendingThread);
        mMsgSender = null;
        mSendingThread = null;
        RLog.logTag('i', TAG, "Service destroyed ...");
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        RLog.logTag('w', TAG, "onLowMemory");
    }

	@Override
	public void handleCrash(final RMCrashMsg crashMsg) {
		RLog.logTag('i', TAG, "Inside service.handleCrash");
		// The crash report is sent on a separate thread, and join waits at most 15000 ms (15 s);
		// stop then runs whether the report was sent, failed or is still in progress, and an
		// interrupt during the wait is ignored.
		Thread t = new Thread() {
			@Override
			public void run() {
				CrashReportSender crashReportSender = InfraFactory.getCrashReportSender(getApplication());
				boolean sent = crashReportSender.send(crashMsg);
				if (sent) {
					RLog.logTag('d', TAG, "Inside service.handleStop, successfully sent crash report tp gateway");
				} else {
					RLog.logTag('w', TAG, "Inside service.handleStop, failed to send crash report to gateway");
				}
			}
		};
		t.start();
		try {
		    t.join(15000);			
		} catch (InterruptedException e) {
		}		
        
        stop();
	}

	@Override
	public void handleStop() {
		RLog.logTag('d', TAG, "Inside service.handleStop");
        stop();
	}
	
	private void stop() {	
        // The listener is removed first, since onApplicationStopped leads back into this method.
        mMsgSender.unsetApplicationStoppedListener();
        
        RLog.logTag('i', TAG, "Inside stopService: SharedPreferences->SessionId=%s, Updating SharedPreferences->SessionId to %s", RUMApplicationSharedPreferences.getSessionId(getApplicationContext()), mMsgSender.getStatusCollector().getSessionId());
        
        // Persists the collector's current session id in shared preferences so it outlives the
        // service, then asks the system to stop the service.
        RUMApplicationSharedPreferences.setSessionId(getApplicationContext(), mMsgSender.getStatusCollector().getSessionId());
        stopSelf();	
	}	
}
