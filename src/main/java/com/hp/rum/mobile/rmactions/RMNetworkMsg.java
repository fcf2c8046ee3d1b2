package com.hp.rum.mobile.rmactions;

import android.os.Bundle;
import android.os.Message;

/**
 * Network request message. Subclasses add their own fields through the Bundle and text hooks,
 * which toMessage, fromMessage and asString call after handling the fields below.
 */
public abstract class RMNetworkMsg extends RMMessage implements IRMNetworkMsg {
	public static final int NETWORK_MSG = 1;

	protected long mRequestSize = 0;
	protected long mResponseSize = 0;
	protected long mRequestTime = 0;
	protected long mResponseStart = 0;
	protected long mResponseEnd = 0;
	protected int mResponseCode = 0;
	protected String mClientMethod = "";
	protected String mDocumentLocationHref = "";
	protected String mPostData = "";
	protected String mRequestHeaders = "";
	protected String mResponseHeaders = "";

	public RMNetworkMsg() {
		mMsgServiceType = NETWORK_MSG;
	}

	public long getRequestSize() {
		return mRequestSize;
	}

	@Override
	public void setRequestSize(long requestSize) {
		this.mRequestSize = requestSize;
	}

	public long getResponseSize() {
		return mResponseSize;
	}

	@Override
	public void setResponseSize(long responseSize) {
		this.mResponseSize = responseSize;
	}

	@Override
	public long getRequestTime() {
		return mRequestTime;
	}

	@Override
	public void setRequestTime(long requestTime) {
		this.mRequestTime = requestTime;
	}

	public long getResponseStart() {
		return mResponseStart;
	}

	@Override
	public void setResponseStart(long responseStart) {
		this.mResponseStart = responseStart;
	}

	public long getResponseEnd() {
		return mResponseEnd;
	}

	@Override
	public void setResponseEnd(long responseEnd) {
		this.mResponseEnd = responseEnd;
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}

	public String getClientMethod() {
		return mClientMethod;
	}

	@Override
	public void setClientMethod(String clientMethod) {
		this.mClientMethod = clientMethod;
	}

	public String getDocumentLocationHref() {
		return mDocumentLocationHref;
	}

	@Override
	public void setDocumentLocationHref(String documentLocationHref) {
		this.mDocumentLocationHref = documentLocationHref;
	}

	public String getPostData() {
		return mPostData;
	}

	@Override
	public void setPostData(String postData) {
		this.mPostData = postData;
	}

	public String getRequestHeaders() {
		return mRequestHeaders;
	}

	@Override
	public void setRequestHeaders(String requestHeaders) {
		this.mRequestHeaders = requestHeaders;
	}

	public String getResponseHeaders() {
		return mResponseHeaders;
	}

	@Override
	public void setResponseHeaders(String responseHeaders) {
		this.mResponseHeaders = responseHeaders;
	}

	/**
	 * A network message is known by its own id only.
	 */
	@Override
	public long getSecondaryId() {
		return 0;
	}

	@Override
	public Message toMessage() {
		// The parent's Message carries the what code and the base fields; the keys here must
		// match those read in fromMessage.
		Message msg = super.toMessage();
		Bundle bundle = msg.getData();
		bundle.putLong("mRequestSize", mRequestSize);
		bundle.putLong("mResponseSize", mResponseSize);
		bundle.putLong("mRequestTime", mRequestTime);
		bundle.putLong("mResponseStart", mResponseStart);
		bundle.putLong("mResponseEnd", mResponseEnd);
		bundle.putInt("mResponseCode", mResponseCode);
		bundle.putString("mClientMethod", mClientMethod);
		bundle.putString("mDocumentLocationHref", mDocumentLocationHref);
		bundle.putString("mPostData", mPostData);
		bundle.putString("mRequestHeaders", mRequestHeaders);
		bundle.putString("mResponseHeaders", mResponseHeaders);
		toMessage(bundle);
		return msg;
	}

	@Override
	public void fromMessage(Message msg) {
		super.fromMessage(msg);
		Bundle bundle = msg.getData();
		mRequestSize = bundle.getLong("mRequestSize");
		mResponseSize = bundle.getLong("mResponseSize");
		mRequestTime = bundle.getLong("mRequestTime");
		mResponseStart = bundle.getLong("mResponseStart");
		mResponseEnd = bundle.getLong("mResponseEnd");
		mResponseCode = bundle.getInt("mResponseCode");
		mClientMethod = bundle.getString("mClientMethod");
		mDocumentLocationHref = bundle.getString("mDocumentLocationHref");
		mPostData = bundle.getString("mPostData");
		mRequestHeaders = bundle.getString("mRequestHeaders");
		mResponseHeaders = bundle.getString("mResponseHeaders");
		fromMessage(bundle);
	}

	/**
	 * Adds the subclass's fields to the Bundle built by toMessage().
	 */
	public abstract void toMessage(Bundle baseFields);

	/**
	 * Reads the subclass's fields from the Bundle given to fromMessage(Message).
	 */
	public abstract void fromMessage(Bundle allFields);

	/**
	 * Appends the subclass's fields to the text built by asString().
	 */
	public abstract void asString(StringBuilder builder);

	/**
	 * Returns the location to report for the request. The post data and request headers are
	 * offered to subclasses that fold them into the location; here the url is kept as it is.
	 */
	protected String prepareLocation(String url, String postData, String requestHeaders) {
		return url;
	}

	/**
	 * Fields of the other message replace this message's fields unless they hold the empty value
	 * (0 or ""), so parts reported separately for the same request add up to one message.
	 */
	@Override
	public void updateMsg(IRMMessage msg) {
		super.updateMsg(msg);
		RMNetworkMsg netMsg = (RMNetworkMsg) msg;
		mRequestSize = updateField(mRequestSize, netMsg.getRequestSize(), 0L);
		mResponseSize = updateField(mResponseSize, netMsg.getResponseSize(), 0L);
		mRequestTime = updateField(mRequestTime, netMsg.getRequestTime(), 0L);
		mResponseStart = updateField(mResponseStart, netMsg.getResponseStart(), 0L);
		mResponseEnd = updateField(mResponseEnd, netMsg.getResponseEnd(), 0L);
		mResponseCode = updateField(mResponseCode, netMsg.getResponseCode(), 0);
		mClientMethod = updateField(mClientMethod, nonNull(netMsg.getClientMethod()), "");
		mDocumentLocationHref = updateField(mDocumentLocationHref, nonNull(netMsg.getDocumentLocationHref()), "");
		mPostData = updateField(mPostData, nonNull(netMsg.getPostData()), "");
		mRequestHeaders = updateField(mRequestHeaders, nonNull(netMsg.getRequestHeaders()), "");
		mResponseHeaders = updateField(mResponseHeaders, nonNull(netMsg.getResponseHeaders()), "");
	}

	/**
	 * A request is only worth sending once its location and request time are known.
	 */
	@Override
	public boolean isAllDataInMsg() {
		return mDocumentLocationHref != null && mDocumentLocationHref.length() > 0 && mRequestTime > 0;
	}

	/**
	 * Measured from the last update, or from the request time when no update came yet.
	 */
	@Override
	public boolean timedout(long timeOutTresholdMs) {
		long lastActivity = (mLastUpdateTime != 0) ? mLastUpdateTime : mRequestTime;
		return System.currentTimeMillis() - lastActivity >= timeOutTresholdMs;
	}

	@Override
	public String asString() {
		StringBuilder sb = new StringBuilder(super.asString());
		sb.append("URL: ").append(mDocumentLocationHref).append("\n");
		sb.append("Method: ").append(mClientMethod).append("\n");
		sb.append("ResponseCode: ").append(mResponseCode).append("\n");
		sb.append("RequestSize: ").append(mRequestSize).append("\n");
		sb.append("ResponseSize: ").append(mResponseSize).append("\n");
		sb.append("RequestTime: ").append(mRequestTime).append("\n");
		sb.append("ResponseStart: ").append(mResponseStart).append("\n");
		sb.append("ResponseEnd: ").append(mResponseEnd).append("\n");
		asString(sb);
		sb.append("]");
		return sb.toString();
	}
}
