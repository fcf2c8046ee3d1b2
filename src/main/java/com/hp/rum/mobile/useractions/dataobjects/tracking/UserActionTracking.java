/*
 * Builds a debug-only trace of one user action. It copies the action's naming fields and times at
 * the start, records flow events, and collects both linked async operations and unlinked async
 * trackers keyed by hash. The expected order is beginUserAction, which stores the action
 * reference, then mergeUserAction or endUserAction, then endUserActionTracking, which re-reads the
 * action and passes this object to UserActionTrackingManager. The manager later calls
 * getUserActionTracking, which assembles the JSON from every child's tracking. Outside debug
 * builds the collections stay null and every guarded method returns early.
 */
package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.hp.rum.mobile.compatibility.CompatibleJsonArray;
import com.hp.rum.mobile.compatibility.CompatibleJsonObject;
import com.hp.rum.mobile.useractions.dataobjects.AsyncOperation;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserActionTracking {

	/**
	 * These fields are package-private, so other classes in the tracking package can read them
	 * directly.
	 */
	String contextId, contextName, controlName, controlType, gestureName, controlID;
	ContextNameTracking contextNameTracking;
	long id;
	long startTime;
	long endTime;
	Set<AsyncOperation> children;
	CompatibleJsonArray flows;
	UserAction userAction;
	/**
	 * AsyncOperations that are created before or during the user action, not connected to other existing operations.
	 */
	Map<Integer, AsyncOperationTracking> nonConnectedAsyncs; 

	public UserActionTracking() {
		if (SystemHelpers.isDebug()) {
			children = new HashSet<AsyncOperation> ();
			flows = new CompatibleJsonArray();
			nonConnectedAsyncs = new ConcurrentHashMap<Integer, AsyncOperationTracking>();
		}
	}

	private void addFlow(String action) {
		
		if (SystemHelpers.isDebug()) {
			long currentTime = System.currentTimeMillis();
			// No caller passes "updateTime", so the elapsed value recorded by this class is always
			// 0.
			flows.add(Flow.generateFlow(action, currentTime, "updateTime".equals(action) ? (currentTime - startTime) : 0l));
		}
	}
	
	public void beginUserAction(UserAction userAction) {
		if (SystemHelpers.isDebug()) {
			this.contextId = userAction.getContextId();
			this.controlName = userAction.getControlName();
			this.controlID = userAction.getControlId();
			this.controlType = userAction.getControlType();
			this.contextName = userAction.getContextName();
			this.gestureName = userAction.getGestureName();
			this.startTime = userAction.getStartTime();
			// The end time starts at the start time and later moves only through
			// updateUserActionTime.
			this.endTime = this.startTime;
			this.id = userAction.getId();
			this.userAction = userAction;
			addFlow("beginUserAction");
		}
	}

	public void endUserAction() {
		addFlow("endUserAction");
	}
	
	public void mergeUserAction() {
		if (SystemHelpers.isDebug()) {
			addFlow("mergeUserAction");
			updateUserActionData();
		}
	}
	
	private void updateUserActionData() {
		// This does nothing until beginUserAction has stored the action, and it does not refresh
		// the end time or id.
		if (userAction != null) {
			this.contextId = userAction.getContextId();
			this.controlName = userAction.getControlName();
			this.controlID = userAction.getControlId();
			this.controlType = userAction.getControlType();
			this.contextName = userAction.getContextName();
			this.gestureName = userAction.getGestureName();
			this.startTime = userAction.getStartTime();
		}
	}

	public void addChild(AsyncOperation asyncoperation) {
		if (children != null) {
			children.add(asyncoperation);
		}
	}
		
	public CompatibleJsonObject getJsonObject(CompatibleJsonArray asyncTracking, CompatibleJsonObject familyTree) {
		CompatibleJsonObject result = new CompatibleJsonObject();
		// Builds a label such as "Main-tap on Button - OK"; special characters are stripped from
		// the context, gesture and control names, but not from the control type.
		result.addProperty("name", 
				SystemHelpers.removeSpecialCharacters(contextName) + "-" + SystemHelpers.removeSpecialCharacters(gestureName) + " on " + controlType + " - " + SystemHelpers.removeSpecialCharacters(controlName));
		result.addProperty("userActionID", id);
		result.addProperty("duration", endTime - startTime);
		result.addProperty("startTime", startTime);
		result.addProperty("endTime", endTime);
		result.add("flows", flows);
		result.add("asyncs", asyncTracking);
		result.add("nonConnectedAsyncs", getNonConnectedAsyncs());
		result.add("familyTree", familyTree);

		return result;
	}
	
	public void endUserActionTracking() {
		if (SystemHelpers.isDebug()) {
			updateUserActionData();
			// The manager stores this object on a background thread, so it is not yet stored when
			// this method returns.
			UserActionTrackingManager.getInstance().storeUserAction(this);
		}
	}
	
	public CompatibleJsonObject getUserActionTracking() {
		if (!SystemHelpers.isDebug()) {
			return null;
		}
		
		// Tracking JSON from all children is merged by integer key, so an entry reachable through
		// several children appears once, with the last one written kept.
		Map<Integer,CompatibleJsonObject> trackingMap = new HashMap<Integer,CompatibleJsonObject>();
		CompatibleJsonArray familyTree = new CompatibleJsonArray();
		
		for (Iterator<AsyncOperation> iterator = children.iterator(); iterator.hasNext(); ) {
		    AsyncOperation asyncOperation = iterator.next();
		    trackingMap.putAll(asyncOperation.getAllAsyncTracking());
		    familyTree.add(asyncOperation.getAsyncOperationTracking().getFamilyTree());
		}
		
		CompatibleJsonObject myFamilyTree = new CompatibleJsonObject();
		// The root node is labelled "UserAction", and each linked operation's family tree hangs
		// beneath it.
		myFamilyTree.addProperty("me", "UserAction");
		myFamilyTree.add("children", familyTree);
		
		CompatibleJsonArray trackingMapValues = new CompatibleJsonArray();
		for (Iterator<CompatibleJsonObject> iterator = trackingMap.values().iterator(); iterator.hasNext(); ) {
			CompatibleJsonObject val = iterator.next();
			trackingMapValues.add(val);
		}
		
		return getJsonObject(trackingMapValues, myFamilyTree);
	}
	
	public void updateUserActionTime(long newEndTime) {
		if (SystemHelpers.isDebug()) {
			// Unlike the debug-only flows, this assigns with no comparison, because
			// UserAction.updateEndTime already passes only later times.
			endTime = newEndTime;
		}
	}
	
	public void addNonConnectedAsyncs(AsyncOperationTracking asyncOperationTracking) {
		if (SystemHelpers.isDebug()) {
			// Trackers with the same hash are combined: the later tracker's flows are appended to
			// the one stored first, and the later tracker itself is not kept.
			AsyncOperationTracking existingAsyncTracing = nonConnectedAsyncs.get(asyncOperationTracking.getHash());
			
			if (existingAsyncTracing != null) {			
				existingAsyncTracing.mergeWithExistingTrackingObject(asyncOperationTracking);
			}
			else {
				nonConnectedAsyncs.put(asyncOperationTracking.getHash(), asyncOperationTracking);
			}
		}
	}
	
	private CompatibleJsonArray getNonConnectedAsyncs() {
		CompatibleJsonArray result = new CompatibleJsonArray();
		if (SystemHelpers.isDebug()) {
			Collection<AsyncOperationTracking> nonConnectedAsyncsObjects = nonConnectedAsyncs.values();
		
			for (AsyncOperationTracking asyncOperationTracking : nonConnectedAsyncsObjects) {
				CompatibleJsonObject asyncOperationTrackingJsonObject = asyncOperationTracking.getJsonObject();
				
				// A null JSON object is skipped rather than added as an entry.
				if( asyncOperationTrackingJsonObject != null ) {
					result.add(asyncOperationTrackingJsonObject);
				}
			}
		}
		
		return result;
	}
}
