package com.hp.rum.mobile.messagesender.formatter;

import com.hp.rum.mobile.rmactions.RMUserActionMsg;

/**
 * User actions section: "UA;;" and the user action columns, then one line per message.
 */
public class UserActionsMessageFormatter extends AbstractMessageFormatter {

	@Override
	protected String formatHeader() {
		return "UA;;" + new RMUserActionMsg().getHeaders() + "\n";
	}

	@Override
	protected String getMsgTypeForLog() {
		return "user action";
	}
}
