package com.hp.rum.mobile.messagesender;

/**
 * Sending failed; it may be tried again later.
 */
public class SendingRetryException extends Exception {
	private static final long serialVersionUID = 1L;

	public SendingRetryException() {
		super();
	}
}
