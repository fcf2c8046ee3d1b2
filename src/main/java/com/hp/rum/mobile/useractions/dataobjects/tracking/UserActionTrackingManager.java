/*
 * Keeps a process-wide, bounded history of finished user-action trackings, with its size limit
 * read from configuration. Each store runs on a new thread under lockObject, drops the oldest
 * entry when the history is full, then writes the tracking to a file. Reading builds a Gson array
 * under the same lock. Outside debug builds no list is created, so both methods return early.
 */
package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;
import com.hp.rum.mobile.utils.configuration.ConfigurationManager;
import com.hp.rum.mobile.utils.configuration.beans.RootConfigurationBean;

import java.util.LinkedList;

import com.google.gson.JsonArray;

public class UserActionTrackingManager {
	private RootConfigurationBean logConfiguration;
	private LinkedList<UserActionTracking> storedUserActions;
	/**
	 * Created eagerly when the class loads, so the debug flag and configuration are read at that
	 * moment.
	 */
	private static UserActionTrackingManager instance = new UserActionTrackingManager();
	private int currentIndex = 0;
	Object lockObject = new Object();
	
	private UserActionTrackingManager() {
		if (SystemHelpers.isDebug()) {
			logConfiguration = ConfigurationManager.getConfig();
			storedUserActions = new LinkedList <UserActionTracking> ();
		}
	}
	
	public static UserActionTrackingManager getInstance() {
		return instance;
	}
	
	public void storeUserAction(final UserActionTracking uaTracking){	
		if (SystemHelpers.isDebug()) {
			try {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (lockObject) {
								// With a limit of 3 and 3 stored entries, the oldest is removed
								// before the new one is added, so the size stays at 3; with a
								// limit of 0, removeFirst on the empty list throws and the error
								// is logged.
								if (storedUserActions.size() < logConfiguration.getUserActionHistorySize()) {
									storedUserActions.add (uaTracking);
								}
								else {
									storedUserActions.removeFirst();
									storedUserActions.add(uaTracking);
								}
								// The file write runs while the lock is held, so readers wait
								// until it finishes.
								UserActionFileLogManager.printJsonToFileInThread(uaTracking);
							}
						}
						catch(Exception e) {
							RLog.logErrorWithException("Error adding tracking to datastore", e);
						}
					}
				});
				// Every store starts its own thread, so entries from stores issued close together
				// may be added in a different order.
				t.start();
			} catch(Throwable e) {
				RLog.logErrorWithException("Error invoking tracking data modifier thread ", e);
			}
		}
	}
	
	public JsonArray getUserActionsStoredTrackingData() {
		if (!SystemHelpers.isDebug()) {
			return null;
		}
		
		JsonArray retVal = new JsonArray();
		synchronized (lockObject) {
			for(UserActionTracking trackingData :storedUserActions) {
				// Each stored tracking's JSON is rebuilt on every call, while the lock is held.
				retVal.add(trackingData.getUserActionTracking().getInternalJsonObject());
			}
		}
		return retVal;
	}
}
