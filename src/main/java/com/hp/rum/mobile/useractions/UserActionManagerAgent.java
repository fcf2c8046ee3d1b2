package com.hp.rum.mobile.useractions;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;

/**
 * Background poller of UserActionsManager.checkUserActionForTimeout, which ends timed out user
 * actions and hands finished ones on. The interval RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL
 * is read before every wait, so a change applies from the next round.
 */
public class UserActionManagerAgent implements Runnable {

	public enum Status {
		STOPPED, RUNNING
	}

	private volatile Status status = Status.STOPPED;

	/**
	 * The current polling thread. A thread that is no longer this one ends its loop, so a stop
	 * followed by a start never leaves two pollers.
	 */
	private volatile Thread pollingThread = null;

	public Status getStatus() {
		return status;
	}

	/**
	 * Starts polling; does nothing while already running.
	 */
	public synchronized void start() {
		if (status == Status.RUNNING) {
			return;
		}
		RLog.log('d', "Starting user action manager agent");
		status = Status.RUNNING;
		pollingThread = new Thread(this, "UserActionManagerAgent");
		pollingThread.setDaemon(true);
		pollingThread.start();
	}

	/**
	 * Stops polling at once, interrupting a wait in progress, and ends the running user action (the
	 * crash sender calls this before it hands the crash on). A check already running finishes.
	 */
	public synchronized void forceStop() {
		RLog.log('d', "Force stopping user action manager agent");
		status = Status.STOPPED;
		Thread thread = pollingThread;
		pollingThread = null;
		if (thread != null) {
			thread.interrupt();
		}
		try {
			UserActionsManager.getInstance().interruptCurrentUserAction();
		} catch (Throwable t) {
			RLog.logErrorWithException("Failed to end the running user action", t);
		}
	}

	@Override
	public void run() {
		Thread current = Thread.currentThread();
		while (status == Status.RUNNING && pollingThread == current) {
			try {
				Thread.sleep(RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
			if (status != Status.RUNNING || pollingThread != current) {
				break;
			}
			try {
				UserActionsManager.getInstance().checkUserActionForTimeout();
			} catch (Throwable t) {
				RLog.logErrorWithException("Failed checking user actions for timeout", t);
			}
		}
		RLog.log('d', "User action manager agent stopped");
	}
}
