/*
 * Holds network messages in a static map keyed by user action id until that user action is
 * handled, then hands them on for sending. addNetworkMessage appends a message to the list for its
 * id and creates the list on first use. getNetworkMessagesForUserAction removes the whole list for
 * one user action, passes each message to RUMMonitorServiceAPI and then calls cleanUp. cleanUp
 * runs at most once per polling interval and drops lists that are empty or hold a message older
 * than the age limit. The map, the lock object and the last cleanup time are static, so all
 * callers share them.
 */
package com.hp.rum.mobile.useractions;

import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.RLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HybridNetworkCollector
{
    /**
     * Keyed by user action id. The values are plain ArrayLists, so lists are created, added to and
     * removed only while the synchronizer lock is held.
     */
    public static Map<Long, Collection<EummNetMessage>> collector =
    		new ConcurrentHashMap<Long, Collection<EummNetMessage>>();
    private static final Object synchronizer = new Object();
    /**
     * Wall-clock time in milliseconds of the last cleanup pass that actually ran.
     */
    private static long lastCleanUPTime = 0L;
    
    public static void addNetworkMessage(EummNetMessage msg)
    {
        long uaID = msg.getUaID();
        
        Collection<EummNetMessage> messages = null;
        
        // Lookup, insert and add share one lock with the removal of the list, so two messages for
        // a new id end up in the same list instead of one list replacing the other, and no message
        // is added to a list already taken for sending.
        synchronized (synchronizer) 
        {
        	messages = collector.get(uaID);
        	
            if (messages == null)
            {
                messages = new ArrayList<EummNetMessage>();
                collector.put(uaID, messages);
            }
            messages.add(msg);
		}
        
        RLog.log('d', "collecting network message %s for user action: %s", msg.getMsgId(), uaID);
    }
    
    public static void getNetworkMessagesForUserAction(UserAction userAction)
    {
        long id = userAction.getId();
        Collection<EummNetMessage> messages;
        synchronized (synchronizer)
        {
            // Removing the list instead of reading it gives this thread sole use of it. Messages
            // that arrive later for the same id start a new list, and cleanUp can no longer reach
            // this one.
            messages = collector.remove(id);
        }
        
        if (messages == null || messages.isEmpty())
        {
            RLog.log('d', "there are no network messages for user action: %s", id);
        }
        else
        {
            final long threadID = -1;
            
            for (EummNetMessage msg : messages)
            {
                // Each message is first updated with the user action and then passed to
                // updateServiceMsg under its own message id.
                RUMMonitorServiceAPI.updateMsgBeforeSending(threadID, userAction, msg);
                
                long msgId = msg.getMsgId();
                RLog.log('d', "sending network message %s related to user action id:%s", msgId, id);
                RUMMonitorServiceAPI.instance().updateServiceMsg(msgId, msg);
            }
        }
        
        // Cleanup runs after every lookup, whether or not messages were found; it reads the lists
        // that addNetworkMessage adds to.
        synchronized (synchronizer)
        {
            cleanUp();
        }
    }
    
    private static void cleanUp() {
        RLog.log('d', "called hybrid network cleanup");
        
        // With an empty map the pass is skipped and lastCleanUPTime is left unchanged.
        if (!collector.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            // Age limit for a message. For example, with a polling interval of 1000 ms and a
            // timeout of 5000 ms the limit is 7000 ms, so a message whose request time is 7001 ms
            // old causes its whole list to be dropped.
            long totalTime = RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL * 2 + RMSettings.USER_ACTION_TIMEOUT;
            
            // This throttles the pass: it runs only if more than one polling interval has passed
            // since the last pass that ran.
            if (currentTime - lastCleanUPTime > RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL) {
                RLog.log('d', "hybrid network cleanup is running");
                lastCleanUPTime = currentTime;
                Collection<Long> toRemove = new ArrayList<Long>();
                
                for(Map.Entry<Long, Collection<EummNetMessage>> entry : collector.entrySet()) {
                    Long userActionID = entry.getKey();
                    Collection<EummNetMessage> messages = entry.getValue();
                    
                    if (messages == null || messages.isEmpty()) {
                        toRemove.add(userActionID);
                        
                    } else {
                        // One stale message is enough to drop the list for that user action, so
                        // the loop stops at the first one it finds.
                        for (EummNetMessage msg : messages) {
                            if (currentTime - msg.getRequestTime() > totalTime) {
                                RLog.log('w', "network messages for user action %s have not been collected, they are being cleaned", userActionID);
                                toRemove.add(userActionID);
                                break;
                            }
                        }
                    }
                }
                
                for(Long userActionID : toRemove) 
                    collector.remove(userActionID);
                
            } else {
                RLog.log('d', "hybrid network cleanup is not running, not enough time has passed");
            }
        }
    }
}
