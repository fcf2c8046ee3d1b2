package com.hp.rum.mobile.messagesender;

import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;

/**
 * Limits the traffic rate: at most RMSettings.MAX_TRAFFIC_RATE_MESSAGES messages are accepted per
 * period. Once the limit is reached, messages are refused until the period ends.
 */
public class MessageSenderFuse {
	private static final String TAG = RMSettings.LOG_TAG_PREFIX + ".MessageSenderFuse";

	/**
	 * Length of one counting period in milliseconds (one hour).
	 */
	public static final long TRAFFIC_RATE_PERIOD_MS = 60L * 60L * 1000L;

	public enum MessageAcceptanceStatus {
		ACCEPTED(true),
		REJECTED_TRAFFIC_LIMIT(false);

		private final boolean accepted;

		MessageAcceptanceStatus(boolean accepted) {
			this.accepted = accepted;
		}

		public boolean isAccepted() {
			return accepted;
		}
	}

	private long periodStart = System.currentTimeMillis();
	private int acceptedInPeriod = 0;

	/**
	 * True while the messages accepted in the current period have reached the limit.
	 */
	public synchronized boolean hasReachedTrafficLimits() {
		startNewPeriodIfDue();
		return acceptedInPeriod >= RMSettings.MAX_TRAFFIC_RATE_MESSAGES;
	}

	/**
	 * Counts msg against the limit when it is accepted.
	 */
	public synchronized MessageAcceptanceStatus accept(String msg) {
		if (hasReachedTrafficLimits()) {
			RLog.logTag('d', TAG, "Traffic limit of %s messages reached, message refused", RMSettings.MAX_TRAFFIC_RATE_MESSAGES);
			return MessageAcceptanceStatus.REJECTED_TRAFFIC_LIMIT;
		}
		acceptedInPeriod++;
		return MessageAcceptanceStatus.ACCEPTED;
	}

	private void startNewPeriodIfDue() {
		long now = System.currentTimeMillis();
		if (now - periodStart >= TRAFFIC_RATE_PERIOD_MS) {
			periodStart = now;
			acceptedInPeriod = 0;
		}
	}
}
