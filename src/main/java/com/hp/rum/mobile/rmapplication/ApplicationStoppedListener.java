package com.hp.rum.mobile.rmapplication;

/**
 * Told by the message sender when the application has stopped: it is in the background and
 * nothing is left to send.
 */
public interface ApplicationStoppedListener {

	void onApplicationStopped();
}
