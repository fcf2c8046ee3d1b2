/*
 * Receives Android Messages on this handler's Looper thread, turns each one into a typed message
 * object, and hands it to the RumServiceUtils given at construction. The handler owns three
 * lifecycle queues for network, user action and user flow messages. Those three kinds are passed
 * to updateMessage together with their matching queue. Crash, resource utilization, stop and
 * reopen messages go to their own service methods, with no queue. getQueues exposes the three
 * queues so other code can format and drain the same objects this handler fills.
 */
package com.hp.rum.mobile.messagesender;

import android.os.Handler;
import android.os.Message;

import com.hp.rum.mobile.messagesender.formatter.NetworkMessageFormatter;
import com.hp.rum.mobile.messagesender.formatter.UserActionsMessageFormatter;
import com.hp.rum.mobile.messagesender.formatter.UserFlowsMessageFormatter;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.EumCrashMsg;
import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmactions.RMNetworkMsg;
import com.hp.rum.mobile.rmactions.RMReopenMsg;
import com.hp.rum.mobile.rmactions.RMResourceUtilizationMsg;
import com.hp.rum.mobile.rmactions.RMStopMsg;
import com.hp.rum.mobile.rmactions.RMUserActionMsg;
import com.hp.rum.mobile.rmactions.RMUserFlowMsg;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RumServiceUtils;
import com.hp.rum.mobile.utils.RLog;

import java.util.ArrayList;
import java.util.List;

public class MessageHandler extends Handler
{
	public static final String TAG = RMSettings.LOG_TAG_PREFIX  + "@(" + RMSettings.APP_PACKAGE_NAME + ")";

    /**
     * Each queue is capped by its own RMSettings maximum and paired with the formatter that
     * serializes its entries; the string is the queue's label.
     */
    RMMsgLifeCycle mMsgNetLifeCycle = new RMMsgLifeCycle("NetworkActionsQueue", RMSettings.MAX_NET_MESSAGES, new NetworkMessageFormatter());
    RMMsgLifeCycle mMsgUaLifecycle = new RMMsgLifeCycle("UserActionsQueue", RMSettings.MAX_UA_MESSAGES, new UserActionsMessageFormatter());
    RMMsgLifeCycle mMsgFlowLifeCycle = new RMMsgLifeCycle("UserFlowsQueue", RMSettings.MAX_FLOW_MESSAGES, new UserFlowsMessageFormatter());
    
    private RumServiceUtils rumService = null;
    
    /**
     * Every handled case except the default one calls into rumService, so a null here makes those
     * cases throw, and the catch in handleMessage only logs it.
     */
    public MessageHandler(RumServiceUtils rumService)
    {
    	this.rumService = rumService;
    }
    
    /**
     * Builds a new list on each call but holds the same queue objects, always in the order
     * network, user action, flow.
     */
    public List<RMMsgLifeCycle> getQueues()
    {
    	List<RMMsgLifeCycle> res = new ArrayList<RMMsgLifeCycle>();
    	res.add(mMsgNetLifeCycle);
    	res.add(mMsgUaLifecycle);
    	res.add(mMsgFlowLifeCycle);
    	return res;
    }

    /**
     * msg.what selects the type; the payload is copied into a fresh typed object with fromMessage
     * before that object is handed to the service.
     */
    public void handleMessage(Message msg)
    {
        try
        {
            RLog.logTag('d', TAG, "Got message: %s", msg.toString());
            switch (msg.what)
            {
                case RMNetworkMsg.NETWORK_MSG:
                {
                    // Network messages are decoded into EummNetMessage, the RMNetworkMsg subtype
                    // used here.
                    RMNetworkMsg netMsg = new EummNetMessage();
                    netMsg.fromMessage(msg);
                    this.rumService.updateMessage(netMsg, mMsgNetLifeCycle);
                    RLog.logTag('d', TAG, "net message: requestTime = %s; responseTime = %s", netMsg.getRequestTime(), netMsg.getResponseEnd());
                    break;
                }
                case RMUserActionMsg.USER_ACTION_MSG:
                {
                    RMUserActionMsg uaMsg = new RMUserActionMsg();
                    uaMsg.fromMessage(msg);
                    this.rumService.updateMessage(uaMsg, mMsgUaLifecycle);
                    RLog.logTag('d', TAG, "ua message");
                    break;
                }
                case RMCrashMsg.CRASH_MSG:
                {
                    RLog.logTag('d', TAG, "crash message");
                    // A crash is not queued; it goes straight to handleCrash.
                    EumCrashMsg crashMsg = new EumCrashMsg();
                    crashMsg.fromMessage(msg);
                    this.rumService.handleCrash(crashMsg);
                    break;
                }
                case RMUserFlowMsg.USER_FLOW_MSG:
                {
                    RMUserFlowMsg flowMsg = new RMUserFlowMsg();
                    flowMsg.fromMessage(msg);
                    this.rumService.updateMessage(flowMsg, mMsgFlowLifeCycle);
                    RLog.logTag('d', TAG, "flow message");
                    break;
                }               
                case RMResourceUtilizationMsg.RESOURCE_UTILIZATION_MSG:
                {
                    RLog.logTag('d', TAG, "resource utilization message");
                    RMResourceUtilizationMsg resourceUtilizationMsg = new RMResourceUtilizationMsg();
                    resourceUtilizationMsg.fromMessage(msg);
                    // Resource utilization has its own update call and no queue argument.
                    this.rumService.updateResourceUtilizationMessage(resourceUtilizationMsg);
                    break;
                }
                case RMStopMsg.STOP_MSG:
                    // Stop and reopen read no payload from msg.
                    RLog.logTag('d', TAG, "stop message");
                    this.rumService.handleStop();
                    break;
                case RMReopenMsg.REOPEN_MSG:
                    RLog.logTag('d', TAG, "reopen message");
                    this.rumService.handleReopen();
                    break;
                default:
                    RLog.logTag('w', TAG, "unfamiliar message");
                    break;
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable keeps one malformed message from escaping handleMessage into the
            // Looper, so later messages are still processed.
            RLog.logTagWithException('e', TAG, e, "caught exception.");
        }
    }
}
