/*
 * Records user actions and the asynchronous work they start, so that each action's end time can
 * follow the last UI update caused by that work. One shared instance holds the live actions by id
 * and the pending async operations by object hash and by running thread. It also holds an
 * activity-name-to-action map and a stack of actions that were begun or reactivated while one was
 * current. beginUserAction and endCurrentActiveUserAction move the current action, and
 * startAsyncOperation, processAsyncOperation and endAsyncOperation link async objects to it
 * through their hash or thread, while the update methods add UI update times.
 * checkUserActionForTimeout prunes finished async trees, settles end times (trimming evenly
 * repeating updates) and, through killUserAction, hands finished actions to RUMMonitorServiceAPI
 * and clears their entries.
 */
package com.hp.rum.mobile.useractions;

import android.os.Message;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.uihooks.ActivityHooks;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.useractions.dataobjects.AsyncOperation;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.useractions.dataobjects.tracking.AsyncOperationTracking;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class UserActionsManager {



    /**
     * Lock used by killAll for its snapshot-and-clear and by checkUserActionForTimeout for its
     * whole scan, so a kill cannot empty the map in the middle of a scan. The synchronized methods
     * of this class lock the instance instead, which is a separate monitor.
     */
    private final Object synchronizer = new Object();
    /**
     * Live user actions keyed by id. Entries leave only through killUserAction or killAll, and
     * getAsyncOperationByRelatingRunningThread and checkUserActionFinished use membership here to
     * tell live actions from finished ones.
     */
    private ConcurrentHashMap<Long, UserAction> userActions = new ConcurrentHashMap<Long, UserAction>();
    /*
     * List of all pending async operations on threads
     */
    private ConcurrentHashMap<Thread, AsyncOperation> asyncOperationsByThreads = new ConcurrentHashMap<Thread, AsyncOperation>();
    /*
     * List of all pending async operations by ID (the hashcode of the async instance)
     */
    private ConcurrentHashMap<Integer, AsyncOperation> asyncOperationsById = new ConcurrentHashMap<Integer, AsyncOperation>();
    /**
     * Activity name, as built by ActivityHooks from context id and flags, mapped to the id of the
     * action that became current there; killUserAction deletes every entry that points to the
     * killed action.
     */
    private ConcurrentHashMap<String, Long> userActionsIdsByActivityName = new ConcurrentHashMap<String, Long>();
    /**
     * Holds UserAction objects pushed by beginUserAction and connectAsyncOperationToMainThread;
     * when it has more than one entry, a non-forced end pops just the top one and keeps the
     * current action running.
     */
    private Stack<UserAction> incomingUserActionsIds = new Stack<UserAction>();
    /**
     * Started on demand by beginUserAction whenever its status is STOPPED.
     */
    private UserActionManagerAgent agent = new UserActionManagerAgent();
    /*
     * Hold a reference to the UA (user action) that is reactive at this time to prevent concurrent UA problems
     */
    private UserAction currentActiveUserAction = null;
    /**
     * The action most recently ended; addNonConnectedAsync attaches unlinked async tracking to it
     * and cameraMicStarted falls back to it.
     */
    private UserAction lastActiveUserAction = null;
    /**
     * Set when a registered operation is processed on the main thread and cleared when an
     * operation ends there; updateCurrentAsyncOperationEndTime records UI updates on it.
     */
    private AsyncOperation currentAsyncOperation = null;
    /**
     * Hash code to widget context name, filled and read through the four item/widget methods near
     * the end of the class.
     */
    private Map<Integer, String> ItemsToWidget = new HashMap<Integer, String>();
    /**
     * Folds an action begun while another is current into that current action.
     */
    private UserActionMerger userActionMerger = new UserActionMerger();
    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed manager.
     */
    private static volatile UserActionsManager instance = null;

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private UserActionsManager()
    {

    }

    /**
     * Copies the stack into a new list, bottom entry first, so callers see a fixed snapshot
     * unaffected by later push or pop.
     */
    public Collection<UserAction> getIncomingUserActionsIds() {
        List<UserAction> elements = new ArrayList<UserAction>(incomingUserActionsIds);
        return elements;
    }

    public UserAction getCurrentActiveUserAction() {
        return currentActiveUserAction;
    }

    public AsyncOperation getCurrentAsyncOperation() {
        return currentAsyncOperation;
    }

    /**
     * Live view of the concurrent map; iteration is weakly consistent and may or may not show
     * actions added or killed meanwhile.
     */
    public Collection<UserAction> getUserActions() {
        return userActions.values();
    }

    /**
     * Returns the map itself, not a copy, so changes made by the caller change the manager's
     * state.
     */
    public ConcurrentHashMap<String, Long> getUserActionsIdsByActivityName() {
        return userActionsIdsByActivityName;
    }

    public UserAction getLastActiveUserAction() {
        return lastActiveUserAction;
    }

    /**
     * The map itself is returned; callers share it with processAsyncOperation and
     * endAsyncOperation.
     */
    public ConcurrentHashMap<Thread, AsyncOperation> getAsyncOperationsByThreads() {
        return asyncOperationsByThreads;
    }

    /**
     * The map itself is returned; it is the lookup every start, process and end call relies on.
     */
    public ConcurrentHashMap<Integer, AsyncOperation> getAsyncOperationsById() {
        return asyncOperationsById;
    }

    public UserActionManagerAgent getAgent() {
        return agent;
    }


    /**
     * Scans live actions for gesture "Launch" or "Reopen" and keeps the one with the latest start
     * time; the <= comparison lets a later-visited action win a tie. Example: Launch started at
     * 100 and Reopen at 250 gives the Reopen action; with no match the result is null.
     */
    public UserAction getLaunchReopenUserAction() {
        long currentMaxStartTime = Long.MIN_VALUE;
        UserAction lastUserAction = null;
        for (HashMap.Entry<Long, UserAction> userActionEntry : userActions
                .entrySet()) {
            UserAction userAction = userActionEntry.getValue();

            String gestureName = userAction.getGestureName();
            long startTime = userAction.getStartTime();
            if (gestureName != null
                    && (gestureName.equals("Launch") || gestureName
                            .equals("Reopen"))
                    && currentMaxStartTime <= startTime) {
                currentMaxStartTime = startTime;
                lastUserAction = userAction;
            }

        }
        return lastUserAction;
    }

    /**
     * Double-checked locking: the unlocked read avoids the monitor once the instance exists, and
     * the second check stops two racing threads from each creating one.
     */
    public static UserActionsManager getInstance() {
        if (instance == null) {
            synchronized (UserActionsManager.class) {
                if (instance == null) {
                    instance = new UserActionsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false both for an unknown hash and for an operation that has stopped processing, so
     * callers cannot tell the two cases apart.
     */
    public boolean isAsyncStillProcessing(int asyncOperationHash) {
        boolean isAsyncStillProcessing = false;

        AsyncOperation async = asyncOperationsById.get(asyncOperationHash);
        if (async != null) {
            isAsyncStillProcessing = async.isAsyncStillProcessing();
        }

        return isAsyncStillProcessing;
    }

    /*
     * removes all contexts, async operations, etc
     */
    public void killAll() {
        // Copies and clears the map under the lock, then kills each action after the lock is
        // released, so the per-action work (service calls, map cleanup) runs unlocked.
        Map<Long, UserAction> allUserActions = new HashMap<Long, UserAction>();
        synchronized (synchronizer) {
            allUserActions.putAll(userActions);
            userActions.clear();
        }

        for (HashMap.Entry<Long, UserAction> uaEntry : allUserActions
                .entrySet()) {
            UserAction userAction = uaEntry.getValue();
            RLog.log('d',
                    "killing user action: %s and setting its duration to zero",
                    userAction.toShortString());
            // Marked timed out with end equal to start, matching the log's zero duration;
            // killUserAction then reports and sends it.
            userAction.setTimedOut(true);
            userAction.setEndTime(userAction.getStartTime());
            killUserAction(userAction);
        }
        // These resets run also when no user actions are recorded.
        incomingUserActionsIds.clear();
        // Clearing both references means the next beginUserAction starts a fresh current action
        // instead of merging, and addNonConnectedAsync only logs until another action ends.
        lastActiveUserAction = null;
        currentActiveUserAction=null;

    }

    /**
     * Runs entirely under synchronizer. For each live action it flags a timeout, prunes finished
     * async children, and, once the action has no pending children or has timed out, settles its
     * end time from its UI update times; afterwards every action goes through
     * checkUserActionFinished.
     */
    public void checkUserActionForTimeout() throws Throwable {
        synchronized (synchronizer) {
            RLog.log('d',
                    "Check user action timeout triggered! %s pending activities",
                    userActions.size());
            Date now = new Date();
            for (UserAction ua : userActions.values()) {
                // Age is measured from the start time, so an action that keeps producing updates
                // still times out once USER_ACTION_TIMEOUT milliseconds have passed since it
                // began.
                long duration = now.getTime() - ua.getStartTime();

                if (duration  > RMSettings.USER_ACTION_TIMEOUT) {
                    RLog.log('w',
                            "User action %s has timed out! removing.",
                            ua.toShortString());
                    // Only flagged here; the action is ended and removed later by
                    // checkUserActionFinished.
                    ua.setTimedOut(true);
                    
                
                }
                RLog.log('d',
                        "Going to scan User Action: %s" + "with current time: %s for time out. User action structure:",
                        ua.toShortString(), ua.getEndTime());
                ua.printStructuredTree();
                
                // A direct child is dropped from the manager maps and from the action's own
                // children once its whole subtree counts as finished; the check also pushes the
                // child's update times up to the action.
                Iterator<Map.Entry<Integer, AsyncOperation>> iter = ua.getChildrenIterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, AsyncOperation> next = iter.next();
                    AsyncOperation asyncOperationChild = next.getValue();
                    
                    if (checkDescendantsAsyncOperationsFinished(asyncOperationChild)) {
                        removeAsyncOperationFromUAManagerMaps(asyncOperationChild);
                        iter.remove();
                    }
                }
                
                ConcurrentSkipListSet<Long> lastUiUpdates = ua.getLastUiUpdates();
                RLog.log('d',  " user action temp operations update time: " + lastUiUpdates.toString());

                // An action that has not timed out and still has pending children keeps its
                // current end time until its work is done.
                if (!ua.isTimedOut() && !ua.getChildren().isEmpty()) {
                    continue;
                }
                
                
                // With no recorded UI updates, the end time is left as it was.
                if (lastUiUpdates.size() > 0) {
                    
                    // The descending pass keeps at most the three most recent update times as the
                    // first baseline for the pattern test.
                    TreeSet<Long> repetitiveOperationsSuspects = new TreeSet<Long>();
                    
                    // Get back recent values for checking for pattern
                    int i = 0;
                    Iterator<Long> descendingIterator = lastUiUpdates.descendingIterator();
                    while (descendingIterator.hasNext()) {
                        Long updateTime = descendingIterator.next();
                        if (i < 3) {
                            repetitiveOperationsSuspects.add(updateTime);
                        }
                        i++;
                    }
                    
                    // Fewer than three times give fewer than two gaps, too few for a pattern, so
                    // the latest update becomes the end time.
                    if (repetitiveOperationsSuspects.size() < 3) {
                        long oldDuration = ua.getDuration();
                        
                        ua.updateEndTime(lastUiUpdates.last());
                        
                        long newDuration = ua.getDuration();
                        RLog.log('d',
                                "userAction(%s) new time: old:%s new:%s durationDiff:%s", ua.getId(),
                                oldDuration, newDuration, newDuration - oldDuration);
                        // There are not enough update times 
                        continue;
                    }
                    
                    // Receives the average gap that isFixedPattern computes.
                    CalculationMeasurements calculationMeasurements = new CalculationMeasurements();
                    // Evenly spaced recent updates are treated as a repeating activity, and the
                    // end time is moved back to where the run began. Example: updates 1000, 1900,
                    // 2000, 2100, 2200 with average gap 100 (if the thresholds pass) give 1900 as
                    // fitting and added to the baseline, then 1000 as the first deviation, so the
                    // end time becomes 1000.
                    if (isFixedPattern(repetitiveOperationsSuspects, calculationMeasurements)) {
                        long previousItem = lastUiUpdates.last();
                        boolean firstRun = true;
                        boolean userActionTimeUpdated = false;
                        long candidateUpdateTime = 0;
                        boolean updateTimeSkipped = false;
                        boolean addMoreTimesToStatisticsBaseline = true;
                        
                        // The average is a long, so this is integer division before widening: an
                        // average of 100 allows a deviation of 20, and after a baseline update
                        // 100/6 allows 16.
                        double maxDeviation = calculationMeasurements.getAverageOfDiffs() / 5;
                        // Lets run backwards over tree set of lastUiUpdates
                        descendingIterator = lastUiUpdates.descendingIterator();
                        while (descendingIterator.hasNext()) {
                            if (firstRun) {
                                // The newest time is skipped because it already serves as
                                // previousItem, the right end of the first gap.
                                descendingIterator.next();
                            }
                            firstRun = false;
                            Long updateTime = descendingIterator.next();
                            RLog.log('d',  "CALC: %s max deviation: %s",Math.abs(previousItem - updateTime - calculationMeasurements.getAverageOfDiffs()), maxDeviation);
                            // Deviation is how far this gap (newer time minus this time) is from
                            // the average gap; 2100 to 1900 against an average of 100 deviates by
                            // 100.
                            if (Math.abs(previousItem - updateTime - calculationMeasurements.getAverageOfDiffs()) > maxDeviation) {
                                // If this is not the first time we encounter deviation - set this as user action update time and exit
                                
                                if (updateTimeSkipped) {
                                    ua.updateEndTime(candidateUpdateTime);
                                    userActionTimeUpdated = true;
                                    break;
                                }
                                else {
                                    // If this is the first time then mark candidate as a suspect and start looking for another 
                                    // update time that fits the pattern.
                                    updateTimeSkipped = true;
                                    // After a first deviation the baseline stops growing for the
                                    // rest of the scan, even if later gaps fit again.
                                    addMoreTimesToStatisticsBaseline = false;
                                    candidateUpdateTime = updateTime;
                                }
                            }
                            else {
                                // fits deviation of measurements:
                                // If it's not in the suspects then resume the normal update
                                if (!repetitiveOperationsSuspects.contains(updateTime)) {
                                    updateTimeSkipped = false;
                                    candidateUpdateTime = 0;
                                    if (addMoreTimesToStatisticsBaseline) {
                                        repetitiveOperationsSuspects.add(updateTime);
                                        RLog.log('d',  "new suspects: " + repetitiveOperationsSuspects.toString());
                                        // Only the refreshed average is used here, not the boolean
                                        // result, and the tolerance tightens to a sixth of it.
                                        isFixedPattern(repetitiveOperationsSuspects, calculationMeasurements);
                                        maxDeviation = calculationMeasurements.getAverageOfDiffs() / 6;
                                    }
                                }
                            }
                            previousItem = updateTime;
                        }
                        
                        // Reached when the scan ran out without a second deviation; a pending
                        // candidate is used, or the oldest update when every gap fit.
                        if (!userActionTimeUpdated) {
                            if (candidateUpdateTime == 0) {
                                // All values fit the pattern 
                                candidateUpdateTime = lastUiUpdates.first();
                            } 
                            RLog.log('d',  " user action actual time: " + candidateUpdateTime);
                            ua.updateEndTime(candidateUpdateTime);
                        }
                    }
                    else {
                        // Uneven updates mean no repeating activity, so the latest update becomes
                        // the end time.
                        long oldDuration = ua.getDuration();
                        
                        ua.updateEndTime(lastUiUpdates.last());
                        
                        long newDuration = ua.getDuration();
                        RLog.log('d',
                                "userAction(%s) new time: old:%s new:%s durationDiff:%s", ua.getId(),
                                oldDuration, newDuration, newDuration - oldDuration);
                    }
                }
            }

            // Iterates a copy because checkUserActionFinished can remove actions from the map
            // through killUserAction.
            List<UserAction> userActionsClone = new ArrayList<UserAction>(userActions.values());
            
            for (UserAction ua : userActionsClone) {
                checkUserActionFinished(ua);
            }
        }
    }

    public UserAction getUserActionByID(long userActionID) {

        return userActions.get(userActionID);

    }
    
    /**
     * Finds the operation registered for the given object's hash and attaches a new operation
     * keyed by a random UUID to that operation's action, with startTime and a single UI update at
     * endTime, so the action sees a completed piece of work. The new operation is not put into
     * asyncOperationsById, so it is reachable only through the action.
     */
    public void addAsyncOperationFromHybrid(Object existingAsyncObject, long startTime, long endTime) {

        AsyncOperation asyncOperation = asyncOperationsById.get(existingAsyncObject.hashCode());
        if (asyncOperation != null) {
            UserAction userAction = asyncOperation.getUserAction();
            AsyncOperation randomAsyncOperation = new AsyncOperation(UUID.randomUUID(), Thread.currentThread());
            userAction.relateAsyncOperation(randomAsyncOperation);
            randomAsyncOperation.increaseCounter();
            randomAsyncOperation.setStartTime(startTime);
            randomAsyncOperation.addUiUpdateTime(endTime);
            RLog.log('d', "updating UA %s with async %s duration %s", userAction.getId(),randomAsyncOperation.getId(), endTime-startTime);
            
        } else {
            RLog.log('w', "Unable to find async operation %s to connect this hybrid reporting to", existingAsyncObject.hashCode());
        }
    }

    /**
     * Links an async object to an action chosen by id instead of the current one; the operation
     * returned by relateAsyncOperation is the one stored by id. An unknown or already killed id
     * only logs a warning.
     */
    public void createAsyncForSpecificUserAction(Object asyncObject, long userActionID) {
        RLog.log('d', "creating and connecting async: %s to specific user action: %s", asyncObject.hashCode(),userActionID);
        UserAction userAction = userActions.get(userActionID);
        if (userAction != null) {
            RLog.log('d', "async: %s was connected to user action: %s", asyncObject.hashCode(),userActionID);

            AsyncOperation ao = new AsyncOperation(asyncObject, Thread.currentThread());
            ao.increaseCounter();
            ao = userAction.relateAsyncOperation(ao);
            asyncOperationsById.put(ao.getId(), ao);
        } else {
            RLog.log('w', "Unable to find user action: %s", userActionID);

        }

    }

    /**
     * Depth-first: children whose subtrees finished are unlinked from this operation and the maps
     * before this operation is judged, so any operation with children left returns false. A leaf
     * has an incremental timeout when its newest UI update is older than OPERATION_TIMEOUT and a
     * total timeout when its user action timed out.
     */
    private boolean checkDescendantsAsyncOperationsFinished(AsyncOperation asyncOperation) {
        if (asyncOperation.hasChildren()) {
            Iterator<Map.Entry<Integer, AsyncOperation>> iter = asyncOperation.getChildrenIterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, AsyncOperation> next = iter.next();
                AsyncOperation asyncOperationChild = next.getValue();
                
                if (checkDescendantsAsyncOperationsFinished(asyncOperationChild)) {
                    iter.remove();
                    removeAsyncOperationFromUAManagerMaps(asyncOperationChild);
                }
            }
        }
        
        if (!asyncOperation.hasChildren()) {
            if (!asyncOperation.getLastUiUpdates().isEmpty()) {
                RLog.log('i', "AsyncOperation: %s, UI updates: %s, Start time: %s",asyncOperation.getId(), asyncOperation.getLastUiUpdates().toString(),asyncOperation.getStartTime());
            }
            boolean isIncrementalTimedOut = (!asyncOperation.getLastUiUpdates().isEmpty() &&
                    System.currentTimeMillis() - asyncOperation.getLastUiUpdate() > RMSettings.OPERATION_TIMEOUT);
            boolean isTotalTimedOut = asyncOperation.getUserAction().isTimedOut();


            // On a total timeout without an incremental one the leaf is dropped without passing on
            // its times, except for android.os.Message operations, which fall through to
            // propagation.
            if (isTotalTimedOut && !isIncrementalTimedOut && !Message.class.getName().equals(asyncOperation.getAsyncObjectInstanceInformation().getClassName())) {
                RLog.log('i', "AsyncOperation: %s has reached total time(%s) out and didn't reach incremental time out(%s), ignoring!!!",asyncOperation.toString(), RMSettings.USER_ACTION_TIMEOUT, RMSettings.OPERATION_TIMEOUT);
                return true;

            }
            // Each set of update times contributes one time: the earliest for a repetitive
            // operation, the latest otherwise. A top-level operation adds it to its user action's
            // update times, and a nested one adds it to its parent operation after bumping the
            // parent's counter.
            if (isTotalTimedOut || isIncrementalTimedOut) {

                if (!asyncOperation.getLastUiUpdates().isEmpty()) {

                    for (SortedSet<Long> lastUiUpdates : asyncOperation.getLastUiUpdates().values()) {
                        Long timeToPropagate;
                        if (!AsyncOperation.isRepetitiveOperation(asyncOperation, lastUiUpdates)) {
                            timeToPropagate = lastUiUpdates.last();
                            
                        } else {
                            timeToPropagate = lastUiUpdates.first();
                        }
                        if (asyncOperation.getParent() == null) {
                            UserAction userAction = asyncOperation.getUserAction();
                            long userActionStartTime = asyncOperation.getUserAction().getStartTime();
                            long oldDuration = 0;
                            if (userAction.getLastUiUpdates().size() > 0) {
                                oldDuration = userAction.getLastUiUpdates().last() - userActionStartTime;
                            }
                            userAction.addUpdateTime(timeToPropagate);
                            long newDuration = userAction.getLastUiUpdates().last() - userActionStartTime;
                            RLog.log('i',
                                    " Propagating time to user action: %s old duration: %s new duration: %s",
                                    timeToPropagate,
                                    oldDuration, newDuration); 
                        } else {
                            long oldDuration = 0;
                            if (asyncOperation.getParent().getLastUiUpdates().size() > 0) {
                                oldDuration = asyncOperation.getParent().getLastUiUpdate() - asyncOperation.getStartTime();;
                            }
                            asyncOperation.getParent().increaseStartSCounter();
                            asyncOperation.getParent().addUiUpdateTime(timeToPropagate);
                            long newDuration = asyncOperation.getParent().getLastUiUpdate() - asyncOperation.getStartTime();
                            RLog.log('i', " Propagating time: %s, to asyncOperation: %s old duration: %s new duration: %s", timeToPropagate,
                                    asyncOperation.getParent().toString(), oldDuration, newDuration);
                        }

                    }
                }
                // Returns true on either timeout even when there were no updates to pass on; a
                // leaf with no updates and neither timeout returns false and stays pending.
                return true; //operations timed out
            }
        }
        return false;
    }

    /**
     * Takes the gaps between consecutive sorted times, their integer mean and population standard
     * deviation, and calls the times fixed when the deviation is below an eighth of the mean and
     * below STD_THRESHOLD and the mean exceeds PATTERN_AVERAGE_DIFF_THRESHOLD. The mean is written
     * into calcMesure whatever the result. Example: gaps 90 and 110 give mean 100, squared sum
     * 200, 200/2 = 100, deviation 10, which is under 100/8 = 12.
     */
    public static boolean isFixedPattern(SortedSet<Long> lastUiUpdates, CalculationMeasurements calcMesure) {
        List<Long> lastUiUpdatedDiff = new ArrayList<Long>(lastUiUpdates.size() - 1);
        long max = 0;
        long previousItem = lastUiUpdates.iterator().next();
        boolean firstTime = true;
        for (Long currentItem : lastUiUpdates) {
            if (!firstTime) {
                lastUiUpdatedDiff.add(currentItem - previousItem);
                previousItem = currentItem;
            }
            firstTime = false;

        }
        long sum = 0;
        for (Long updateTime : lastUiUpdatedDiff) {
            sum += updateTime;
        }

        // Integer division: gaps 100 and 101 give an average of 100.
        long average = sum / lastUiUpdatedDiff.size();

        sum = 0;
        max = 0;
        for (Long updateTimeDiff : lastUiUpdatedDiff) {

            max = Math.max(updateTimeDiff, max);
            sum = (long) (sum + Math.pow((updateTimeDiff - average), 2));

        }

        // The sum is divided as a long before the square root, so fractional variance is dropped.
        double standardDeviation = Math.sqrt(sum / lastUiUpdatedDiff.size());
        RLog.log('i', " average of diff: %s, standardDeviation: %s", average, standardDeviation);

        if (calcMesure != null) {
            calcMesure.setAverageOfDiffs(average);
        }
        boolean fixedPattern = false;
        if (standardDeviation < average / 8 && standardDeviation < RMSettings.STD_THRESHOLD 
                && average > RMSettings.PATTERN_AVERAGE_DIFF_THRESHOLD) {
            fixedPattern = true;
        }
        RLog.log('d',  "is fixed pattern: " + fixedPattern);
        return fixedPattern;
    }

    /**
     * Reads the field once so that the null check and the update use the same operation even if
     * another thread clears the field meanwhile; durations are computed only for the debug log.
     */
    public void updateCurrentAsyncOperationEndTime(long newEndTime) {
        AsyncOperation temp = currentAsyncOperation;
        if (temp != null) {
            if (SystemHelpers.isDebug()) {
                long oldDuration = 0;

                if (temp.getUiUpdatesOfCurrentRun() != null && temp.getUiUpdatesOfCurrentRun().size() > 0) {
                    oldDuration = temp.getUiUpdatesOfCurrentRun().last() - temp.getStartTime();

                }
                long newDuration = newEndTime - temp.getStartTime();

                RLog.log('d',
                        "A change in the UI has been detected, related to ua: %s, updating time of async operation: %s (old duration: %s new duration: %s) durationDiff: %s userActionPossibleUpdate: %s",
                        temp.getUserAction().toShortString(), temp.toString(), oldDuration, newDuration,
                        newDuration - oldDuration, newEndTime-temp.getUserAction().getStartTime());
            }

            temp.addUiUpdateTime(newEndTime);

        } else {
            Thread currentThread = Thread.currentThread();
            RLog.log('d',
                    "A change in the UI has been detected, but it's not related to any user action. threadId=%s",
                    currentThread.getId());
        }

    }

    /**
     * Sets the end time of a live action picked by id and returns false when the id is unknown or
     * the action was already killed.
     */
    public boolean updateUserActionEndTimeByID(long newEndTime, long userActionID) {
        boolean updated = false;
        UserAction userAction = userActions.get(userActionID);

        if (userAction != null) {
            long oldDuration = userAction.getEndTime() - userAction.getStartTime();
            long newDuration = newEndTime - userAction.getStartTime();

            RLog.log('d',
                    "Javascript UI change was detected, updating time of user action: %s (old duration: %s new duration: %s) durationDiff: %s",
                    userAction.toShortString(), oldDuration, newDuration,
                    newDuration - oldDuration);

            userAction.updateEndTime(newEndTime);
            updated = true;
        }

        return updated;
    }

    /**
     * The field is read once into temp for the same reason as in
     * updateCurrentAsyncOperationEndTime; without a current action the update is only logged.
     */
    public void updateCurrentActiveUserActionEndTime(long newEndTime) {
        UserAction temp = currentActiveUserAction;
        if (temp != null) {
            long oldDuration = temp.getEndTime() - temp.getStartTime();
            long newDuration = newEndTime - temp.getStartTime();

            RLog.log('d',
                    "A change in the UI has been detected, updating time of user action: %s (old duration: %s new duration: %s) durationDiff: %s",
                    temp.toShortString(), oldDuration, newDuration,
                    newDuration - oldDuration);

            temp.updateEndTime(newEndTime);
        } else {
            Thread currentThread = Thread.currentThread();
            RLog.log('d',
                    "A change in the UI has been detected, but it's not related to any user action. threadId=%s",
                    currentThread.getId());
        }

    }



    public boolean isUserActionInProcess() {

        return (currentActiveUserAction != null);
    }

    /**
     * True when any live action has gesture "Launch"; killed actions no longer count, since they
     * have left the map.
     */
    public boolean checkAlreadyLaunched()
    {
        boolean launched=false;
        for (ConcurrentHashMap.Entry<Long, UserAction> entry:userActions.entrySet())
        {
            UserAction userAction;
            userAction=entry.getValue();
            if (userAction.getGestureName().equals("Launch"))
            {
                launched=true;
                break;
            }
        }
        return launched;
    }
    
    /**
     * The action is always pushed on the stack. When another action is current, the new one is
     * merged into it and is neither registered by id nor made current, so it lives only on the
     * stack. Otherwise it becomes current, is registered, starts tracking, is recorded for its
     * activity and updates the screen context.
     */
    public void beginUserAction(UserAction userAction) throws Throwable {
        RLog.log('d', "Enter, userAction=%s",userAction);
        
        RLog.log('d', "Begin user action $$, userAction=%s stack=%s",userAction.toShortString(), incomingUserActionsIds.size());
        if (agent.getStatus() == UserActionManagerAgent.Status.STOPPED) {
            agent.start();
        }
        
        RLog.log('d', "There are %s user activity started in list (will be %s)", incomingUserActionsIds.size(), incomingUserActionsIds.size()+1);
        
        incomingUserActionsIds.push(userAction);
        
        if (currentActiveUserAction != null) {
            RLog.log('i', "There is a pending current active user action in process: %s", currentActiveUserAction.toShortString());
            userActionMerger.merge(currentActiveUserAction, userAction);
            userAction.mergeTracking();
        } else {

            userActionsIdsByActivityName.put(ActivityHooks.getActivityNameWithRespectToFlags(
            		userAction.getContextId(), userAction.getFlags()), userAction.getId());
           
            RLog.log('i', "UserAction set to active: %s", userAction.toString());
            RLog.log('d', "UserActionStart=> %s, %s, %s, %s, %s, %d - (%d) ", userAction.getContextName(), userAction.getGestureName(), userAction.getControlType(), userAction.getControlName(), userAction.getGestureProps(), userAction.getEndTime() - userAction.getStartTime(), userAction.getId());
            currentActiveUserAction = userAction;
            userActions.put(userAction.getId(), userAction);      
            userAction.beginTracking();
            ScreenContextManager.getInstance().updateScreenContextFromUserAction(userAction);
        }
    }

    /**
     * Non-forced end: with stacked actions only the top one is popped.
     */
    public void endCurrentActiveUserAction() throws Throwable {
        endCurrentActiveUserAction(false);
    }

    /**
     * With more than one stacked action and no force, the top one is ended and popped and the
     * current action stays. Otherwise the stack is cleared and the current action ended. Example:
     * begin A, then begin B while A is current gives stack [A, B]; the first end pops B, the
     * second ends A.
     */
    public synchronized void  endCurrentActiveUserAction(boolean forceEnd) throws Throwable {
        if (currentActiveUserAction == null) {

            RLog.log('d',
                    "End user action invoked , but there was no active user action, last user action was: %s, Printing stack trace:",
                    lastActiveUserAction == null ? " No previous user action" : lastActiveUserAction.toShortString());

            return;
        }
        RLog.log('d', "End user action $$, userAction=%s stack=%s",currentActiveUserAction.toShortString(), incomingUserActionsIds.size());

        if (incomingUserActionsIds.size() > 1 && !forceEnd) {
            UserAction ua = incomingUserActionsIds.peek();
            ua.endUserAction();

            lastActiveUserAction = ua;

            RLog.log('d', "There are %s user activity started in list, poping up activity %s",
                    incomingUserActionsIds.size(), ua.toShortString());
            incomingUserActionsIds.pop();
        } else {
            incomingUserActionsIds.clear();
            RLog.log('i', "User action %s stopped being active. ",
                    currentActiveUserAction.toShortString());

            lastActiveUserAction = currentActiveUserAction;
            currentActiveUserAction.endUserAction();
            currentActiveUserAction = null;
        }
    }
    
    /**
     * Creates an already started and processing operation for newHashObject and links it through
     * the operation registered for objectWaitingOn. On the main thread it joins the notifier's
     * action directly and reactivates that action; on another thread it becomes the notifier's
     * child and this thread maps to it. Without a registered notifier or action it is tracked as
     * unlinked on the last action.
     */
    public void startAsyncAndProcessFromAnotherThread(Object objectWaitingOn, Object newHashObject) {
        AsyncOperation ao;
        Thread currentThread = Thread.currentThread();

        ao = new AsyncOperation(newHashObject,currentThread);
        ao.startAsync();
        ao.processAsync();
        RLog.log('d', "Enter AsyncOp: %s", ao.toString());
        
        
        AsyncOperation notifierAsyncOperation = asyncOperationsById.get(objectWaitingOn.hashCode());
        if (notifierAsyncOperation != null) {
            UserAction ua = notifierAsyncOperation.getUserAction();
            if (ua != null) {
                Thread notifierOriginThread = notifierAsyncOperation.getRunningThread();

                RLog.log('i', "AsyncOp was created on thread: %s that is connected to ua: %s, relating async(id): %s", 
                        notifierOriginThread.getName() + " " +notifierOriginThread.getId(), ua.toShortString(), 
                        ao.getId());
                

                if (SystemHelpers.isMainThread(currentThread)) {
                    ao = ua.relateAsyncOperation(ao);
                    connectAsyncOperationToMainThread(ao);
                } else {
                    notifierAsyncOperation.addChild(ao);
                    ao.setParent(notifierAsyncOperation);
                    ao.setUserAction(notifierAsyncOperation.getUserAction());
                    asyncOperationsByThreads.put(currentThread, ao);
                }

                asyncOperationsById.put(ao.getId(), ao);
                
               
                return;
            }

       
        }
        RLog.log('d', "AsyncOp id: %s was not connected to any UA", ao.getId());
        addNonConnectedAsync(ao.getAsyncOperationTracking()); 
    }

    /**
     * Ignored packages return false immediately. The new operation joins the given action only
     * when that action's UI thread is the current thread. Otherwise, on a background thread, it
     * nests under the operation already running on this thread if that operation's action is still
     * live. Returns true only when a link was made.
     */
    public boolean startAsyncOperation(Object asyncOperationObject, UserAction userAction) {
        AsyncOperation ao;
        boolean handled=false;
        Thread currentThread = Thread.currentThread();
        if (AsyncOperation.isIgnoredAsync(new AsyncOperation.AsyncObjectInstanceInformation(asyncOperationObject))) {
            RLog.log('d', "Package %s is defined to be ignored", asyncOperationObject.getClass().getPackage().getName());
            return handled;
        }
        ao = new AsyncOperation(asyncOperationObject,currentThread);
        ao.increaseCounter();
        ao.startAsync();
        RLog.log('d', "Enter AsyncOp: %s", ao.toString());

        if (userAction != null && userAction.getUiThread()==ao.getRunningThread()) {
            RLog.log('d', "There is active user action(id)  %s , relating async(id) %s to it", userAction.getId(), ao.getId());
             ao = userAction.relateAsyncOperation(ao);
            asyncOperationsById.put(ao.getId(), ao);
            handled = true;
        } else {

            RLog.log('d', "No active user action , searching in pending...");
            AsyncOperation relatedAsyncOperation = null;
            
            RLog.log('d', "Checking if current thread is main... ao = %s", ao.toString());

            if (!SystemHelpers.isMainThread(currentThread)) {
                //if the event is coming from background thread check if it's 
                //connected to a running thread of an async.
                RLog.log('d', "Current thead is not main - checking for related threads ao=%s", ao.toString());

                relatedAsyncOperation = getAsyncOperationByRelatingRunningThread(currentThread);
            }

            if (relatedAsyncOperation != null) {
                RLog.log('i', "AsyncOp was created on thread: %s that is connected to ua: %s, relating async(id): %s", 
                        currentThread.getName() + " " +currentThread.getId(), relatedAsyncOperation.getUserAction().toShortString(), 
                        ao.getId());
                ao.setParent(relatedAsyncOperation);
                ao.setUserAction(relatedAsyncOperation.getUserAction());
                relatedAsyncOperation.addChild(ao);
                asyncOperationsById.put(ao.getId(), ao);
                handled = true;
            } else {
                RLog.log('d', "AsyncOp id: %s was not connected to any UA", ao.getId());
                addNonConnectedAsync(ao.getAsyncOperationTracking());
            }

        }
       
        return handled;
    }
    
    public boolean startAsyncOperation(Object asyncOperationObject) {
        
        // Uses whatever action is current at call time, which may be null.
        return startAsyncOperation(asyncOperationObject,currentActiveUserAction);

    }

    /**
     * Unlinked async tracking is attached to the most recently ended action; before any action has
     * ended it is only logged.
     */
    public void addNonConnectedAsync(AsyncOperationTracking asyncOperationTracking) {

        if (lastActiveUserAction != null) {
            lastActiveUserAction.addNonConnectedAsyncs(asyncOperationTracking);

        } else {
            RLog.log('w', "Unable to track async object hash: %s - the lastUserAction is null", asyncOperationTracking.getHash());

        }

    }


    /**
     * Called when async work begins running. An object with no registered hash is marked
     * processing, recorded on the last action and otherwise ignored. A registered one, on the main
     * thread, becomes the current operation and reactivates its action; on another thread it moves
     * to the current thread, which then maps to it.
     */
    public void processAsyncOperation(Object asyncOperationObject) {
        final AsyncOperation ao;
        Thread currentThread = Thread.currentThread();
        
        ao = new AsyncOperation(asyncOperationObject,currentThread);
        RLog.log('d', "Enter asyncOperationObject=%s" , ao.toString());
        
        AsyncOperation.AsyncObjectInstanceInformation asyncObjectInstanceInformation = ao.getAsyncObjectInstanceInformation();
        
        if (AsyncOperation.isIgnoredAsync(ao.getAsyncObjectInstanceInformation())) {
            RLog.log('d', "Package %s is defined to be ignored", asyncObjectInstanceInformation.getPackageName());
            return;
        }

        if (!asyncOperationsById.containsKey(asyncObjectInstanceInformation.getHashCode())) {
            ao.processAsync();
            addNonConnectedAsync(ao.getAsyncOperationTracking());
            
            if (SystemHelpers.isMainThread(currentThread)) {
                //problem situation
                RLog.log('d', "AsyncOp=%s is not related to any ua and is trying to update ui, ignoring!", ao.getId());
            } else {

                RLog.log('d', "AsyncOp=%s is not connected to any ua and not proccesing ui thread, ignoring...", ao.getId());

                if (RMSettings.D3_CAPTURE_MODE) {
                    DebugBridge.D3Validator_reportClientAction(0, currentThread.getId(), System.currentTimeMillis(),0 );
                }
            }
            return;
        }

        AsyncOperation registeredOperation = asyncOperationsById.get(asyncObjectInstanceInformation.getHashCode());
        // registeredOperation is non-null here because the containsKey check above returned early
        // for unknown hashes.
        if (RMSettings.D3_CAPTURE_MODE) {
            DebugBridge.D3Validator_reportClientAction(registeredOperation.getUserAction().getId(), currentThread.getId(), System.currentTimeMillis(),0 );
        }
        
        RLog.log('d', "Processing AsyncOp=%s ," , registeredOperation.toString());
        
        registeredOperation.processAsync();

        if (SystemHelpers.isMainThread(currentThread)) {
            currentAsyncOperation = registeredOperation;
            connectAsyncOperationToMainThread(registeredOperation);
        } else {
            Thread oldThread = registeredOperation.getRunningThread();
            RLog.log('d', "Changing thread for ao: " + registeredOperation.toString() 
                    + " from " + oldThread.getId() + " to " + currentThread.getId());
            registeredOperation.setRunningThread(currentThread);
            
            asyncOperationsByThreads.put(currentThread, registeredOperation);
        }
    }

    /**
     * Replaces the current action with the operation's action without ending the previous one and
     * pushes it, so a later non-forced end pops it while more than one entry remains.
     */
    private void connectAsyncOperationToMainThread(final AsyncOperation ao) {

        RLog.log('d', "Begin user action $$, userAction=%s stack=%s",
                ao.getUserAction().toShortString(),
                incomingUserActionsIds.size());
        
        RLog.log('i',"User action %s is set back to active! (user actions in stack: %s)",
                ao.getUserAction().toShortString(), incomingUserActionsIds.size());
        RLog.log('d', "ao=%s, ao.ua=%s", ao , ao.getUserAction());

        
        currentActiveUserAction = ao.getUserAction();
        incomingUserActionsIds.push(currentActiveUserAction);
        RLog.log('i', "%s User actions in incomingUserActions stack", incomingUserActionsIds.size());
    }

    /**
     * Accepts either the async object or its prebuilt instance information. Unknown objects only
     * produce debug tracking. For a known one the operation is ended and its counter lowered; on
     * the main thread the current operation is cleared and the current action ended non-forced,
     * popping the entry pushed when it was reactivated. Once the operation stops processing, its
     * thread entry goes away; it leaves the id map only for Message objects or when flagged by
     * setAsyncForRemovalOnEnd.
     */
    public void endAsyncOperation(Object asyncOperationObject) throws Throwable {

        Thread currentThread = Thread.currentThread();
        AsyncOperation.AsyncObjectInstanceInformation asyncObjectInstanceInformation;
        if (asyncOperationObject instanceof AsyncOperation.AsyncObjectInstanceInformation) {
            asyncObjectInstanceInformation = (AsyncOperation.AsyncObjectInstanceInformation)asyncOperationObject;
        } else {
            asyncObjectInstanceInformation = new AsyncOperation.AsyncObjectInstanceInformation(asyncOperationObject);
        }

        RLog.log('d', "Enter asyncOperationObject=%s thread=%s id=%s",
                asyncObjectInstanceInformation.getHashCode(),
                currentThread.getName(), currentThread.getId());

        if (AsyncOperation.isIgnoredAsync(asyncObjectInstanceInformation)) {
            RLog.log('d', "Package %s is defined to be ignored", asyncObjectInstanceInformation.getPackageName());
            return;
        }

        UserAction ua = getUserActionByThreadObject(asyncObjectInstanceInformation);
        if (ua == null) {
            
            if (RMSettings.D3_CAPTURE_MODE) {
                DebugBridge.D3Validator_reportClientAction(0, currentThread.getId(), 0,System.currentTimeMillis() );
            }
            RLog.log('d',
                    "No user actions are associated with thread object : "
                            + asyncObjectInstanceInformation.getHashCode());

            generateEndAsyncTracking(asyncOperationObject);

            return;
        }
        
        if (RMSettings.D3_CAPTURE_MODE) {
            DebugBridge.D3Validator_reportClientAction(ua.getId(), currentThread.getId(), 0,System.currentTimeMillis() );
        }

        final AsyncOperation ao = asyncOperationsById.get(asyncObjectInstanceInformation.getHashCode());
        if (ao != null) {
            ao.endAsync();
            ao.decreaseCounter();
            
            RLog.log('d', "Found user action: %s associated with AsyncOP: %s", ua.getId(), ao.toString());

            if (SystemHelpers.isMainThread(currentThread)) {
                currentAsyncOperation = null;
                RLog.log('i',
                        "AsyncOp(AsyncTask)(id)=%s is trying to update UI (on the main thread), duration of UA:%s isn't being updated",
                        ao.getId(), ao.getUserAction().toShortString());
                endCurrentActiveUserAction();
            }

            // Counter-based check: nested start/end pairs on the same object keep it processing
            // until the outermost end.
            if (!ao.isAsyncStillProcessing()) {


                RLog.log('d', "DeAttach thread=%s id=%s", currentThread.getName(), currentThread.getId());

                asyncOperationsByThreads.remove(currentThread);

                //if an ao is removed too early it will cause us to lose
                //the UA and any async or thread operation that 
                //were connected to this ao will not be connected to UA
                if (asyncOperationObject instanceof Message) {
                    AsyncOperation removedAsync = asyncOperationsById.remove(asyncOperationObject.hashCode());
                    if (removedAsync != null) {
                        RLog.log('d',"Detaching asyncOperationObject=%s of type Message from ua:%s: as it can be reused", asyncOperationObject.hashCode(),
                                removedAsync.getUserAction().getId());
                    }
                }

                if (ao.isRemoveOnEnd()) {
                    RLog.log('d', "removing ao=%s, it's set to be removed on endAsync", ao.getId());
                    asyncOperationsById.remove(ao.getId());
                }
            }
        } else {
            RLog.log('w', "AsyncOperation is null, this might be ok or it might indicate a problem.");
            generateEndAsyncTracking(asyncOperationObject);
        }
    }

    /**
     * A tracking record for an end without a matching start is produced only in debug builds.
     */
    private void generateEndAsyncTracking(Object asyncOperationObject) {
        if (SystemHelpers.isDebug()) {
            AsyncOperationTracking asyncOperationTracking = new AsyncOperationTracking(asyncOperationObject);
            asyncOperationTracking.endAsync();
            addNonConnectedAsync(asyncOperationTracking);
        }
    }

    /**
     * Linear scan by thread id; with several matching threads the first one in map iteration order
     * decides, and null comes back when none matches.
     */
    public UserAction getUserActionByRelatingRunningThread(long threadId) {
        UserAction userAction = null;
       
        for (HashMap.Entry<Thread, AsyncOperation> entry : asyncOperationsByThreads.entrySet())
        {
            Thread key = entry.getKey();
            if (key.getId()==threadId) {
                userAction = entry.getValue().getUserAction();
                break;
            }
            
        }

        return userAction;
    }
    
    /**
     * Flags the registered operation so that endAsyncOperation drops it from the id map once it
     * stops processing.
     */
    public void setAsyncForRemovalOnEnd(Object asyncObjectForRemovalOnEnd) {
                
        AsyncOperation asyncOperation = asyncOperationsById.get(asyncObjectForRemovalOnEnd.hashCode());
        if (asyncOperation != null) {
            RLog.log('d', "setting ao=%s for removal on next end", asyncOperation.getId());

            asyncOperation.setRemoveOnEnd(true);
        } else {
            RLog.log('w', "unable to set for removal on end, ao=%s isn't linked to any user action.", asyncObjectForRemovalOnEnd.hashCode());
        }
    
    }

    /**
     * Uses the current action, or else the last ended one; interruptUserAction force-ends only
     * when some action is current.
     */
    public void cameraMicStarted() throws Throwable {
        RLog.log('d', "camera or microphone started stop current user Actions");
        UserAction ua = currentActiveUserAction;
        if (ua == null) {
            ua = lastActiveUserAction;
        }
        if (ua == null) {
            RLog.log('d', "No Active or last user action, camera or microphone open discard");
            return;
        }
        interruptUserAction(ua);
    }

    public void interruptCurrentUserAction() throws Throwable {
        if (currentActiveUserAction != null) {
            interruptUserAction(currentActiveUserAction);
        }
    }

    /**
     * Removes the action's operations from the manager maps but leaves them attached to the
     * action, then force-ends whichever action is current, which may be a different one from ua.
     */
    public void interruptUserAction(UserAction ua) throws Throwable {
        RLog.log('d', "interrupt started for user action: %s id: %s", ua.toShortString(), ua.getId());
        for (AsyncOperation asyncOperation : ua.getRelatedThreads()) {
            RLog.log('d', "removing asyncOperation : " + asyncOperation.getId());
            removeAsyncOperationFromUAManagerMaps(asyncOperation);
        }
        if(isUserActionInProcess()){
            endCurrentActiveUserAction(true);
        }
    }
    
    /**
     * interruptUserAction does not remove actions from the map, so every live action is visited;
     * only the first call can force-end, since that nulls the current action.
     */
    public void interruptAllUserActions() throws Throwable {
        
        Collection<UserAction> userActions = getUserActions();
       
        for (UserAction ua : userActions) {
            interruptUserAction(ua);
        }

    }


    /**
     * Removes the thread entry by key, so whatever operation that thread currently maps to loses
     * its entry, not only ao.
     */
    private void removeAsyncOperationFromUAManagerMaps(AsyncOperation ao) {
        if (ao != null) {
            if (ao.isAsyncStillProcessing()) {
                RLog.log('w', "Removing async operation: %s while it's still in processing", ao.getId());
            }
            
            //The following threads just rotting in here, when forcing an end for UA 
            //that is running on a dead async 
            asyncOperationsByThreads.remove(ao.getRunningThread());

            asyncOperationsById.remove(ao.getId());

        } else {
            RLog.log('e', "asyncOperation is null while trying to remove the async from the maps");
        }

    }

    /**
     * Null when the hash is not registered.
     */
    private UserAction getUserActionByThreadObject(AsyncOperation.AsyncObjectInstanceInformation threadObjectInformation) {
        UserAction userAction = null;
        
        if (asyncOperationsById.containsKey(threadObjectInformation.getHashCode())) {
            AsyncOperation ao = asyncOperationsById.get(threadObjectInformation.getHashCode());
            userAction = ao.getUserAction();
        }
        return userAction;
    }
    
    /**
     * Returns the thread's operation only while its action is still live;
     * ConcurrentHashMap.contains checks values. Otherwise both map entries for that operation are
     * deleted and null is returned.
     */
    private AsyncOperation getAsyncOperationByRelatingRunningThread(Thread runningThread) {
        if (asyncOperationsByThreads.containsKey(runningThread)) {
            AsyncOperation operation = asyncOperationsByThreads.get(runningThread);
            UserAction ua = operation.getUserAction();
            if (userActions.contains(ua)) {
                return operation;
            } else {
                RLog.log('d', "%s is a zombie asyncOperation related to ua %s , remove thread %s pointing to it!", 
                        operation.hashCode(), ua.toShortString(), runningThread.hashCode());
                asyncOperationsById.remove(operation.getId());
                asyncOperationsByThreads.remove(runningThread);
            }
        } 
        return null;
    }

    /**
     * Drops the operation registered for the object's hash from both maps, leaving it attached to
     * its action.
     */
    public void forceDeAttachAsyncOperation(Object r) {
        Thread currentThread = Thread.currentThread();

         RLog.log('d', "got RemoveCallbacks/loadUrl call for Runnable=%s thread=%s id=%s" , r.hashCode(),
                 currentThread.getName(), currentThread.getId());
        
        AsyncOperation ao = asyncOperationsById.get(r.hashCode());
        if (ao != null) {
            removeAsyncOperationFromUAManagerMaps(ao);
        } else {
            RLog.log('w', "there is no ao with this hash: %s", r.hashCode());
        }

    }

    /**
     * Returns early for an action that is no longer live. A timed-out current action is only
     * force-ended here and is killed on a later check, once it is no longer current. Otherwise the
     * action is killed when it has no children left and is not current, or whenever it has timed
     * out; the closing log also runs after a kill.
     */
    private synchronized void checkUserActionFinished(UserAction ua) throws Throwable {

        int numberOfRelatedThreads = ua.getChildren().size();

        RLog.log('d', "Checking if user action %s has finished, %s processes left", ua.toShortString(), numberOfRelatedThreads);

        if (!userActions.containsKey(ua.getId())) {
            RLog.log('d', "User action %s is not in user actions list", ua);
            return;
        }

        if (ua.isTimedOut() && currentActiveUserAction == ua) {
            RLog.log('d', "ua:%s is currently active, forcing end of ua!", ua.toShortString());
            endCurrentActiveUserAction(true);
            return;
        }

        if ((numberOfRelatedThreads == 0
                && (ua !=currentActiveUserAction)) || ua.isTimedOut()) {
            killUserAction(ua);
            RLog.log('d',  " userActionsIdsByActivityName: " + userActionsIdsByActivityName);

        }
        RLog.log('d', "User action(id) %s has not finished (%s AsyncObjects left)", ua.getId(), ua.getRelatedThreads().size());
    }

    /**
     * Removes the action, marks it ready for sending, ends tracking and passes it to
     * RUMMonitorServiceAPI.updateUaMsg. Its operations are cleared from the maps before
     * removeAllRelatedAsyncOperations detaches them, since that cleanup needs the list.
     */
    private void killUserAction(UserAction ua) {
        RLog.log('i',
                "User action %s has ended with duration: %s"
                        + (ua.isTimedOut() ? " (Timedout : "
                                + RMSettings.USER_ACTION_TIMEOUT + ")" : ""),
                ua.toShortString(), ua.getDuration());

        RLog.log('d', "UserAction=> %s, %s, %s, %s, %s, %d - (%d)", ua.getContextName(), ua.getGestureName(), ua.getControlType(), ua.getControlName(), ua.getGestureProps(), ua.getEndTime() - ua.getStartTime(),ua.getId());

        userActions.remove(ua.getId());
        ua.setReadyForSending(true);
        ua.endTracking();
        RUMMonitorServiceAPI.updateUaMsg(ua.getId(), ua);
        for (AsyncOperation ao : ua.getRelatedThreads()) {
            removeAsyncOperationFromUAManagerMaps(ao);

        }
        // Uses the iterator's remove so that entries can be deleted during the scan.
        Iterator<Map.Entry<String, Long>> iter = userActionsIdsByActivityName.entrySet().iterator();
        while (iter.hasNext()) {
            if (ua.getId() == iter.next().getValue()) {
                iter.remove();
            }
        }

        ua.removeAllRelatedAsyncOperations();

    }

    /*
     * map items to the context name
     */
    public void addItemsToWidgetMap(int mapHashCode, String contextName) {
        // Later calls with the same hash overwrite the stored context name.
        ItemsToWidget.put(mapHashCode, contextName);

    }

    /*
     * Check if the hash is contain within the hash map 
     */
    public boolean isItemRelatedToWidget(int mapHashCode) {
        return ItemsToWidget.containsKey(mapHashCode);
    }
    
    
    public String getWidgetContextName(int mapHashCode){
        
        // Null for a hash that was never added or has been removed.
        return ItemsToWidget.get(mapHashCode);
    }
    
    public void removeItemToWidgetMapping(int mapHashCode){
        
        ItemsToWidget.remove(mapHashCode);
    }
    /**
     * Sends the action to the service directly, without registering it or touching any manager
     * map.
     */
    public void sendBackgroundMessage( UserAction backgroundMessage){
        RUMMonitorServiceAPI.updateUaMsg(backgroundMessage.getId(), backgroundMessage);

    }

    /**
     * Output holder through which isFixedPattern returns the average gap; the private constructor
     * keeps creation inside this class.
     */
    public static class CalculationMeasurements {
        private long averageOfDiffs;

        private CalculationMeasurements() {}

        public long getAverageOfDiffs() {
            return averageOfDiffs;
        }

        public void setAverageOfDiffs(long averageOfDiffs) {
            this.averageOfDiffs = averageOfDiffs;
        }
    }
}
