package com.hp.rum.mobile.rmactions;

/**
 * IRMNetworkMsg. Interface of network request message.
 */
public interface IRMNetworkMsg extends IRMMessage {

	/**
	 * Times are wall clock milliseconds; sizes are in bytes.
	 */
	long getRequestTime();
	void setRequestTime(long requestTime);
	int getResponseCode();
	void setResponseCode(int responseCode);
	void setRequestSize(long requestSize);
	void setResponseSize(long responseSize);
	void setResponseStart(long responseStart);
	void setResponseEnd(long responseEnd);
	void setClientMethod(String clientMethod);
	void setDocumentLocationHref(String documentLocationHref);
	void setPostData(String postData);
	void setRequestHeaders(String requestHeaders);
	void setResponseHeaders(String responseHeaders);
}
