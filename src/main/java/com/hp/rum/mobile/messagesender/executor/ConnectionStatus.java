package com.hp.rum.mobile.messagesender.executor;

/**
 * Whether the sender has connected to the server; stored by name in the shared preferences.
 */
public enum ConnectionStatus {
	CONNECTED,
	DISCONNECTED
}
