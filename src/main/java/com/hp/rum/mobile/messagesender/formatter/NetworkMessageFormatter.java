package com.hp.rum.mobile.messagesender.formatter;

import com.hp.rum.mobile.rmactions.EummNetMessage;

/**
 * Network actions section: "NET;;" and the network message columns, then one line per message.
 */
public class NetworkMessageFormatter extends AbstractMessageFormatter {

	@Override
	protected String formatHeader() {
		return "NET;;" + new EummNetMessage().getHeaders() + "\n";
	}

	@Override
	protected String getMsgTypeForLog() {
		return "network";
	}
}
