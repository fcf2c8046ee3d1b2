package com.hp.rum.mobile.rmactions;

import android.os.Message;

/**
 * Tells the service that the application came back from the background. Only the what code
 * travels.
 */
public class RMReopenMsg {
	public static final int REOPEN_MSG = 7;

	public Message toMessage() {
		return Message.obtain(null, REOPEN_MSG, 0, 0);
	}
}
