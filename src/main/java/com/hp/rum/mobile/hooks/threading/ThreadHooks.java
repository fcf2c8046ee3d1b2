/*
 * Static hooks that report asynchronous work on threads, tasks, UI-thread posts, waits, sleeps and
 * intents to the shared UserActionsManager. Construction hooks record a wrapped Runnable, Thread
 * or Callable in threadStartRunnableMap, and the matching start hook later removes that entry and
 * starts an async operation from it. Run hooks mark the beginning (processAsyncOperation) and end
 * (endAsyncOperation) of the work. Intents and Bundles carry a random UUID under HP_TAG, and that
 * string stands in for the work on both the sending and the handling side. The hook methods act
 * only from Gingerbread on, and most catch Throwable and log it, so a monitoring failure does not
 * reach the hooked call.
 */
package com.hp.rum.mobile.hooks.threading;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.AsyncOperation;
import com.hp.rum.mobile.utils.RLog;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public class ThreadHooks {
	/**
	 * Holds work recorded at construction until its start hook runs. Thread entries are keyed by
	 * Thread.getId() and FutureTask entries by hashCode widened to long, both in this one map.
	 * startThread or onThreadConstructorHook removes an entry, and it stays until then. The map is
	 * concurrent because construction and start can run on different threads.
	 */
	public static ConcurrentHashMap<Long, AsyncOperation.AsyncObjectInstanceInformation> threadStartRunnableMap = new ConcurrentHashMap<Long, AsyncOperation.AsyncObjectInstanceInformation>();
	/**
	 * Extra key under which the sender stores the UUID tag and the handler reads it back from an
	 * Intent or Bundle.
	 */
	public final static String HP_TAG = "HP_MOBILE_TAG";


    /*
     * Thread hooks
     */

	/**
	 * threadConstruction hooking
	 *
	 * @param thisObject
	 * @param group
	 * @param runnable
	 */
    @HPHookReturningVoid
	public static void initThread(Thread thisObject, ThreadGroup group, Runnable runnable) {
		// Returns without acting below Gingerbread, as every hook here does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			try {
	            // The ThreadGroup takes no part in the mapping; the two-argument overload does all
	            // the work and catches its own errors.
	            initThread(thisObject, runnable);
            } catch(Throwable e) {
            	RLog.logErrorWithException("Error while trying to map thread to runnable.", e);
            }
		}
	}

    @HPHookReturningVoid
    public static void initThread(Thread thisObject, Runnable runnable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
	            // When either argument is null nothing is recorded, so startThread for this thread
	            // later finds no entry and only logs a warning.
	            if (thisObject != null && runnable != null) {
	                RLog.log('d', "mapping runnable " + runnable.hashCode() + " to thread id: " + thisObject.getId());
	            	// A second init for the same thread id replaces the earlier entry, so the last
	            	// recorded Runnable is the one startThread will start.
	            	threadStartRunnableMap.put(thisObject.getId(), new AsyncOperation.AsyncObjectInstanceInformation(runnable));
	            } else {
	                RLog.log('e',"Error while trying to map runnable: " + (runnable == null ? null : runnable.hashCode()) + " to thread id: " + (thisObject == null ? null : thisObject.getId()));
	            }
	        } catch(Throwable e) {
            	RLog.logErrorWithException("Error while trying to map thread to runnable.", e);
            }
		}
    }

    @HPHookReturningVoid
    public static void initThread(Thread thisObject) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
	            if (thisObject != null) {
	                RLog.log('d', "mapping runnable " + thisObject.hashCode() + " to thread id: " + thisObject.getId());

	            	// With no Runnable given, the Thread object itself is recorded as the async
	            	// work for its id.
	            	threadStartRunnableMap.put(thisObject.getId(), new AsyncOperation.AsyncObjectInstanceInformation(thisObject));
	            } else {
	                RLog.log('e',"unable to start thread, thread (runnable) is null");
	            }
	        } catch(Throwable e) {
            	RLog.logErrorWithException("Error while trying to map thread to runnable.", e);
            }
		}
    }

    
    @HPHookReturningVoid
    public static void initThread(FutureTask thisObject, Callable callable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
	            if (callable != null && thisObject != null) {
	                RLog.log('d', "mapping callable %s to futureTask %s",callable.hashCode(), thisObject.hashCode());
	            	// A FutureTask has no thread id, so its hashCode, cast to long, is the key;
	            	// onThreadConstructorHook casts the same way to find it. A hashCode of -5
	            	// becomes key -5L.
	            	threadStartRunnableMap.put((long) thisObject.hashCode(), new AsyncOperation.AsyncObjectInstanceInformation(callable));
	            } else {
	                RLog.log('e',"unable to start thread, futureTask is %s, callable is %s", thisObject, callable);
	            }
	        } catch(Throwable e) {
            	RLog.logErrorWithException("Error while trying to map thread to runnable.", e);
            }
		}
    }

    
	/**
	 * Thread start hooking
	 *
	 * @param thisObject
	 */

    @HPHookReturningVoid
    public static void startThread(Thread thisObject) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
		        if (thisObject != null) {
                    // Only threads registered by initThread can be started here. This lookup
                    // depends on the construction hook having run first, and takes the entry out,
                    // as a thread starts only once.
                    AsyncOperation.AsyncObjectInstanceInformation runnable = threadStartRunnableMap.remove(thisObject.getId());
		            if (runnable != null) {
		                RLog.log('d', "Thread started from thread: %s with runnable: %s",Thread.currentThread().getId(), runnable.getHashCode());
		                // Starts the async operation with the information captured at
		                // construction, on the thread that calls start.
		                UserActionsManager.getInstance().startAsyncOperation(runnable);
		            } else {
		                RLog.log('w', "Unable to find runnable object for thread: " + thisObject.getId());
		            }
		        } else {
		            RLog.log('e', "Error while trying to start thread, the thread is null");
		        }
	        } catch(Throwable e) {
            	RLog.logErrorWithException("Error while trying to start thread.", e);
            }
		}
    }

    /**
     * RunOnUIThread hooks
     */

    @HPHookReturningVoid
    public static void runOnUiThreadHook(Runnable objectInstance){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
                // A null Runnable throws here, and the catch logs it with "null"; no operation is
                // started.
                RLog.log('d', "enter runnable class name = %s runnable hash=%s , thread id=%s",objectInstance.getClass().getName(), objectInstance.hashCode(), Thread.currentThread().getId());

                UserActionsManager userActionsManager = UserActionsManager.getInstance();

                // Unlike threads, nothing is looked up in the map; the posted Runnable instance
                // itself is handed to startAsyncOperation.
                userActionsManager.startAsyncOperation(objectInstance);
	        } catch(Throwable e) {
                  RLog.logErrorWithException("Error hooking " + e.getMessage()+" runnable: " + getHashCodeString(objectInstance) ,e);
            }
		}
    }

    @HPHookReturningVoid
    public static void onRunOnUiThreadHook(Object thisObject, Runnable objectInstance){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
                // thisObject may be null and is logged as "NULL", but a null Runnable throws and
                // is caught below.
                RLog.log('d', "enter objectInstance hash=%s,runnable class name = %s runnable hash=%s , thread id=%s",(thisObject == null ? "NULL" : thisObject.hashCode()),objectInstance.getClass().getName(), objectInstance.hashCode(), Thread.currentThread().getId());

                UserActionsManager userActionsManager = UserActionsManager.getInstance();

                userActionsManager.startAsyncOperation(objectInstance);
	        } catch(Throwable e) {
                  RLog.logErrorWithException("Error hooking " + e.getMessage()+" classObject: " + getHashCodeString(objectInstance) ,e);
            }
		}
    }

    @HPHookReturningVoid
    public static void onStartAnimationHook(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
            // Only logs entry; no async state is touched.
            RLog.log('d', "enter");

        }
    }

    @HPHookReturningVoid
    public static void onThreadConstructorHook(Object thisObject){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
                // A null thisObject throws here and is logged with "null" as its hash.
                RLog.log('d', "Enter classType : %s classObject: %s, thread: %s",thisObject.getClass().getName(), thisObject.hashCode(), Thread.currentThread().getName());
                UserActionsManager userActionsManager = UserActionsManager.getInstance();
                // A FutureTask is not tracked itself. The Callable registered for it in initThread
                // is taken out and started instead, as a task runs only once. Any other object is
                // started directly.
                if (thisObject instanceof FutureTask) {
                    AsyncOperation.AsyncObjectInstanceInformation callable = threadStartRunnableMap.remove((long)thisObject.hashCode());
                    if (callable != null) {
                        RLog.log('d', "future task %s is starting callable async %s", thisObject.hashCode(), callable.getHashCode());
                        userActionsManager.startAsyncOperation(callable);
                    } else {
                        RLog.log('w', "Unable to find callable object for future: %s", thisObject.hashCode());
                    }
                } else {
                    // Any other object, including the UUID strings from intent tagging, is started
                    // as its own async operation.
                    userActionsManager.startAsyncOperation(thisObject);
                }
	        } catch(Throwable e) {
                  RLog.logErrorWithException("Error hooking " + e.getMessage()+" classObject: " + getHashCodeString(thisObject) ,e);
            }
		}
    }

    @HPHookReturningVoid
    public static void onRunHook(Object classInstanceObject, Runnable objectInstance){
		// Only a Runnable that is a different reference from the object being run is treated as
		// new work. When both are the same instance, or both are null, nothing happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
                (classInstanceObject != objectInstance)){
            onThreadConstructorHook(objectInstance);
        }
    }


    @HPHookReturningVoid
    public static void onBeforeAsyncTaskPostExecute(Object objectInstance){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
	        	
	            // The AsyncTask's post-execute callback is treated as the start of that task's run
	            // on the callback thread.
	            RLog.log('d', "Enter classType : %s classObject: %s,thread: %s",objectInstance.getClass().getName(), objectInstance.hashCode(), Thread.currentThread().getName());

	            onBeforeThreadRunHook(objectInstance);
	            
	        } catch(Throwable e) {
               RLog.logErrorWithException("Error hooking " + e.getMessage()+" classObject: " + getHashCodeString(objectInstance) ,e);
            }
		}
    }

    @HPHookReturningVoid
    public static void onBeforeAsyncTaskProgressUpdate(Object objectInstance){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
                // A progress update is handled like post-execute: it marks the task object as
                // starting to run on the current thread.
                RLog.log('d', "Enter classType : %s classObject: %s,thread: %s",objectInstance.getClass().getName(), objectInstance.hashCode(), Thread.currentThread().getName());

                onBeforeThreadRunHook(objectInstance);
	        } catch(Throwable e) {
               RLog.logErrorWithException("Error hooking " + e.getMessage()+" classObject: " + getHashCodeString(objectInstance) ,e);
            }
		}
	}


    //objects can be null if not initialized yet
    public static String calculateHashObject(Object... objects) {
    	// Builds a key by appending the decimal hashCode of each non-null argument with no
    	// separator. Hash codes 12 and 345 give "12345", and a negative code keeps its minus sign.
    	// A null or empty argument list, or all-null arguments, gives "".
    	String hashObject="";   		
    	
    	if ((objects != null) && (objects.length != 0)) {
    		StringBuilder hashBuilder = new StringBuilder();
    		for(Object object:objects){
    			if (object != null) {
					hashBuilder.append(object.hashCode());
				}
    		}
    		hashObject = hashBuilder.toString();
    	}

    	return hashObject;
    }

    /**
     * Walks the stack from its top, skips every frame before the first one in the
     * com.hp.rum.mobile package and then that package's own frames, and describes the first frame
     * after them. Returns "" when no such frame exists.
     */
    public static String getCaller(final Thread thread, final boolean classNameEnable, final boolean methodEnable, final boolean lineEnable) {
        String caller = "";
        boolean seenMobile = false;
        StackTraceElement[] stackTraceElements = thread.getStackTrace();

        if (stackTraceElements != null && stackTraceElements.length > 0) {
            for (StackTraceElement e : stackTraceElements) {
                String currentClassName = e.getClassName();
                // A prefix test, so any class in a subpackage also counts as part of the package.
                if (currentClassName.startsWith("com.hp.rum.mobile")) {
                    seenMobile = true;
                    continue;
                } else if (!seenMobile) {
                    // Frames above the first package frame are skipped.
                    continue;
                }

                StringBuilder retStr = new StringBuilder();
                if (classNameEnable) {
                    retStr.append(currentClassName);
                }

                if (methodEnable) {
                    // The method name follows the class name with "-->".
                    retStr.append("-->").append(e.getMethodName());
                }

                if (lineEnable) {
                    retStr.append(e.getLineNumber());
                }

                caller = retStr.toString();
                // Only the first qualifying frame is used.
                break;
            }
        }
        return caller;
    }

    @HPHookReturningVoid
    public static void onAfterWait(Object objectWaitingOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                Thread currentThread = Thread.currentThread();
                String callerDetails = getCaller(currentThread, true, true, true);
                // A null objectWaitingOn throws here and is caught and logged, so no async
                // operation is started.
                RLog.log('d', "Enter onAfterWait objectWaitingOn: %s, thread ID: %s, thread hash: %s, caller: %s", objectWaitingOn.hashCode(), currentThread.getId(), currentThread.hashCode(), callerDetails);

                // Same inputs and formula as in onBeforeWait. The two keys are equal only when the
                // thread, the monitor and the caller string match, and both sides must keep
                // computing it the same way.
                final String hashObject = calculateHashObject(currentThread, objectWaitingOn, callerDetails);
                UserActionsManager userActionsManager = UserActionsManager.getInstance();
                // After the wait returns, work is resumed under the key that onBeforeWait ended
                // before waiting.
                userActionsManager.startAsyncAndProcessFromAnotherThread(objectWaitingOn, hashObject);
                if (RMSettings.D3_CAPTURE_MODE) {
                    // Reports the end of the blocking period: start time 0, end time now.
                    DebugBridge.D3Validator_reportBlockingOperations(RUMMonitorServiceAPI.getRelatedUserAction(currentThread.getId()), currentThread.getId(), 0, System.currentTimeMillis());
                }

            } catch (Throwable e) {
                RLog.logErrorWithException("Error hooking to after wait" + e.getMessage() + " objectWaitingOn: " + getHashCodeString(objectWaitingOn) ,e);
            }
        }
    }

    @HPHookReturningVoid
    public static void onBeforeSleep() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                if (RMSettings.D3_CAPTURE_MODE) {
                    long threadId = Thread.currentThread().getId();
                    long actionId = RUMMonitorServiceAPI.getRelatedUserAction(threadId);
                    // Marks the start of a sleep (start time now, end 0); onAfterSleep supplies
                    // the end.
                    DebugBridge.D3Validator_reportBlockingOperations(actionId, threadId, System.currentTimeMillis(), 0);
                }
            } catch (Throwable e) {
                RLog.logErrorWithException("Error hooking onBeforeSleep" + e.getMessage()  ,e);
            }
        }
    }

    @HPHookReturningVoid
    public static void onAfterSleep() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                if (RMSettings.D3_CAPTURE_MODE) {
                    long threadId = Thread.currentThread().getId();
                    long actionId = RUMMonitorServiceAPI.getRelatedUserAction(threadId);
                    // Marks the end of the sleep (start 0, end now) for the sleeping thread's user
                    // action.
                    DebugBridge.D3Validator_reportBlockingOperations(actionId, threadId, 0, System.currentTimeMillis());
                }
            } catch (Throwable e) {
                RLog.logErrorWithException("Error hooking onAfterSleep" + e.getMessage()  ,e);
            }
        }
    }

    @HPHookReturningVoid
    public static void onBeforeThreadInterrupt(Thread thisObject) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                if (RMSettings.D3_CAPTURE_MODE) {
                    // The thread being interrupted is reported, not the caller; a null thread
                    // throws only when capture mode is on.
                    long threadId = thisObject.getId();
                    long actionId = RUMMonitorServiceAPI.getRelatedUserAction(threadId);
                    // Reported as the end of that thread's blocking period, with start time 0.
                    DebugBridge.D3Validator_reportBlockingOperations(actionId, threadId, 0, System.currentTimeMillis());
                }
            } catch (Throwable e) {
                RLog.logErrorWithException("Error hooking onBeforeThreadInterrupt" + e.getMessage()  ,e);
            }
        }
    }


    @HPHookReturningVoid
    public static void onBeforeWait(Object objectWaitingOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                Thread currentThread = Thread.currentThread();
                String callerDetails = getCaller(currentThread, true, true, true);
                RLog.log('d', "Enter onBeforeWait objectWaitingOn: %s, thread ID: %s, thread hash: %s, caller: %s", objectWaitingOn.hashCode(), currentThread.getId(), currentThread.hashCode(), callerDetails);

                final String hashObject = calculateHashObject(currentThread, objectWaitingOn, callerDetails);
                UserActionsManager userActionsManager = UserActionsManager.getInstance();

                // Before blocking, the current work is ended under the thread/monitor/caller key,
                // so onAfterWait can start it again with the same key.
                userActionsManager.endAsyncOperation(hashObject);
                if (RMSettings.D3_CAPTURE_MODE) {
                    // Reports the start of the blocking period (start now, end 0).
                    DebugBridge.D3Validator_reportBlockingOperations(RUMMonitorServiceAPI.getRelatedUserAction(currentThread.getId()), currentThread.getId(), System.currentTimeMillis(), 0);
                }
            } catch (Throwable e) {
                RLog.logErrorWithException("General Error", e);
            }
        }
    }

    @HPHookReturningVoid
    public static void onBeforeThreadRunHook(Object classInstanceObject){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
	        try{
	        
                RLog.log('d', "Enter classType : %s classObject: %s,thread: %s", classInstanceObject.getClass().getName(), classInstanceObject.hashCode(), Thread.currentThread().getName());
                // The object is wrapped only to ask whether its package is excluded; an excluded
                // object is logged and not processed.
                if(AsyncOperation.isIgnoredAsync(new AsyncOperation.AsyncObjectInstanceInformation(classInstanceObject))) {
                    RLog.log('d', "Package %s is defined to be ignored",classInstanceObject.getClass().getPackage().getName());
                }
                else{
                    UserActionsManager userActionsManager = UserActionsManager.getInstance();
                    // Marks the start of this object's run.
                    userActionsManager.processAsyncOperation(classInstanceObject);
                }
	        } catch(Throwable e) {
                  RLog.logErrorWithException("Error hooking " + e.getMessage()+" classObject: " + getHashCodeString(classInstanceObject) ,e);
            }
		}
    }
    
    @HPHookReturningVoid
    public static void onAfterThreadRunHook(Object classInstanceObject){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			// Computed before the try so the error log can still show a hash; -1 stands for a null
			// object.
			int hashCode = -1;
			if (classInstanceObject != null){
                hashCode = classInstanceObject.hashCode();
            }

	        try{

	            if (classInstanceObject == null) {
                    // A null object becomes an exception so it goes through the same logging path
                    // as other failures.
                    throw new Exception("classInstanceObject was null!");
                }

                RLog.log('d', "Enter classType : %s classObject: %s, thread: %s",classInstanceObject.getClass().getName(), classInstanceObject.hashCode(), Thread.currentThread().getName());

	            UserActionsManager userActionsManager = UserActionsManager.getInstance();
	            // Marks the end of this object's run, pairing with onBeforeThreadRunHook for the
	            // same object.
	            userActionsManager.endAsyncOperation(classInstanceObject);
	        } catch(Throwable e) {
	            RLog.logErrorWithException("Error hooking " + e.getMessage()+" classObject: " + hashCode ,e);
            }
		}
    }
    
    @HPHookReturningVoid
    public static void beforeStartServiceIntent(Intent intent){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
			try{
				RLog.log('d', "Creating a ServiceIntent at thread: " + Thread.currentThread().getId());
				// Tags the service Intent so the handling side can match the same work.
				tagIntentAndHook(intent);
			} catch(Throwable e) {
				RLog.logErrorWithException("Error hooking " +e.getMessage() + " classObject: " + getHashCodeString(intent) ,e);
			}
		}
    }
    
    @HPHookReturningVoid
    public static void onSendBroadcast(Intent intent){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
			try{
				RLog.log('d', "Sending broadcast from thread: " + Thread.currentThread().getId());
				// Tags the broadcast Intent in the same way as a service Intent.
				tagIntentAndHook(intent);
			} catch(Throwable e) {
				RLog.logErrorWithException("Error hooking " +e.getMessage() + " classObject: " + getHashCodeString(intent) ,e);
			}
		}
    }
    
    @HPHookReturningVoid
    public static void onSendBroadcastBundle(Bundle extras){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			
			try{
				RLog.log('d', "Sending bundle from thread: " + Thread.currentThread().getId());
				// A fresh random tag per bundle, so two bundles never share a key.
				final String currIntentId = UUID.randomUUID().toString();
				// A null Bundle throws here, the catch logs it, and no tag is written or started.
				extras.putString(HP_TAG, currIntentId);
				// The tag string itself is started as the async work; this takes the
				// non-FutureTask branch of onThreadConstructorHook.
				onThreadConstructorHook(currIntentId);
			} catch(Throwable e) {
				RLog.logErrorWithException("Error hooking " +e.getMessage() + " classObject: " + getHashCodeString(extras) ,e);
			}
		}
    }
    
	private static void tagIntentAndHook(Intent intent) {
		// A string read back from the extras is a different object but has the same hashCode,
		// because a String's hash depends only on its contents.
		final String currIntentId = UUID.randomUUID().toString();
		// Writing the tag mutates the caller's Intent; a null Intent throws, and the calling hook
		// catches it.
		intent.putExtra(HP_TAG, currIntentId);
		onThreadConstructorHook(currIntentId);
	}

	@HPHookReturningVoid
	public static void startOnHandleIntent(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				RLog.log('d', "Starting to handle Intent at thread: "
						+ Thread.currentThread().getId());
				if (intent == null) {
					RLog.log(
							'w',
							"Unable to start handling Intent at thread: %s, the intent is null, this is either an abuse of the pattern or a bug",
							Thread.currentThread().getId());
					// Returning here leaves no run marked for this Intent.
					return;
				}

				if (intent.hasExtra(HP_TAG)) {
					// The tag read back from the extras is what is marked as starting to run,
					// matching the string started when the Intent was tagged.
					onBeforeThreadRunHook(intent.getStringExtra(HP_TAG));
				} else {
					// Intents sent without a tagging hook, such as system broadcasts, have no tag
					// and are only logged.
					RLog.log(
							'w',
							"Starting intent "
									+ intent.hashCode()
									+ " with no tag (could be the result of listening to a system event broadcast like battery status)");
				}
			} catch (Throwable e) {
				RLog.logErrorWithException("Error hooking " + e.getMessage()
						+ " classObject: " + getHashCodeString(intent), e);
			}
		}
	}

	@HPHookReturningVoid
	public static void startOnHandleBundle(Bundle bundle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				RLog.log('d', "Starting to handle bundle at thread: "
						+ Thread.currentThread().getId());
 	
				
				// A null Bundle throws here and is caught and logged, unlike endOnHandleBundle,
				// which skips null silently.
				final String tag = bundle.getString(HP_TAG);
				if (tag != null) {
					// Marks the tagged work as starting to run on this thread.
					onBeforeThreadRunHook(tag);
				} else {
					RLog.log(
							'w',
							"Starting to handle bundle "
									+ bundle.hashCode()
									+ " with no tag (could be the result of listening to a system event broadcast like battery status)");
				}
			} catch (Throwable e) {
				RLog.logErrorWithException("Error hooking " + e.getMessage()
						+ " classObject: " + getHashCodeString(bundle), e);
			}
		}
	}

	@HPHookReturningVoid
	public static void endOnHandleIntent(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				RLog.log('d', "Finishing to handle Intent at thread: "
						+ Thread.currentThread().getId());
				if (intent == null) {
					RLog.log(
							'w',
							"Unable to end handling Intent at thread: %s, the intent is null, this is either an abuse of the pattern or a bug",
							Thread.currentThread().getId());
					return;
				}
				
				if (intent.hasExtra(HP_TAG)) {
					// Ends the run begun by startOnHandleIntent under the same tag.
					onAfterThreadRunHook(intent.getStringExtra(HP_TAG));
				} else {
					RLog.log(
							'w',
							"Finishing intent " + intent.hashCode()
									+ " with no tag");
				}
			} catch (Throwable e) {
				RLog.logErrorWithException("Error hooking " + e.getMessage()
						+ " classObject: " + getHashCodeString(intent), e);
			}
		}
	}

	@HPHookReturningVoid
	public static void endOnHandleBundle(Bundle bundle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				RLog.log('d', "Finishing to handle Intent at thread: "
						+ Thread.currentThread().getId());
				
				
				// A null Bundle is skipped without any log.
				if (bundle != null) {
					final String tag = bundle.getString(HP_TAG);
					if (tag != null) {
						// Ends the run begun by startOnHandleBundle under the same tag.
						onAfterThreadRunHook(tag);
					} else {
						RLog.log(
								'w',
								"Finishing the handling of bundle "
										+ bundle.hashCode()
										+ " with no tag");
					}
				}
			} catch (Throwable e) {
				RLog.logErrorWithException("Error hooking " + e.getMessage()
						+ " classObject: " + getHashCodeString(bundle), e);
			}
		}
	}

	private static String getHashCodeString(Object obj) {
		// Gives "null" for a null object, so error logging cannot throw on it.
		return obj != null ? String.valueOf(obj.hashCode()) : "null";
	}
    
}
