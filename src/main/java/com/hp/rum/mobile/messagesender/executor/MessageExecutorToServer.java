package com.hp.rum.mobile.messagesender.executor;

import com.hp.rum.mobile.hooks.NetworkHooks;
import com.hp.rum.mobile.messagesender.MessageSenderContext;
import com.hp.rum.mobile.messagesender.SendingErrorException;
import com.hp.rum.mobile.messagesender.SendingRetryException;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.utils.RLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Queue;
import java.util.zip.GZIPOutputStream;

/**
 * Posts the formatted payloads to the server, gzip compressed. Subclasses give the URL, the
 * request headers and the connect handshake.
 */
public abstract class MessageExecutorToServer implements MessageExecutor {

	protected StatusCollector mStatusCollector;

	public MessageExecutorToServer(StatusCollector statusCollector) {
		this.mStatusCollector = statusCollector;
	}

	/**
	 * The URL to post to: the connect URL before the first message was sent, the data URL after.
	 */
	protected abstract String getProbeUrl(boolean isFirstMessageSent);

	/**
	 * Sets the method, output and headers of the request before anything is written.
	 */
	protected abstract void populateRequestHeaders(HttpURLConnection conn) throws IOException;

	/**
	 * Receives the server's answer to a data post, when dynamic configuration is enabled.
	 */
	protected abstract void handleDynamicConfiguration(String response);

	/**
	 * Reports a request of the agent itself as a network action.
	 */
	protected abstract void reportSelfNetworkAction(String url, long startTime, long resStartTime, long resEndTime, int reqPayloadSize, int responseSize, HttpURLConnection conn, boolean bFirst);

	/**
	 * The server took the payload when it answered 200 OK.
	 */
	protected boolean isConnected(String response, HttpURLConnection connection) {
		try {
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			RLog.logTagWithException('w', mLogTag, e, "Failed to read the response code");
			return false;
		}
	}

	/**
	 * Posts the payloads one by one, oldest first. A payload leaves the queue only when the server
	 * took it; each success restores the full retry budget and moves the send time baseline. The
	 * first failure costs one retry and ends this call: SendingRetryException while retries are
	 * left, SendingErrorException when none are.
	 */
	@Override
	public boolean sendMessage(Queue<String> mReadyMessagesQueue, MessageSenderContext messageSenderContext) throws SendingErrorException, SendingRetryException {
		boolean sent = false;
		while (!mReadyMessagesQueue.isEmpty()) {
			String content = mReadyMessagesQueue.peek();
			String probeUrl = getProbeUrl(messageSenderContext.isFisrtMessageSent());
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(probeUrl).openConnection();
				populateRequestHeaders(conn);
				int headersSize = NetworkHooks.getHeaderStrings(conn.getRequestProperties()).length();
				RLog.logTag('i', mLogTag, "sending message to %s : %s", probeUrl, content);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				GZIPOutputStream gos = new GZIPOutputStream(bos);
				gos.write(content.getBytes("UTF-8"));
				gos.finish();
				gos.close();
				int contentSize = bos.size();
				bos.writeTo(conn.getOutputStream());
				bos.close();

				long reqStart = System.currentTimeMillis();
				int responseCode = conn.getResponseCode();
				long resStart = System.currentTimeMillis();
				String response = "";
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder input = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						input.append(line);
					}
					in.close();
					response = input.toString();
				}
				long resEnd = System.currentTimeMillis();

				if (!isConnected(response, conn)) {
					throw new IOException("Message not accepted, response code: " + responseCode + ", uri=" + probeUrl);
				}

				mReadyMessagesQueue.remove();
				messageSenderContext.setmRetries(RMSettings.NUM_RETRIES);
				messageSenderContext.setSendTimeBaseline(System.currentTimeMillis());
				sent = true;
				RLog.logTag('d', mLogTag, "message sent, response: %s", response);

				reportSelfNetworkAction(probeUrl, reqStart, resStart, resEnd, headersSize + contentSize, response.length(), conn, false);
				if (RMSettings.ENABLE_DYNAMIC_CONFIGURATION == 1) {
					handleDynamicConfiguration(response);
				}
			} catch (IOException e) {
				messageSenderContext.setmRetries(messageSenderContext.getmRetries() - 1);
				RLog.logTagWithException('e', mLogTag, e, "Failed to send message, retries = %s", messageSenderContext.getmRetries());
				if (messageSenderContext.getmRetries() <= 0) {
					throw new SendingErrorException();
				}
				throw new SendingRetryException();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		return sent;
	}
}
