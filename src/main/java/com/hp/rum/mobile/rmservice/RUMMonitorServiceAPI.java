/*
 * Lazily creates one shared service object and exposes static entry points that forward to its
 * inherited instance methods. Network messages are linked to a user action through the calling
 * thread's id. On the main thread the currently active action is tried first; otherwise the action
 * tied to that running thread is used. The message is then stamped with that action's context,
 * control and gesture fields before it is forwarded by id. User action messages are reported to
 * the D3 validator in D3 capture mode and gathered with their hybrid network messages before being
 * forwarded.
 */
package com.hp.rum.mobile.rmservice;

import android.content.Context;
import android.os.Looper;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.IRMNetworkMsg;
import com.hp.rum.mobile.rmactions.IRMUserActionMsg;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.useractions.HybridNetworkCollector;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.RLog;

public class RUMMonitorServiceAPI extends MonitorServiceAPI {
	
    /**
     * Lock object used only while creating _instance.
     */
    private static Object sync = new Object();
    /**
     * Null until the first instance() call, then set once.
     */
    private static RUMMonitorServiceAPI _instance = null;
    private final static String TAG = RMSettings.LOG_TAG_PREFIX + ".RUMMonitorServiceAPI@(" + RMSettings.APP_PACKAGE_NAME + ")";

    private RUMMonitorServiceAPI() {
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating an instance.
     */
    public static RUMMonitorServiceAPI instance() {
        if (_instance == null) {
            synchronized (sync) {
                if (_instance == null) {
                    RLog.logTag('i', TAG, "RUMMonitorServiceAPI: creating instance");
                    _instance = new RUMMonitorServiceAPI();
                    RLog.logTag('i', TAG, "RUMMonitorServiceAPI: instance created: %s",  _instance);
                }
            }
        }

        return _instance;
    }

    public static void bindService(Context activity)
    {
        instance().bindService1(activity);
    }

    public static void unbindService(Context activity)
    {
        instance().unbindService1(activity);
    }

	public static void blockReporting() {
		instance().blockReporting1();
	}

	public static boolean sendWaitingAndShutdown() {
		return instance().sendWaitingAndShutdown1();
	}
	
	public static void sendApplicationReopenMessage() {
		instance().sendApplicationReopenMessage1();
	}

    public static IRMNetworkMsg newNetworkMessage() {
        return new EummNetMessage();
    }
    
	public static void updateNetworkMsg(long msgId, IRMNetworkMsg msg) {
		// Only messages with a positive request time or response code are linked to a user action;
		// all messages are forwarded either way.
		if (msg.getRequestTime() > 0 || msg.getResponseCode() > 0){
			long currentTid = Thread.currentThread().getId();
			final UserAction ua = findRelatedUserAction(currentTid);
			if (ua!=null){
				// The cast throws ClassCastException if msg is any other IRMNetworkMsg
				// implementation.
				EummNetMessage eNMrequest = (EummNetMessage)msg;
				updateMsgBeforeSending(currentTid, ua, eNMrequest);
			}
		}
		RLog.logTag('d', TAG, "in updateNetworkMsg %s", msgId);	
		instance().updateServiceMsg(msgId, msg);
	}

	public static void updateMsgBeforeSending(long currentTid, final UserAction ua, EummNetMessage eNMrequest) {
		int resCode= eNMrequest.getResponseCode();
		RLog.logTag('d', TAG, "Network action related to user action, resCode="+resCode);

		// Codes of 600 or more are not passed to the action, e.g. 404 is recorded and 600 is not.
		if (resCode < 600){
			ua.setMaxNetworkError(resCode);
		}

		// Thread and user action ids are stamped only in D3 capture mode; the context and control
		// fields below are always copied.
		if(RMSettings.D3_CAPTURE_MODE) {
			eNMrequest.setThreadId(currentTid);
			eNMrequest.setUaID(ua.getId());
		}
    	
		eNMrequest.setContextId(ua.getContextId());
		eNMrequest.setContextType(ua.getContextType());
		eNMrequest.setControlId(ua.getControlId());
		eNMrequest.setControlType(ua.getControlType());
		eNMrequest.setGestureName(ua.getGestureName());
	}

	public static boolean isServiceRunning() {
		return instance().isServiceRunning1();
	}

	public static boolean sendCrashMessage(RMCrashMsg crashMsg) {
		return instance().sendCrashMessage1(crashMsg);
	}
	
	/**
	 * Returns 0 when no user action is linked to the thread.
	 */
	public static long getRelatedUserAction(long threadId){
		long id=0;
		UserAction try_to_find = findRelatedUserAction(threadId);
    	if(try_to_find!=null){
			id = try_to_find.getId();
    	}else{
			RLog.log('d', "Network thread (Id=%s) not associated with a user action", threadId);
    	}    	
    	return  id;
	}

	private static UserAction findRelatedUserAction(long threadId) {
		UserActionsManager userActionsManager = UserActionsManager.getInstance();

		if (Looper.getMainLooper().getThread().getId() == threadId){ // thread is on main - we could have a current active ua
			RLog.log('d', "Network thread is on the main thread (Id=%s)", threadId);
			UserAction uaCurrentActive = userActionsManager.getCurrentActiveUserAction();
			if (uaCurrentActive != null ) {
				return uaCurrentActive;
			}
		}
		// Reached for every non-main thread, and for the main thread when no action is currently
		// active.
		return userActionsManager.getUserActionByRelatingRunningThread(threadId);
	}

    public static void updateUaMsg(long msgId, IRMUserActionMsg msg) {
    	
    	if (RMSettings.D3_CAPTURE_MODE) {
    		DebugBridge.D3Validator_reportUserAction(msgId, msg.getContextName(), msg.getControlName(),
				msg.getStartTime(), msg.getEndTime());
    	}
    	// The cast throws ClassCastException unless msg is a UserAction; hybrid network messages
    	// are gathered before the message is forwarded.
    	HybridNetworkCollector.getNetworkMessagesForUserAction((UserAction) msg);
    	
    	RLog.logTag('d', TAG, "in updateUaMsg %s", msgId);
		instance().updateServiceMsg(msgId, msg);
    }
    
    /**
     * Forwards as is, with no user action linking or D3 reporting.
     */
    public static void updateMsg(long msgId, IRMMessage msg) {
    	instance().updateServiceMsg(msgId, msg);
    }
}
