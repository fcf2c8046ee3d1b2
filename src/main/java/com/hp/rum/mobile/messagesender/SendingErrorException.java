package com.hp.rum.mobile.messagesender;

/**
 * Sending failed and no retries are left.
 */
public class SendingErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public SendingErrorException() {
		super();
	}
}
