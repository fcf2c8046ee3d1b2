/*
 * Records one move of the user to another screen context and carries it as an android.os.Message,
 * each field under a fixed Bundle key. updateMsg merges a later report of the same move into this
 * one, and getHeaders with getValues render it as one delimited row, the context id and name
 * quoted, the sequence id and time as plain numbers.
 */
package com.hp.rum.mobile.rmactions;

import android.os.Bundle;
import android.os.Message;

import com.hp.rum.mobile.rmservice.RMSettings;

/**
 * User flow message: the user moved to another screen context at the given time.
 */
public class RMUserFlowMsg extends RMMessage {
	/**
	 * The what code of this kind of message, placed in the inherited type field by the
	 * constructor.
	 */
	public static final int USER_FLOW_MSG = 4;

	private static final String CONTEXT_ID = "contextId";
	private static final String CONTEXT_NAME = "contextName";
	private static final String CONTEXT_SEQ_ID = "contextSequenceId";
	private static final String TIME = "time";

	private String contextId = "";
	private String contextName = "";
	private long contextSequenceId = 0;
	private long time = 0;

	public RMUserFlowMsg() {
		mMsgServiceType = USER_FLOW_MSG;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public long getContextSequenceId() {
		return contextSequenceId;
	}

	public void setContextSequenceId(long contextSequenceId) {
		this.contextSequenceId = contextSequenceId;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * A flow message is known by its own id only.
	 */
	@Override
	public long getSecondaryId() {
		return 0;
	}

	@Override
	public Message toMessage() {
		// The base class builds the Message first; this adds the flow fields to its Bundle.
		Message msg = super.toMessage();
		Bundle bundle = msg.getData();
		bundle.putString(CONTEXT_ID, contextId);
		bundle.putString(CONTEXT_NAME, contextName);
		bundle.putLong(CONTEXT_SEQ_ID, contextSequenceId);
		bundle.putLong(TIME, time);
		return msg;
	}

	@Override
	public void fromMessage(Message msg) {
		super.fromMessage(msg);
		Bundle bundle = msg.getData();
		// A key absent from the Bundle turns a string field into null, so updateMsg and getValues
		// wrap them in nonNull.
		contextId = bundle.getString(CONTEXT_ID);
		contextName = bundle.getString(CONTEXT_NAME);
		contextSequenceId = bundle.getLong(CONTEXT_SEQ_ID);
		time = bundle.getLong(TIME);
	}

	@Override
	public void updateMsg(IRMMessage msg) {
		super.updateMsg(msg);
		// Throws ClassCastException unless the other message is also an RMUserFlowMsg.
		RMUserFlowMsg flowMsg = (RMUserFlowMsg) msg;
		contextId = updateField(contextId, nonNull(flowMsg.getContextId()), "");
		contextName = updateField(contextName, nonNull(flowMsg.getContextName()), "");
		contextSequenceId = updateField(contextSequenceId, flowMsg.getContextSequenceId(), 0L);
		// The time goes through updateField with 0 as the empty value, not through the grow-only
		// check RMUserActionMsg uses for its end time.
		time = updateField(time, flowMsg.getTime(), 0L);
	}

	@Override
	public String getHeaders() {
		// Column names for getValues, in the same order.
		return "context_id;;context_name;;context_seq_id;;flow_time";
	}

	@Override
	public String getValues() {
		String d = RMSettings.MESSAGE_DELIMITER;
		// Only the two free-text ids are escaped; the sequence id and time are numbers and cannot
		// contain the delimiter.
		return quoatedField(nonNull(contextId)) + d + quoatedField(nonNull(contextName)) + d + contextSequenceId + d + time;
	}

	@Override
	public String asString() {
		StringBuilder sb = new StringBuilder(super.asString());
		sb.append("Flow to context: '").append(contextName).append("' id=").append(contextId)
				.append(" seq=").append(contextSequenceId).append("\n");
		sb.append("Time: ").append(time).append("]");
		return sb.toString();
	}
}
