package com.hp.rum.mobile.rmactions;

import android.os.Bundle;
import android.os.Message;

import com.hp.rum.mobile.rmservice.RMSettings;

import java.util.UUID;

/**
 * Resource use of one session: network bytes, battery percent and duration. It is not queued;
 * the service appends its columns to the status block.
 */
public class RMResourceUtilizationMsg extends RMMessage {
	public static final int RESOURCE_UTILIZATION_MSG = 5;

	private static final String ID = "id";
	private static final String NETWORK_USAGE = "networkUsage";
	private static final String BATTERY_USAGE = "batteryUsage";
	private static final String SESSION_DURATION = "sessionDuration";

	/**
	 * Taken from a random UUID, so each message gets its own id without a shared counter.
	 */
	private long id = Math.abs(UUID.randomUUID().getMostSignificantBits());
	private long networkUsage = 0;
	private int batteryUsage = 0;
	private long sessionDuration = 0;

	public RMResourceUtilizationMsg() {
		mMsgServiceType = RESOURCE_UTILIZATION_MSG;
	}

	public long getId() {
		return id;
	}

	public void setNetworkUsage(long networkUsage) {
		this.networkUsage = networkUsage;
	}

	public void setBatteryUsage(int batteryUsage) {
		this.batteryUsage = batteryUsage;
	}

	public void setSessionDuration(long sessionDuration) {
		this.sessionDuration = sessionDuration;
	}

	@Override
	public long getSecondaryId() {
		return 0;
	}

	@Override
	public Message toMessage() {
		Message msg = super.toMessage();
		Bundle bundle = msg.getData();
		bundle.putLong(ID, id);
		bundle.putLong(NETWORK_USAGE, networkUsage);
		bundle.putInt(BATTERY_USAGE, batteryUsage);
		bundle.putLong(SESSION_DURATION, sessionDuration);
		return msg;
	}

	@Override
	public void fromMessage(Message msg) {
		super.fromMessage(msg);
		Bundle bundle = msg.getData();
		id = bundle.getLong(ID);
		networkUsage = bundle.getLong(NETWORK_USAGE);
		batteryUsage = bundle.getInt(BATTERY_USAGE);
		sessionDuration = bundle.getLong(SESSION_DURATION);
	}

	@Override
	public String getHeaders() {
		// Column names for getValues, in the same order; they follow the status columns.
		return "network_usage;;battery_usage;;session_duration";
	}

	@Override
	public String getValues() {
		String d = RMSettings.MESSAGE_DELIMITER;
		return networkUsage + d + batteryUsage + d + sessionDuration;
	}

	@Override
	public String asString() {
		StringBuilder sb = new StringBuilder(super.asString());
		sb.append("NetworkUsage: ").append(networkUsage).append("\n");
		sb.append("BatteryUsage: ").append(batteryUsage).append("\n");
		sb.append("SessionDuration: ").append(sessionDuration).append("]\n");
		return sb.toString();
	}
}
