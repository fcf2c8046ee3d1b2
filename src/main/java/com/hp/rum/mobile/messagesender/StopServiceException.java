package com.hp.rum.mobile.messagesender;

/**
 * The service must stop sending and shut down.
 */
public class StopServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public StopServiceException() {
		super();
	}
}
