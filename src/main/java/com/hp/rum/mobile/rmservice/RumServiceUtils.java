package com.hp.rum.mobile.rmservice;

import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.IRMMessage;
import com.hp.rum.mobile.rmactions.RMCrashMsg;

/**
 * What the message handler asks of the monitor service for each kind of message it receives.
 */
public interface RumServiceUtils {
	void updateMessage(IRMMessage msg, RMMsgLifeCycle msgLifeCycle);

	void handleCrash(RMCrashMsg crashMsg);

	void updateResourceUtilizationMessage(IRMMessage msg);

	void handleStop();

	void handleReopen();
}
