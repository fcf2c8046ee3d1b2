package com.hp.rum.mobile.messagesender.formatter;

import com.hp.rum.mobile.rmactions.RMUserFlowMsg;

/**
 * User flows section: "UF;;" and the user flow columns, then one line per message.
 */
public class UserFlowsMessageFormatter extends AbstractMessageFormatter {

	@Override
	protected String formatHeader() {
		return "UF;;" + new RMUserFlowMsg().getHeaders() + "\n";
	}

	@Override
	protected String getMsgTypeForLog() {
		return "user flow";
	}
}
