/*
 * Models one asynchronous operation as a node in a tree. Each node knows its parent, keeps its
 * children in a map keyed by id (the hash code captured from the async object), and may point to a
 * user action. UI update times are grouped by run under the startsCounter value, which advances
 * when addChild sees an already known child id or when increaseStartSCounter is called. A parallel
 * AsyncOperationTracking object receives start, process, end, child and update-time events, and
 * getAllAsyncTracking gathers its JSON over the tracked subtree.
 */
package com.hp.rum.mobile.useractions.dataobjects;

import com.hp.rum.mobile.compatibility.CompatibleJsonObject;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.tracking.AsyncOperationTracking;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class AsyncOperation
	{
		/**
		 * indicates if this async operation has affected the ui
		 */
		private boolean uiFlag;

		private UserAction userAction = null;
		private AsyncOperation parent = null;
		/**
		 * Keyed by child id, so a child added again with the same id is not stored a second time.
		 */
		private Map<Integer, AsyncOperation> children = new ConcurrentHashMap<Integer, AsyncOperation>();
		/**
		 * UI update times keyed by run index, which is the startsCounter value at the time of each
		 * update. The skip-list sets keep each run's times sorted and drop exact duplicates, which
		 * lets first() and last() give the earliest and latest times.
		 */
		private Map<Integer, ConcurrentSkipListSet<Long>> lastUiUpdates =
				new ConcurrentHashMap<Integer, ConcurrentSkipListSet<Long>>();
		/**
		 * Moved only by increaseCounter and decreaseCounter. isRepetitiveOperation treats a value
		 * of exactly 1 as the operation still being active.
		 */
		private int counter = 0;
		private AsyncObjectInstanceInformation asyncObjectInstanceInformation;
		private Thread runningThread;
		private long startTime;
		
		/**
		 * indicates if this async operation should be removed when it ends
		 */
		private boolean removeOnEnd;

		/**
		 * Raised by processAsync and lowered by endAsync; isAsyncStillProcessing reports true
		 * while it is above zero.
		 */
		private int processingCounter;
		
		/**
		 * tracking information of this async operation and its children
		 */
		private AsyncOperationTracking asyncOperationTracking;
		
		/**
		 * Count the number of times the same async operation was run/started
		 */
		private int startsCounter;

		/**
		 * An AsyncObjectInstanceInformation is used as is and any other object is wrapped, so
		 * getId is the hash code taken at construction. The tracking object receives the raw
		 * argument.
		 */
		public AsyncOperation(Object asyncObjectInstance, Thread runningThread)
		{
			if(asyncObjectInstance instanceof AsyncObjectInstanceInformation){
				this.asyncObjectInstanceInformation = (AsyncObjectInstanceInformation)asyncObjectInstance;
			} else{
				this.asyncObjectInstanceInformation = new AsyncObjectInstanceInformation(asyncObjectInstance);
			}
			
			this.runningThread = runningThread;
			this.startTime = System.currentTimeMillis();
			this.removeOnEnd = false;
			this.processingCounter = 0;
			this.asyncOperationTracking = new AsyncOperationTracking(asyncObjectInstance);
			this.startsCounter = 0;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
			// The tracking start time is set too, so both copies stay equal.
			this.asyncOperationTracking.setStartTime(startTime);
		}

		public boolean getUiFlag()
		{
			return uiFlag;
		}

		public void setUiFlag(boolean uiFlag)
		{
			this.uiFlag = uiFlag;
		}

		

		public boolean isRemoveOnEnd()
		{
			return removeOnEnd;
		}

		public void setRemoveOnEnd(boolean removeOnEnd)
		{
			this.removeOnEnd = removeOnEnd;
		}

		public AsyncObjectInstanceInformation getAsyncObjectInstanceInformation()
		{
			return asyncObjectInstanceInformation;
		}

		public Thread getRunningThread()
		{
			return runningThread;
		}

		public void setRunningThread(Thread runningThread)
		{
			this.runningThread = runningThread;
		}

		public void printAsyncOperationWithRespectToTreeStructure(int depth)
		{
			if (SystemHelpers.isDebug())
			{
				StringBuilder resultString = new StringBuilder();
				// Depth 0 gives one dash and each level adds one, so the dash count shows how deep
				// the node is nested.
				for (int i = 0; i <= depth; i++)
				{
					resultString.append("-");
				}
				resultString.append("@@@@@").append(getId()).append(
						" ui updates: ").append(lastUiUpdates.isEmpty() ? "" : lastUiUpdates.toString());
				RLog.log('d',resultString.toString());

				if (this.children != null)
				{
					for (AsyncOperation child : this.getChildren())
					{
						child.printAsyncOperationWithRespectToTreeStructure(depth + 1);
					}
				}

			}

		}


		public boolean isAsyncStillProcessing(){
			return processingCounter>0;
		}
		
		@Override
		public String toString()
		{
			if (!SystemHelpers.isDebug())
				return "";

			StringBuilder interfaces = new StringBuilder();
			StringBuilder retVal = new StringBuilder();

			for (Type type : asyncObjectInstanceInformation.getGenericInterfaces()) {
				if (interfaces.length() > 0)
					interfaces.append(",");
				try {
					interfaces.append(((Class) type).getName());
				} catch (Exception e) {
				} // types that are not classes are skipped
			}

			retVal.append(String.format("className=%s (hash=%s)", asyncObjectInstanceInformation.getClassName(), asyncObjectInstanceInformation.getHashCode()));
			
			if (interfaces.length() > 0)
			{
				retVal.append(" i=" + interfaces.toString());				
			}

			Class<?> superClass = asyncObjectInstanceInformation.getSuperClass();
			// java.lang.Object is left out as a superclass because every class has it.
			if (superClass != null && !superClass.getName().equals("java.lang.Object"))
			{
				retVal.append(" s=" + superClass.getName());
			}

			retVal.append(" ");

			retVal.append("threadName=" + runningThread.getName());

			retVal.append(" ");

			retVal.append("threadId=" + runningThread.getId());

			retVal.append("last ui updates size: ").append(numberOfUiUpdates());
			retVal.append("processing counter: ").append(processingCounter);
			
			return retVal.toString();
		}
		
		private int numberOfUiUpdates(){
			if(lastUiUpdates.isEmpty()){
				return 0;
			}
			else{
				int numberOfUiUpdates = 0;
				for(Map.Entry<Integer, ConcurrentSkipListSet<Long>> entry : lastUiUpdates.entrySet()){
					numberOfUiUpdates += entry.getValue().size();
				}
				return numberOfUiUpdates;
			}
			
		}

		public UserAction getUserAction()
		{
			return userAction;
		}

		public void setUserAction(UserAction userAction)
		{
			this.userAction = userAction;
		}

		public int getId()
		{
			return asyncObjectInstanceInformation.getHashCode();
		}

		public long getStartTime()
		{
			return startTime;
		}

		public void setParent(AsyncOperation parent)
		{
			this.parent = parent;
		}

		public AsyncOperation getParent()
		{
			return parent;
		}

		public void addChild(AsyncOperation child)
		{
			if (!children.containsKey(child.getId())){
				children.put(child.getId(), child);
				asyncOperationTracking.addChild(child);
			}
			//run on the same async more than one time, need to increase runs counter
			else{
				// A repeated child id means the same async was run again, so later UI updates go
				// into a new run bucket of this node.
				startsCounter++;
			}
		}

		public void addUiUpdateTime(Long updateTime)
		{
			// The set for the current run is created on its first update. Updates made after
			// startsCounter advances land in a separate set.
			if(lastUiUpdates.get(startsCounter) == null){
				lastUiUpdates.put(startsCounter, new ConcurrentSkipListSet<Long>());
			}
			lastUiUpdates.get(startsCounter).add(updateTime);
			// The raw time is always stored. The elapsed time since the user action started is
			// passed to tracking only when a user action is attached.
			if(userAction != null)
				asyncOperationTracking.updateTime(updateTime, updateTime-userAction.getStartTime());
		}

		public Map<Integer, ConcurrentSkipListSet<Long>>  getLastUiUpdates()
		{
			return lastUiUpdates;
		}

		/**
		 * Returns the latest time over all runs by taking the largest element of each set, or 0
		 * when there are no updates. For example, runs {0:[100,250], 1:[180]} give 250.
		 */
		public Long getLastUiUpdate()
		{
			Long result = 0L;
			for (SortedSet<Long> lastUiUpdates : this.lastUiUpdates.values())
			{
				if (lastUiUpdates.last() > result)
				{
					result = lastUiUpdates.last();
				}
			}
			return result; 
		}

		public Iterator<Map.Entry<Integer, AsyncOperation>> getChildrenIterator()
		{
			return children.entrySet().iterator();
		}
		
		public boolean hasChildren(){
			return children != null && !children.isEmpty();
		}

		public Collection<AsyncOperation> getChildren()
		{
			return children.values();
		}

		public void increaseCounter()
		{
			counter++;
		}

		public void decreaseCounter()
		{
			counter--;
		}

		public int getCounter()
		{
			return counter;
		}

		public void increaseStartSCounter() {
			startsCounter++;
		}


		/**
		 * @return the ui updates that happened during the current run
		 */
		public SortedSet<Long> getUiUpdatesOfCurrentRun(){
			// Returns null if the current run has no UI update yet, since only addUiUpdateTime
			// creates the sets.
			return lastUiUpdates.get(startsCounter);
		}

		/**
		 * 
		 * @param asyncObjectInstance
		 * @return true if class is found in skip lists
		 */
		public static boolean isIgnoredAsync(AsyncObjectInstanceInformation asyncObjectInstance)
		{
			return RMSettings.classInSkipList(asyncObjectInstance.getClassName());
		}

		/**
		 * Pre-order walk: the node comes first, then each child's subtree in the child map's
		 * iteration order.
		 */
		public static Collection<AsyncOperation> getSubTreeOfDescendantsOperations(AsyncOperation asyncOperation)
		{
			List<AsyncOperation> result = new ArrayList<AsyncOperation>();

			result.add(asyncOperation);
			if (asyncOperation.hasChildren())
			{
				for (AsyncOperation childAsyncOperation : asyncOperation.getChildren())
				{
					result.addAll(getSubTreeOfDescendantsOperations(childAsyncOperation));
				}
			}

			return result;
		}

		/**
		 * This method checks if this async operation is repetitive operation- run many times in order to create animation
		 * for example.
		 * This type of async operation should be ignored
		 * @param asyncOperation
		 * @param lastUiUpdates
		 * @return true if the operation is repetitive
		 */
		public static boolean isRepetitiveOperation(AsyncOperation asyncOperation, SortedSet<Long> lastUiUpdates)
		{
			boolean result = false;
			// Zero or one update cannot form a pattern, so it is never treated as repetitive.
			if(lastUiUpdates.size() == 0 || lastUiUpdates.size()==1)
			{
				result = false;
			}
			//The operation updated the ui only twice
			else if (lastUiUpdates.size() == 2){
				//The operation is still running
				boolean isOperationStillActive = asyncOperation.getCounter() == 1;
				
				//Time between the two ui updates
				long timeDifference = lastUiUpdates.last() - lastUiUpdates.first();
				
				// For example, updates at 1000 and 3500 with counter 1 differ by 2500, so the
				// operation counts as repetitive. The same times with counter 0, or updates at
				// 1000 and 2500, do not.
				if(isOperationStillActive && timeDifference>2000){
					result = true;
				}
				else{
					result = false;
				}
			}
			else
			{
				// Three or more updates are judged by UserActionsManager.isFixedPattern, with null
				// as its second argument.
				result = UserActionsManager.isFixedPattern(lastUiUpdates, null);
			}
			

			return result;
		}

		public Map<Integer, CompatibleJsonObject> getAllAsyncTracking() {
			Map<Integer, CompatibleJsonObject> result = new HashMap<Integer, CompatibleJsonObject>();

			CompatibleJsonObject asyncOperationTrackingJsonObject = asyncOperationTracking.getJsonObject();
			// This node contributes an entry only when its tracking has JSON. Entries from
			// children with an equal hash key overwrite earlier ones through putAll.
			if (asyncOperationTrackingJsonObject!=null){
				result.put(asyncOperationTracking.getHash(), asyncOperationTrackingJsonObject);
			}
			for (AsyncOperation child : asyncOperationTracking.getChildren()){
				result.putAll(child.getAllAsyncTracking());
			}
			
			return result;
			
		}
		
		public void startAsync(){
			this.asyncOperationTracking.startAsync();
		}

		public void processAsync(){
			// processAsync and endAsync are meant to be called in pairs so that
			// isAsyncStillProcessing goes back to false.
			this.processingCounter++;
			this.asyncOperationTracking.processAsync();
		}
		
		public void endAsync(){
			this.processingCounter--;
			this.asyncOperationTracking.endAsync();
		}
		
		public AsyncOperationTracking getAsyncOperationTracking() {
			return this.asyncOperationTracking;
		}

		// Lightweight copy of the class information of an async object instance
		public static class AsyncObjectInstanceInformation {
			/**
			 * Taken once at construction and used as the operation id through getId.
			 */
			private int hashCode;
			private Type[] genericInterfaces;
			private String className;
			private Class<?> superClass;
			private String packageName;


			public AsyncObjectInstanceInformation(Object asyncObjectInstance)
			{
				this.hashCode = asyncObjectInstance.hashCode();
				this.genericInterfaces = asyncObjectInstance.getClass().getGenericInterfaces();
				this.className = asyncObjectInstance.getClass().getName();
				this.superClass = asyncObjectInstance.getClass().getSuperclass();
				Package aoPackage = asyncObjectInstance.getClass().getPackage();


				//getPackage() may return null
				if(aoPackage!=null) {
					this.packageName = aoPackage.getName();
				}
				else{
					this.packageName = "";
				}
			}

			public int getHashCode()
			{
				return hashCode;
			}

			public Type[] getGenericInterfaces()
			{
				return this.genericInterfaces;
			}

			public String getClassName()
			{
				return this.className;
			}


			public Class<?> getSuperClass() {
				return this.superClass;
			}


			public String getPackageName() {
				return this.packageName;
			}
		}
	}
