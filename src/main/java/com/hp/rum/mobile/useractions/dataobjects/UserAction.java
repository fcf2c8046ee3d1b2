/*
 * Represents one user action message that records the UI thread, the call stack it was created
 * from, and the asynchronous operations linked to it, keyed by operation id in a concurrent map.
 * relateAsyncOperation links operations and marks the action as long-duration, and
 * getRelatedThreads expands each linked operation into its descendant subtree. End-time updates
 * only move forward and are copied into a UserActionTracking object. beginTracking replaces that
 * object with a fresh one seeded from this action, so it should run before mergeTracking,
 * endUserAction and endTracking.
 */
package com.hp.rum.mobile.useractions.dataobjects;

import com.hp.rum.mobile.rmactions.RMUserActionMsg;
import com.hp.rum.mobile.useractions.dataobjects.tracking.AsyncOperationTracking;
import com.hp.rum.mobile.useractions.dataobjects.tracking.UserActionTracking;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class UserAction extends RMUserActionMsg {

	private long id;
	private Thread uiThread;
   //indicate if a long duration request timed out or completed properly.
	private boolean timedOut = false;
	//used when we relate the asyncOperations to a User Action
	//thread safe
	public Map<Integer, AsyncOperation> children = new ConcurrentHashMap<Integer, AsyncOperation>();
	//here we collect the timestamps in ms of the last actions that can cause UI update.
	//this is used for to validate correct connection of threads.
	private ConcurrentSkipListSet<Long> lastUiUpdates = new ConcurrentSkipListSet<Long>();

	private int flags = 0;
	
	private StackTraceElement[] stackTrace;
	private String origInvokingFunctionName;


	private boolean hasPredefinedControlName = false;
	private boolean hasPredefinedContextName = false;

	private UserActionTracking userActionTracking;
	
	protected UserAction() {
		// The random high 64 bits of a UUID are made non-negative with Math.abs; Long.MIN_VALUE is
		// the single value Math.abs leaves unchanged.
		this.id = Math.abs(UUID.randomUUID().getMostSignificantBits());
		// A tracking object exists from construction so that updateEndTime and
		// relateAsyncOperation have a target before beginTracking replaces it.
		userActionTracking = new UserActionTracking();
	}
	
	public UserAction(Thread uiThread) {
		this();
		this.uiThread = uiThread;
		// Captured on the constructing thread, so the array also holds the getStackTrace and
		// constructor frames above the real caller.
		this.stackTrace = Thread.currentThread().getStackTrace();
		this.origInvokingFunctionName = "";
	}

	public UserAction(Thread uiThread, StackTraceElement[] stackTrace) {
		this();
		this.uiThread = uiThread;
		this.stackTrace = stackTrace;
		this.origInvokingFunctionName = "";
	}
	
	public UserAction(Thread uiThread, StackTraceElement[] stackTrace, String origInvokingFunctionName) {
		this();
		this.uiThread = uiThread;
		this.stackTrace = stackTrace;
		this.origInvokingFunctionName = origInvokingFunctionName;
	}

	public Thread getUiThread() {
		return uiThread;
	}

	public void updateEndTime(long endTime) {
		// The end time only advances: with an end time of 100, an update to 90 is ignored and an
		// update to 120 is stored and passed on to the tracking object.
		if (endTime > this.endTime) {
			this.endTime = endTime;
			userActionTracking.updateUserActionTime(endTime);
		}
	}

/**
 * Collects the related async operations together with all their descendants.
 * @return an unmodifiable collection of the related async operations
 */
	public Collection<AsyncOperation> getRelatedThreads() {
		// Each child contributes its whole descendant subtree; the result is a new list wrapped
		// read-only, so later changes to children are not reflected in it.
		List<AsyncOperation> relatedAsyncOperations = new ArrayList<AsyncOperation>();
		for (AsyncOperation asyncOperation: getChildren()) {
			relatedAsyncOperations.addAll(AsyncOperation.getSubTreeOfDescendantsOperations(asyncOperation));
		}
		return Collections.unmodifiableCollection(relatedAsyncOperations);
	}

	public Iterator<Map.Entry<Integer, AsyncOperation>> getChildrenIterator() {
		// The iterator runs over the live concurrent map, so it does not throw on concurrent
		// changes, and removing through it removes the link itself.
		return children.entrySet().iterator();
	}

	public Collection<AsyncOperation> getChildren() {
		// Returns the map's live values view rather than a copy.
		return children.values();
	}

	public boolean isTimedOut() {
		return timedOut;
	}

	public void setTimedOut(boolean timedOut) {
		this.timedOut = timedOut;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public String getOriginalInvokingFunctionName() {
		return origInvokingFunctionName;
	}

	public void setOriginalInvokingFunctionName(String origInvokingFunctionName) {
		this.origInvokingFunctionName = origInvokingFunctionName;
	}
	
	public void addUpdateTime(Long updateTime) {
		lastUiUpdates.add(updateTime);
	}

	public ConcurrentSkipListSet<Long> getLastUiUpdates() {
		return lastUiUpdates;
	}

	public void removeAllRelatedAsyncOperations() {
		children.clear();
	}

	/**
	 * When an operation with the same id is already linked, the stored instance is kept and
	 * returned with its start counter raised, and the new instance is marked not to be removed on
	 * end. In both branches the action becomes long-duration and the given operation is pointed at
	 * this action.
	 */
	public AsyncOperation relateAsyncOperation(AsyncOperation asyncOperation) {
		AsyncOperation temp = asyncOperation;
		asyncOperation.setUserAction(this);
		if (children.containsKey(asyncOperation.getId())) {
			/*
			 Taking care of scenario where the same Async Operation is initiated twice in the same UserAction (Both should be handled but they share the same id, so we add again and don't put)
			*/
			temp = children.get(asyncOperation.getId());
			temp.increaseStartSCounter();
			
			RLog.log('d', "async operation %s is being linked again to the same user action %s", asyncOperation.getId(), this.toShortString());
			asyncOperation.setRemoveOnEnd(false);
		} else {
			children.put(asyncOperation.getId(), asyncOperation);
			userActionTracking.addChild(asyncOperation);
		}
		setIsLongDuration(true);
		return temp;
	}

	public void removeThread(AsyncOperation asyncOperation) {

		// The map is keyed by getId() in relateAsyncOperation, so this removes an entry only when
		// hashCode() returns that same key.
		children.remove(asyncOperation.hashCode());
	}

	public void printStructuredTree() {
		// Debug-only dump that starts each child at tree depth 0.
		if (SystemHelpers.isDebug()) {
			if (children != null) {
				for(AsyncOperation operation : getChildren()) {
					operation.printAsyncOperationWithRespectToTreeStructure(0);
				}
			}
		}
	}

	@Override
	public String toString() {
		String retVal = asString();
		// Appends the generated unique id to the inherited description, since that id is not part
		// of the message fields.
		retVal += "\nUnique id:" + this.getId();
		return retVal;
	}


	/**
	 * for debugging purposes. The idea that when printing an async operation we get just the short object description.
	 */
	public String toShortString() {
		return this.getControlType()+" "+this.getControlName()+" "+this.getGestureProps()+" " + this.getGestureName()+ " " +
				String.format(" (unique: %s hash: %s isLong:%s)", this.getId(), this.getMsgId(), this.isLongDuration());

	}
	public long getDuration() {
		return getEndTime() - getStartTime();
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public boolean getHasPredefinedControlName() {
		return hasPredefinedControlName;
	}
	
	public void setHasPredefinedControlName(boolean hasPredefinedControlName) {
		this.hasPredefinedControlName = hasPredefinedControlName;
	}
	
	public boolean getHasPredefinedContextName() {
		return hasPredefinedContextName;
	}
	
	public void setHasPredefinedContextName(boolean hasPredefinedContextName) {
		this.hasPredefinedContextName = hasPredefinedContextName;
	}
	
	public void beginTracking() {
		// Replaces the tracking object, so flows, children and non-connected asyncs collected
		// before this call are dropped.
		userActionTracking = new UserActionTracking();
		userActionTracking.beginUserAction(this);
	}
	
	public void mergeTracking() {
		userActionTracking.mergeUserAction();
	}
	
	public void endUserAction() {
		userActionTracking.endUserAction();
	}
	
	public void endTracking() {
		// Only debug builds hand the tracking to storage; the other tracking calls here do their
		// own debug checks inside UserActionTracking.
		if (SystemHelpers.isDebug()) {
			userActionTracking.endUserActionTracking();
		}
	}
	
	public void addNonConnectedAsyncs(AsyncOperationTracking asyncOperationTracking) {
		userActionTracking.addNonConnectedAsyncs(asyncOperationTracking);
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getFlags() {
		return flags;
	}
}
