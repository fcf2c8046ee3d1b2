package com.hp.rum.mobile.rmactions;

import android.os.Message;

/**
 * Asks the service to send what it holds and stop. Only the what code travels.
 */
public class RMStopMsg {
	public static final int STOP_MSG = 6;

	public Message toMessage() {
		return Message.obtain(null, STOP_MSG, 0, 0);
	}
}
