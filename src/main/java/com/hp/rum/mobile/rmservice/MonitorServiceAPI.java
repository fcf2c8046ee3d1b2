/*
 * Client side of the link to RUMMonitorService: it binds to the service, wraps the returned binder
 * in a Messenger and sends update, stop, reopen and crash messages through it. Update messages
 * that arrive while no Messenger exists are queued in beforeBinding, and onServiceConnected
 * flushes that queue under the shared sync lock, so the queue and the Messenger change together.
 * The isServiceRunning flag gates stop, reopen and update sends; it is cleared by a stop request,
 * by blockReporting1 and by disconnection, and is set again only by a new connection. A bind that
 * returns false keeps its context so the next buffered update can retry it.
 */
package com.hp.rum.mobile.rmservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmactions.RMReopenMsg;
import com.hp.rum.mobile.rmactions.RMStopMsg;
import com.hp.rum.mobile.utils.RLog;

import java.util.LinkedList;
import java.util.List;

public abstract class MonitorServiceAPI {
	
	private final static String TAG = RMSettings.LOG_TAG_PREFIX+".MonitorServiceAPI@("+RMSettings.APP_PACKAGE_NAME+")";

	/**
	 * Static, so it is shared by every instance, while mService and isServiceRunning belong to
	 * each instance.
	 */
	private static boolean mBound = false;
	private Messenger mService = null;
	
	private boolean isServiceRunning = true;
	
	/**
	 * Static lock shared by all instances; it guards beforeBinding and the assignment of mService
	 * in onServiceConnected.
	 */
	private static Object sync = new Object();
	
	/**
	 * Messages waiting for a connection, oldest first, capped at 100; it is null whenever nothing
	 * is waiting, since it is created on the first add and nulled after each flush.
	 */
	private List<IRMMessage> beforeBinding;

	
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
		
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	// Only a connection callback arriving while mService is null builds the Messenger and
	    	// flushes the queue; a repeat while mService is set does nothing.
	    	if (mService == null) {
	    		RLog.logTag('d', TAG, "onServiceConnected");
	            // This is called when the connection with the service has been
	            // established, giving us the object we can use to
	            // interact with the service.  We are communicating with the
	            // service using a Messenger, so here we get a client-side
	            // representation 
	            try {
	            	synchronized(sync) {
	            		mService = new Messenger(service);
		            	if (beforeBinding!=null) {
		            		for (IRMMessage msg : beforeBinding) {
		            			// Buffered messages already carry their ids from updateServiceMsg,
		            			// so they go out unchanged, in arrival order.
		            			sendMessage(msg);
		            		} 
		            		beforeBinding.clear();
		            		beforeBinding = null;
		            	}
	            	}            	
	            } catch (Exception e) {
	            	RLog.logTag('i', TAG, e.toString());
	            }
	            RLog.logTag('i', TAG, "onServiceConnected  after creating service");

	            // Set even when the flush threw, since the exception is caught above and the
	            // connection itself exists.
	            mBound = true;
	            isServiceRunning = true;
    		}
        }

		public void onServiceDisconnected(ComponentName className) {
        	RLog.logTag('e', TAG, "**************** onServiceDisconnected!!");
           
            // The binding itself stays registered, so mBound is left set for endService.
            mService = null;
            isServiceRunning = false;
        }
    };
    /**
     * Context of a bind attempt that returned false, kept so updateServiceMsg can retry the bind;
     * cleared after a successful retry.
     */
    private Context startingContext = null;
    
    /**
     * Binds through the application context of the given context; any failure, including an
     * exception, is only logged.
     */
    public void bindService1(Context activity) {
    	try {
    		startService(activity.getApplicationContext());
    		RLog.logTag('i', TAG, "Activty %s called bind service", activity.getClass().getCanonicalName());
		} catch (Throwable t) {
			RLog.logTagWithException('i', TAG, t, "bind service failed");
		}
    }
    
    public void unbindService1(Context activity) 
    {
    	try {
    		endService(activity);
    	} catch (Exception e) {
    		RLog.logTag('i',TAG, "unbind service failed");
    	}
    	
    }
    
    public void startService(Context act){
    	// Flags 0 means no BIND_AUTO_CREATE, so this call does not create the service; when it
    	// returns false the context is saved for a later retry.
    	if (!act.bindService(new Intent(act, RUMMonitorService.class), mConnection, 0)) {
    		RLog.logTag('w',TAG, "binding to service failed!");
    		startingContext = act;
    	}
    }
    
    public void endService(Context act){
    	RLog.logTag('d',TAG, "Unbinding activity: %s", act.getClass().getCanonicalName());
    	// Unbinding is skipped until a connection has been made; a binding whose service has died
    	// is still unbound.
    	if (mBound) {
    		act.unbindService(mConnection);
    	}
    }
    
    /**
     * Clears isServiceRunning before sending the stop message, so later update, reopen and
     * repeated shutdown calls are ignored; returns false when the service was already marked down.
     */
    public boolean sendWaitingAndShutdown1()
    {
    	boolean ret = false;
    	if (!isServiceRunning) {
    		RLog.logTag('i', TAG, "Send crash message to the service ignored since service is down.");
    		
    	} else {
    		isServiceRunning = false;
        	RLog.logTag('d',TAG, "Inside sendWaitingAndShutdown");
            
            ret = sendStopMsg();
    	}
        return ret;
    }    
    
	public void sendApplicationReopenMessage1()
	{
    	if (!isServiceRunning) {
    		RLog.logTag('i', TAG, "Send reopen message to the service ignored since service is down.");
    		
    	} else {
    		sendReopenMsg();
    	}	
	}	
	
	private void sendReopenMsg()
	{
		RMReopenMsg reopenMsg = new RMReopenMsg();
		
        try {	
        	RLog.logTag('d', TAG, "Sending reopen message to service");
        	sendMessage(reopenMsg.toMessage());
        } catch (Exception e) {
        	RLog.logTagWithException('e', TAG, e, "Failed to send stop message to the service");
        	
        }	
	}
    /**
     * Checks the Messenger rather than isServiceRunning, so it turns false on disconnection and
     * true again after a reconnect, whatever blockReporting1 did.
     */
    public boolean isServiceRunning1() 
    {
    	return (mService!=null);
    }
    
    /**
     * Only a later onServiceConnected sets the flag back to true.
     */
    public void blockReporting1()
    {
    	isServiceRunning = false;
    }
    
	public void updateServiceMsg(long msgId, IRMMessage msg) {
    	if (!isServiceRunning) {
    		RLog.logTag('i', TAG, "Send update %s message to the service ignored since service is down.", msg.getClass().getCanonicalName());
    		
    	} else {
    		RLog.logTag('d', TAG, "in update message %s, id=%s", msg.getClass().getCanonicalName(), msgId);
    		// The id is set before sending or buffering, so a buffered message goes out with this
    		// id when it is flushed.
    		msg.setMsgId(msgId);
    		if (mService!=null) {
    			sendMessage(msg);
    		} else {
    			synchronized(sync) {
    				// The connection may have been made since the check above; then the buffer is
    				// already flushed, so the message goes out at once.
    				if (mService != null) {
    					sendMessage(msg);
    					return;
    				}
    				// try to rebind to service
        			if (startingContext != null) {
        				try {
	        				if (startingContext.bindService(new Intent(startingContext, RUMMonitorService.class), mConnection, 0)) {
	        					startingContext = null;
	        					RLog.logTag('i', TAG, "Retry to bindService... success");
	        				} else {
	                    		RLog.logTag('i', TAG, "Retry to bindService... fail! ");
	                    	}
        				} catch (Exception ex) {
        					RLog.logTagWithException('i', TAG, ex, "Retry to bindService... fail!");
        				}
        			}
	    			if (beforeBinding==null) {
	    				beforeBinding = new LinkedList<IRMMessage>();
	    			}
	    			beforeBinding.add(msg);
	    			RLog.logTag('i', TAG, "Message added to beforeBinding list");
	    			// Example: with 100 messages queued, the 101st is added, the size becomes 101
	    			// and the oldest at index 0 is dropped, keeping the newest 100.
	    			if (beforeBinding.size()>100) {
	    				RLog.logTag('w', TAG, "beforeBinding in over the size limit!");
	    				beforeBinding.remove(0);
	    			}
    			}
    		}
    	}
	}    

	/**
	 * This overload does no null check, so callers test or set mService first; a RemoteException
	 * is logged and the message is lost rather than buffered again.
	 */
	private void sendMessage(IRMMessage msg) {
		Message serviceMsg = msg.toMessage();		    					
        try {
        	RLog.logTag('i', TAG, "Send msg to the service, id %s", msg.getMsgId());
            mService.send(serviceMsg);
        } catch (RemoteException e) {
        	RLog.logTagWithException('e', TAG, e, "Failed to send msg to the service");
        	
        }	
	}
	
	/**
	 * Does nothing when no Messenger exists, so the stop and crash senders return true even when
	 * nothing was sent; only a failing send reaches their catch blocks.
	 */
	private void sendMessage(Message msg) throws Exception {
    	if (mService!=null) {
            RLog.logTag('i', TAG, "Send msg to the service, what=%s", msg.what);
            mService.send(msg);
    	}
	}	
	
	private boolean sendStopMsg() {
		boolean ret = false;
		RMStopMsg stopMsg = new RMStopMsg();
        try {	
        	RLog.logTag('d', TAG, "Sending stop message to service");
        	sendMessage(stopMsg.toMessage());
        	ret = true;
        } catch (Exception e) {
        	RLog.logTagWithException('e', TAG, e, "Failed to send stop message to the service");
        	
        }	
        return ret;
	}    
    
    /**
     * Unlike the stop, reopen and update sends, this one is not gated by isServiceRunning.
     */
    public boolean sendCrashMessage1(RMCrashMsg crashMsg) {
    	boolean ret = false;
        try {	
        	RLog.logTag('d', TAG, "Sending Crash message to service");
        	sendMessage(crashMsg.toMessage());
        	ret = true;
        } catch (Exception e) {
        	RLog.logTagWithException('e', TAG, e, "Failed to send crash message to the service");
        }	
        return ret;
     }
    
}
