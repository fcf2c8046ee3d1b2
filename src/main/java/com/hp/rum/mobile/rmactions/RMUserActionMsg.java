/*
 * Carries one user action as an android.os.Message and gathers partial reports of that action into
 * one record. Setters fill the fields; toMessage packs each into the message Bundle under its key,
 * and fromMessage reads them back on the receiving side. updateMsg merges a later report of the
 * same action into this one, and timedout tells when the action has been quiet long enough to
 * close. getHeaders and getValues render the record as one delimited row, and asString gives a
 * readable form for logs.
 */
package com.hp.rum.mobile.rmactions;

import android.os.Bundle;
import android.os.Message;

import com.hp.rum.mobile.rmservice.RMSettings;

/**
 * User action message: the gesture, the control it hit and the screen context it happened in,
 * with its timing. Every field travels in the Bundle of toMessage and is read back by fromMessage
 * under the same key.
 */
public class RMUserActionMsg extends RMMessage implements IRMUserActionMsg {
	/**
	 * The what code of this kind of message, set into the inherited mMsgServiceType by the
	 * constructor; it must differ from the other codes in this package (4 flow, 5 resource use, 6
	 * stop, 7 reopen).
	 */
	public static final int USER_ACTION_MSG = 2;

	/**
	 * Bundle keys: toMessage and fromMessage must use the same key for each field, or the value is
	 * lost in transit.
	 */
	private static final String GESTURE_NAME = "gestureName";
	private static final String GESTURE_PROPS = "gestureProps";
	private static final String CONTROL_TYPE = "controlType";
	private static final String CONTROL_NAME = "controlName";
	private static final String CONTROL_ID = "controlId";
	private static final String CONTEXT_ID = "contextId";
	private static final String CONTEXT_NAME = "contextName";
	private static final String CONTEXT_TYPE = "contextType";
	private static final String CONTEXT_SEQ_ID = "contextSequenceId";
	private static final String START_TIME = "startTime";
	private static final String END_TIME = "endTime";
	private static final String INTERACTIVE_TIME = "interactiveTime";
	private static final String BACKGROUND_TIME = "backgroundTime";
	private static final String IS_LONG_DURATION = "isLongDuration";
	private static final String MAX_NETWORK_ERROR = "maxNetworkError";

	/**
	 * Strings start as "" so a new message renders empty columns, but fromMessage can set them to
	 * null when a key is absent from the Bundle.
	 */
	private String gestureName = "";
	private String gestureProps = "";
	private String controlType = "";
	private String controlName = "";
	private String controlId = "";
	private String contextId = "";
	private String contextName = "";
	private String contextType = "";
	private long contextSequenceId = 0;
	protected long startTime = 0;
	protected long endTime = 0;
	private long interactiveTime = 0;
	private long backgroundTime = 0;
	private boolean isLongDuration = false;
	/**
	 * The highest response code of the network requests made for this action; 0 when none.
	 */
	private int maxNetworkError = 0;

	/**
	 * Tags this instance with USER_ACTION_MSG through the inherited type field before any
	 * serialization.
	 */
	public RMUserActionMsg() {
		mMsgServiceType = USER_ACTION_MSG;
	}

	@Override
	public String getGestureName() {
		return gestureName;
	}

	@Override
	public void setGestureName(String name) {
		this.gestureName = name;
	}

	@Override
	public String getGestureProps() {
		return gestureProps;
	}

	public void setGestureProps(String gestureProps) {
		this.gestureProps = gestureProps;
	}

	@Override
	public String getControlType() {
		return controlType;
	}

	@Override
	public void setControlType(String type) {
		this.controlType = type;
	}

	@Override
	public String getControlName() {
		return controlName;
	}

	@Override
	public void setControlName(String name) {
		this.controlName = name;
	}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String id) {
		this.controlId = id;
	}

	@Override
	public String getContextId() {
		return contextId;
	}

	@Override
	public void setContextId(String id) {
		this.contextId = id;
	}

	@Override
	public String getContextName() {
		return contextName;
	}

	@Override
	public void setContextName(String name) {
		this.contextName = name;
	}

	@Override
	public String getContextType() {
		return contextType;
	}

	@Override
	public void setContextType(String type) {
		this.contextType = type;
	}

	public long getContextSequenceId() {
		return contextSequenceId;
	}

	public void setContextSequenceId(long contextSequenceId) {
		this.contextSequenceId = contextSequenceId;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public long getInteractiveTime() {
		return interactiveTime;
	}

	@Override
	public void setInteractiveTime(long interactiveTime) {
		this.interactiveTime = interactiveTime;
	}

	@Override
	public long getBackgroundTime() {
		return backgroundTime;
	}

	@Override
	public void setBackgroundTime(long backgroundTime) {
		this.backgroundTime = backgroundTime;
	}

	public boolean isLongDuration() {
		return isLongDuration;
	}

	public void setIsLongDuration(boolean isLongDuration) {
		this.isLongDuration = isLongDuration;
	}

	/**
	 * Keeps the highest code reported, so a later successful request does not hide an earlier
	 * error.
	 */
	public void setMaxNetworkError(int networkError) {
		if (networkError > this.maxNetworkError) {
			this.maxNetworkError = networkError;
		}
	}

	/**
	 * A user action is known by its own id only.
	 */
	@Override
	public long getSecondaryId() {
		return 0;
	}

	@Override
	public Message toMessage() {
		// The base class builds the Message and its common fields first; this method only adds its
		// own keys to the same Bundle.
		Message msg = super.toMessage();
		Bundle bundle = msg.getData();
		bundle.putString(GESTURE_NAME, gestureName);
		bundle.putString(GESTURE_PROPS, gestureProps);
		bundle.putString(CONTROL_TYPE, controlType);
		bundle.putString(CONTROL_NAME, controlName);
		bundle.putString(CONTROL_ID, controlId);
		bundle.putString(CONTEXT_ID, contextId);
		bundle.putString(CONTEXT_NAME, contextName);
		bundle.putString(CONTEXT_TYPE, contextType);
		bundle.putLong(CONTEXT_SEQ_ID, contextSequenceId);
		bundle.putLong(START_TIME, startTime);
		bundle.putLong(END_TIME, endTime);
		bundle.putLong(INTERACTIVE_TIME, interactiveTime);
		bundle.putLong(BACKGROUND_TIME, backgroundTime);
		bundle.putBoolean(IS_LONG_DURATION, isLongDuration);
		bundle.putInt(MAX_NETWORK_ERROR, maxNetworkError);
		return msg;
	}

	@Override
	public void fromMessage(Message msg) {
		super.fromMessage(msg);
		Bundle bundle = msg.getData();
		// Bundle.getString returns null for a missing key, so after this call any string field may
		// be null, which is why updateMsg, getValues and asString guard against null.
		gestureName = bundle.getString(GESTURE_NAME);
		gestureProps = bundle.getString(GESTURE_PROPS);
		controlType = bundle.getString(CONTROL_TYPE);
		controlName = bundle.getString(CONTROL_NAME);
		controlId = bundle.getString(CONTROL_ID);
		contextId = bundle.getString(CONTEXT_ID);
		contextName = bundle.getString(CONTEXT_NAME);
		contextType = bundle.getString(CONTEXT_TYPE);
		// Missing numeric and boolean keys read back as 0 or false, the same empty values that
		// updateMsg ignores when merging.
		contextSequenceId = bundle.getLong(CONTEXT_SEQ_ID);
		startTime = bundle.getLong(START_TIME);
		endTime = bundle.getLong(END_TIME);
		interactiveTime = bundle.getLong(INTERACTIVE_TIME);
		backgroundTime = bundle.getLong(BACKGROUND_TIME);
		isLongDuration = bundle.getBoolean(IS_LONG_DURATION);
		maxNetworkError = bundle.getInt(MAX_NETWORK_ERROR);
	}

	/**
	 * Fields of the other message replace this message's fields unless they hold the empty value
	 * (0 or ""). The end time and the network error only grow, and a long duration stays so.
	 */
	@Override
	public void updateMsg(IRMMessage msg) {
		super.updateMsg(msg);
		// Throws ClassCastException unless the caller passes another RMUserActionMsg, so merges
		// must be between messages of the same kind.
		RMUserActionMsg uaMsg = (RMUserActionMsg) msg;
		// nonNull guards against fields left null by fromMessage on the other message.
		gestureName = updateField(gestureName, nonNull(uaMsg.getGestureName()), "");
		gestureProps = updateField(gestureProps, nonNull(uaMsg.getGestureProps()), "");
		controlType = updateField(controlType, nonNull(uaMsg.getControlType()), "");
		controlName = updateField(controlName, nonNull(uaMsg.getControlName()), "");
		controlId = updateField(controlId, nonNull(uaMsg.getControlId()), "");
		contextId = updateField(contextId, nonNull(uaMsg.getContextId()), "");
		contextName = updateField(contextName, nonNull(uaMsg.getContextName()), "");
		contextType = updateField(contextType, nonNull(uaMsg.getContextType()), "");
		contextSequenceId = updateField(contextSequenceId, uaMsg.getContextSequenceId(), 0L);
		startTime = updateField(startTime, uaMsg.getStartTime(), 0L);
		// A plain replace would let an earlier report shrink the end; for example an own end time
		// of 2000 and another of 1500 keeps 2000, while 2500 moves it to 2500.
		if (uaMsg.getEndTime() > endTime) {
			endTime = uaMsg.getEndTime();
		}
		interactiveTime = updateField(interactiveTime, uaMsg.getInteractiveTime(), 0L);
		backgroundTime = updateField(backgroundTime, uaMsg.getBackgroundTime(), 0L);
		// With false as the empty value, a true from the other message sets this flag, and a false
		// leaves it as it was.
		isLongDuration = updateField(isLongDuration, uaMsg.isLongDuration(), false);
		// Reads the field directly and goes through the max check, so 0 merged with 500 gives 500
		// and 500 merged with 200 stays 500.
		setMaxNetworkError(uaMsg.maxNetworkError);
	}

	/**
	 * Measured from the end time, or from the last update when that came later.
	 */
	@Override
	public boolean timedout(long timeOutTresholdMs) {
		// For example, with an end time of 1000, a last update at 3000 and a threshold of 5000,
		// the action times out once the clock reaches 8000.
		long lastActivity = Math.max(endTime, mLastUpdateTime);
		return System.currentTimeMillis() - lastActivity >= timeOutTresholdMs;
	}

	@Override
	public String getHeaders() {
		// Column names for getValues, in the same order; the two must be kept in step.
		return "gesture_name;;gesture_props;;control_type;;control_name;;control_id;;context_type;;context_name;;context_id;;" +
				"context_seq_id;;start_time;;end_time;;interactive_time;;background_time;;is_long_duration;;max_net_error";
	}

	@Override
	public String getValues() {
		// Context columns come out as type, name, id, the order getHeaders names them, not the
		// order the fields are declared in.
		String d = RMSettings.MESSAGE_DELIMITER;
		// Free text is escaped so a ";" inside it cannot be read as the field separator.
		return quoatedField(nonNull(gestureName)) + d + quoatedField(nonNull(gestureProps)) + d
				+ quoatedField(nonNull(controlType)) + d + quoatedField(nonNull(controlName)) + d
				+ quoatedField(nonNull(controlId)) + d + quoatedField(nonNull(contextType)) + d
				+ quoatedField(nonNull(contextName)) + d + quoatedField(nonNull(contextId)) + d
				+ contextSequenceId + d + startTime + d + endTime + d + interactiveTime + d
				+ backgroundTime + d + isLongDuration + d + maxNetworkError;
	}

	@Override
	public String asString() {
		StringBuilder sb = new StringBuilder(super.asString());
		sb.append("Gesture: ").append(gestureName);
		// gestureProps may be null after fromMessage, and the brackets are left out when it is
		// empty.
		if (gestureProps != null && gestureProps.length() > 0) {
			sb.append(" (").append(gestureProps).append(")");
		}
		sb.append("\n");
		sb.append("Control: ").append(controlType).append(" '").append(controlName).append("' id=").append(controlId).append("\n");
		sb.append("Context: ").append(contextType).append(" '").append(contextName).append("' id=").append(contextId)
				.append(" seq=").append(contextSequenceId).append("\n");
		// Duration is end minus start, e.g. 1750 - 1000 = 750; while the start time is still 0 it
		// shows the end time itself.
		sb.append("StartTime: ").append(startTime).append(" EndTime: ").append(endTime)
				.append(" Duration: ").append(endTime - startTime).append("\n");
		// A zero interactive or background time is treated as not measured and its line is left
		// out.
		if (interactiveTime != 0) {
			sb.append("InteractiveTime: ").append(interactiveTime).append("\n");
		}
		if (backgroundTime != 0) {
			sb.append("BackgroundTime: ").append(backgroundTime).append("\n");
		}
		sb.append("LongDuration: ").append(isLongDuration).append(" MaxNetworkError: ").append(maxNetworkError).append("]");
		return sb.toString();
	}
}
