/*
 * Records, in debug builds only, the lifecycle of one asynchronous object: its class name, hash,
 * start and end times, a timeline of named flow events and its child operations. In non-debug
 * builds the constructor leaves every field at its default, addFlow and addChild then do nothing,
 * and only updateTime's end-time update still applies. getJsonObject serializes one record, while
 * getFamilyTree builds a nested tree by recursing into each child operation's own tracking.
 * Records that share a hash can be folded together with mergeWithExistingTrackingObject.
 */
package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.hp.rum.mobile.compatibility.CompatibleJsonArray;
import com.hp.rum.mobile.compatibility.CompatibleJsonObject;
import com.hp.rum.mobile.useractions.dataobjects.AsyncOperation;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.util.HashSet;

public class AsyncOperationTracking {

	private String className;
	private int hash;
	private CompatibleJsonArray flows;
	private long startTime;
	private long endTime;
	private HashSet<AsyncOperation> children;
	
	public AsyncOperationTracking(Object obj) {
		if (SystemHelpers.isDebug()) {
			// Wrapper objects that carry stored instance information report that class name and
			// hash; any other object reports its own, so obj must not be null in debug builds.
			className = (obj instanceof AsyncOperation.AsyncObjectInstanceInformation) ? ((AsyncOperation.AsyncObjectInstanceInformation)obj).getClassName(): obj.getClass().getName();
			hash = (obj instanceof AsyncOperation.AsyncObjectInstanceInformation) ? ((AsyncOperation.AsyncObjectInstanceInformation)obj).getHashCode(): obj.hashCode();
			flows = new CompatibleJsonArray();
			startTime = System.currentTimeMillis();
			children = new HashSet<AsyncOperation>();
			// The end time starts equal to the start time, so the duration is 0 until updateTime
			// raises it.
			endTime = startTime;
		}
	}
	
	public HashSet<AsyncOperation> getChildren() {
		return children;
	}
	
	public void addChild(AsyncOperation asyncOperation) {
		if (children != null) {
			children.add(asyncOperation);
		}
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public int getHash() {
		return hash;
	}

	public void startAsync() {
		addFlow("startAsync");
	}

	public void endAsync() {
		addFlow("endAsync");
	}
	
	public void processAsync() {
		addFlow("processAsync");
	}

	public void loadHybridPage() {
		addFlow("loadHybrid");
	}

	public void updateTime(long newEndTime, long userActionPossibleUpdate) {
		addFlow("updateTime",userActionPossibleUpdate);
		// Each call records a flow, but the end time is only raised: with an end time of 500, an
		// update to 400 leaves it at 500.
		if (endTime < newEndTime) {
			endTime = newEndTime;
		}
	}
	
	private void addFlow(String action, long userActionPossibleUpdate) {
		
		if (SystemHelpers.isDebug()) {
			long currentTime = System.currentTimeMillis();
			// This overload is called only from updateTime, so the elapsed value is always
			// computed: a start of 1000 and a current time of 1250 give 250.
			flows.add(Flow.generateFlow(action, currentTime, "updateTime".equals(action) ? (currentTime - startTime) : 0l, userActionPossibleUpdate));
		}
	}
	
	private void addFlow(String action) {
		
		if (SystemHelpers.isDebug()) {
			long currentTime = System.currentTimeMillis();
			// Callers of this overload never pass "updateTime", so the elapsed value recorded is
			// always 0.
			flows.add(Flow.generateFlow(action, currentTime, "updateTime".equals(action) ? (currentTime - startTime) : 0l));
		}
	}
	
	public CompatibleJsonObject getJsonObject() {
		CompatibleJsonObject result = new CompatibleJsonObject();
		result.addProperty("hash", hash);
		result.addProperty("className", className);
		result.addProperty("startTime", startTime);
		result.addProperty("endTime", endTime);
		// The duration is the difference of the stored times, for example an end time of 1250 and
		// a start time of 1000 give 250.
		result.addProperty("duration", endTime - startTime);
		result.add("flows", flows);
		return result;		
	}
	
	public CompatibleJsonObject getFamilyTree() {
		CompatibleJsonArray familyTreeNodes = new CompatibleJsonArray();
		if( children != null && !children.isEmpty() ) {
			for (AsyncOperation child : children) {
				// Each child contributes the subtree built from its own tracking, so the depth of
				// the JSON follows the depth of the operation tree.
				familyTreeNodes.add(child.getAsyncOperationTracking().getFamilyTree());
			}
		}
		
		CompatibleJsonObject myFamilyTree = new CompatibleJsonObject();
		// The node label joins hash and class name, for example "42:com.example.Task".
		myFamilyTree.addProperty("me", ("" + hash) + ":" + className);
		myFamilyTree.add("children", familyTreeNodes);
		
		return myFamilyTree;
	}
	
	public void mergeWithExistingTrackingObject(AsyncOperationTracking anotherTracking) {
		// Only the other record's flows are appended; its times, class name and children are not
		// merged.
		flows.addAll(anotherTracking.flows);
	}
}
