/*
 * Connects to a probe server over HTTP and turns its JSON reply into one of three challenge
 * outcomes that decide whether sending may start. doConnect first checks a block-until time kept
 * in shared preferences. setChallenge then posts the gzip-compressed connect message with the
 * headers from populateRequestHeaders. getChallengeStatusFromResponse writes any new challenge key
 * or block period back into those preferences. A CHALLENGED reply makes doConnect try once more,
 * and each exchange that gets a 200 is also reported as a network message unless the application
 * is in the background.
 */
package com.hp.rum.mobile.messagesender.executor;

import com.hp.rum.mobile.hooks.NetworkHooks;
import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.messagesender.MessageSenderContext;
import com.hp.rum.mobile.rmactions.EummNetMessage;
import com.hp.rum.mobile.rmapplication.RUMApplicationSharedPreferences;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.statuscollector.StatusCollectorEumMobile;
import com.hp.rum.mobile.utils.ProbeUrlResolver;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EumMobileMessageExecuterToServer extends MessageExecutorToServer
{
	/**
	 * Resolved for this device's id; supplies both the connect URL and the data URL.
	 */
	private ProbeUrlResolver probeUrlResolver;
    /**
     * Built once in the constructor, so these identification headers stay fixed for the object's
     * life and go on every request.
     */
    private Map<String, String> mRequestHeadersMap;
    /**
     * Counts CHALLENGED replies across one doConnect call and its retry; every CHALLENGED branch
     * sets it back to 0 before returning.
     */
    private int challengeCount = 0;

	private enum ChallengeStatus
	{
		OK, REJECTED, CHALLENGED;
	}

	public EumMobileMessageExecuterToServer(StatusCollector statusCollector)
	{
		super(statusCollector);
		// The constructor requires a StatusCollectorEumMobile; any other collector type fails here
		// with a ClassCastException.
		StatusCollectorEumMobile statusCollectorEumMobile = (StatusCollectorEumMobile) mStatusCollector;
		probeUrlResolver = ProbeUrlResolver.getInstance(statusCollectorEumMobile.getDeviceId());
        // Must come after super(), since the header values read the inherited mStatusCollector.
        mRequestHeadersMap = getmRequestHeadersMap();
	}

    @Override
    protected String getProbeUrl(final boolean isFirstMessageSent)
    {
        // true selects the data URL and false the connect URL; setChallenge always passes false.
        return (isFirstMessageSent) ? probeUrlResolver.getDataUrl() : probeUrlResolver.getConnectUrl();
    }

    @Override
    protected void populateRequestHeaders(HttpURLConnection conn) throws IOException
    {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        // Must run before the output stream is opened, because HttpURLConnection refuses new
        // request properties once connected.
        for (final String headerKey : mRequestHeadersMap.keySet())
        {
            conn.setRequestProperty(headerKey, mRequestHeadersMap.get(headerKey));
        }

        // Set after the map, so these fixed values replace any map entry of the same name; the
        // gzip encoding matches the body that setChallenge compresses.
        conn.setRequestProperty("Content-Type", "application/octet-stream;delimiter=\";;\"");
        conn.setRequestProperty("Content-Encoding", "gzip");
        conn.setRequestProperty("Connection", "close");
    }
	
    @Override
    protected void handleDynamicConfiguration(String response){}


	/**
	 * Connects to the server.
	 * 
	 * @return true if connect is successful; otherwise false.
	 */
    @Override
	public boolean doConnect(MessageSenderContext messageSenderContext)
	{
		boolean connected = false;
		// A block-until time in the future, written after an "n" reply, makes the method return
		// false without a network call; the 0 written after a "y" reply never blocks.
		long blockUntil = RUMApplicationSharedPreferences.getBlockUntil(mStatusCollector.getAppContext());
        if (System.currentTimeMillis() < blockUntil)
		{
			RLog.log('i', "Cannot connect as currently blocked until: %s", dateStringFromMillis(blockUntil));
		}
        else
		{
            // Read only for logging.
            final String challenge = RUMApplicationSharedPreferences.getKey(mStatusCollector.getAppContext());
            RLog.log('i', "Initial challenge value is %s", challenge);
            final ChallengeStatus status = setChallenge(messageSenderContext);

            if(status.equals(ChallengeStatus.OK))
			{
                RLog.log('i', "Challenge value is OK", challenge);
                connected = true;
			}
            else if(status.equals(ChallengeStatus.REJECTED))
            {
                RLog.log('i', "Challenge value is REJECTED", challenge);
                connected = false;
            }
            else if(status.equals(ChallengeStatus.CHALLENGED))
            {
                RLog.log('i', "Challenge value is CHALLENGED", challenge);
                // Only one recursive retry is made per connect; the count starts again once the
                // retry is done, so a later connect gets its own retry.
                challengeCount++;
                // Example: a first CHALLENGED reply makes the count 1 and retries; if the retry is
                // CHALLENGED too, the count reaches 2, no further call is made and false is
                // returned.
                if (challengeCount < 2) {
                    connected = doConnect(messageSenderContext);
                } // else fail rather than fall into infinite loop.
                challengeCount = 0;
            }
		}

		return connected;
	}

    @Override
    protected boolean isConnected(final String response, final HttpURLConnection connection)
    {
        RLog.log('d', "Enter - response: %s", response);
        boolean connected = false;

        try
        {
            // A 403 sets the stored challenge key back to a fixed value and reports not connected;
            // an IOException while reading the code also yields false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
            {
                RLog.log('i', "Resetting challenge");
                RUMApplicationSharedPreferences.setKey(mStatusCollector.getAppContext(), "7");
            }
            else
            {
                connected = super.isConnected(response, connection);
            }
        }
        catch (IOException e)
        {
            // ignore.
        }

        return connected;
    }

    private Map<String, String> getmRequestHeadersMap()
    {
        final Map<String, String> requestHeadersMap = new HashMap<String, String>();
        requestHeadersMap.put("X-HP-IV", "and|" + RMSettings.APK_INFUSER_VERSION);
        requestHeadersMap.put("X-HP-AV", RMSettings.APP_PACKAGE_NAME + "|" + mStatusCollector.getAppVersionCode());
        return requestHeadersMap;
    }

	/**
	 * Sends the connect message and evaluates the challenge returned by the server.
	 * 
	 * @return the resulting challenge status; REJECTED on failure.
	 */
    private ChallengeStatus setChallenge(MessageSenderContext messageSenderContext)
	{
		ChallengeStatus challengeStatus = ChallengeStatus.REJECTED;
		HttpURLConnection conn = null;

		try
		{
			String content = messageSenderContext.prepareMsg();
			
			String probeUrl = getProbeUrl(false);
            conn = (HttpURLConnection)new URL(probeUrl).openConnection();
            populateRequestHeaders(conn);
            // Text length of the request headers, added to the compressed body size for the
            // reported request size.
            int headersSize = NetworkHooks.getHeaderStrings(conn.getRequestProperties()).length();
            RLog.logTag('i', mLogTag, "sending message to %s : %s", probeUrl, content);
			
			// The body is compressed into memory first so its compressed size is known; finish()
			// must run before size() so the gzip trailer is counted.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(content.getBytes("UTF-8"));
			gos.finish();
			gos.close();
			int contentSize = bos.size();
			bos.writeTo(conn.getOutputStream());
			bos.close();
			
			// Request time is taken after the body is handed to the connection and before the
			// response code is read.
			long reqStart = System.currentTimeMillis();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
                long resStart = System.currentTimeMillis();
				RLog.logTag('i', mLogTag, "response code ok, uri=%s", probeUrl);
				
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				StringBuilder input = new StringBuilder();
				// Lines are joined without their line breaks, so response.length() counts none of
				// them.
				while ((line = in.readLine()) != null)
				{
					input.append(line);
				}
                long resEnd = System.currentTimeMillis();

                String response = input.toString();

                reportSelfNetworkAction(probeUrl, reqStart, resStart, resEnd, headersSize + contentSize, response.length(), conn, true);

				RLog.logTag('d', mLogTag, "response message: %s", response);
				
                challengeStatus = getChallengeStatusFromResponse(response);
			}
			else
			{
				// Non-200 replies are REJECTED; an IOException leaves the REJECTED value set at
				// the start.
				challengeStatus = ChallengeStatus.REJECTED;
				RLog.logTag('e', mLogTag, "Challenge not set due to bad response code: %s, response message: %s, uri=%s", conn.getResponseCode(), conn.getResponseMessage(), probeUrl);
			}
		}
		catch (IOException e)
		{
			RLog.logTagWithException('e', mLogTag, e, "Challenge not set due to failure to send message");
		}
		finally
		{
			// Each attempt opens a new connection and closes it here, on failure as well.
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		return challengeStatus;
	}
	

	private ChallengeStatus getChallengeStatusFromResponse(String response)
	{
        RLog.log('d',"Enter - response: %s", response);
        
        ChallengeStatus challengeStatus = ChallengeStatus.REJECTED;
        
        try
		{
			final JSONObject responseJson = new JSONObject(response);
			// getString throws when "cont" is missing, which ends in the catch below and returns
			// REJECTED.
			final String responseStatus = responseJson.getString("cont");
			if (SystemHelpers.isValidString(responseStatus))
			{
				if (responseStatus.equals("y"))
				{
					// isNull is true both for an absent "ch" and for a JSON null.
					if (responseJson.isNull("ch"))
					{
						challengeStatus = ChallengeStatus.OK;
					}
					else
					{
						final String challenge = responseJson.getString("ch");
                        RLog.log('i',"Setting challenge to %s", challenge);
						// The new key is kept in shared preferences, and returning CHALLENGED
						// makes doConnect retry once.
						RUMApplicationSharedPreferences.setKey(mStatusCollector.getAppContext(), challenge);
						challengeStatus = ChallengeStatus.CHALLENGED;
					}

					// Every "y" reply clears the block, whether or not a challenge came with it.
					long blockUntil = 0;
                    RLog.log('i',"Setting blocking period until %s", blockUntil);
                    RUMApplicationSharedPreferences.setBlockUntil(mStatusCollector.getAppContext(), blockUntil);
				}
				else if (responseStatus.equals("n"))
				{
					try
					{
						// Example: a holdFor of 60000 blocks connecting for one minute from now; a
						// missing or non-numeric value is swallowed, leaving the block unchanged,
						// and the reply still counts as REJECTED.
						long holdsFor = responseJson.getLong("holdFor");
                        long blockUntil = System.currentTimeMillis() + holdsFor;
                        RLog.log('i',"Setting blocking period until %s", dateStringFromMillis(blockUntil));
                        RUMApplicationSharedPreferences.setBlockUntil(mStatusCollector.getAppContext(), blockUntil);
                    }
                    catch (Exception e)
                    {
                        // ignore for now.
                    }
					challengeStatus = ChallengeStatus.REJECTED;
				}
			}
		}
		catch (JSONException e)
		{
			RLog.logTagWithException('e', mLogTag, e, "Error while handling response for connect request");
		}
        
        return challengeStatus;
	}
	
	private String dateStringFromMillis(long millis)
	{
		Date d = new Date(millis);
		// The pattern gives hours:minutes:seconds followed by day.month.year, in the default time
		// zone.
		DateFormat s = new SimpleDateFormat("HH:mm:ss 'on' dd.MM.yyyy");
		return s.format(d);
	}

    @Override
    protected void reportSelfNetworkAction(String url, long startTime, long resStartTime, long resEndTime, int reqPayloadSize, int responseSize, HttpURLConnection conn, boolean bFirst) {
        // Nothing is reported while the application is in the background.
        if (RUMApplicationHook.isInBackground()) {
            RLog.log('i', "reportSelfNetworkAction: application is in background, not reporting");
            return;
        }

        RLog.log('i', "reportSelfNetworkAction: reporting self network action");

        EummNetMessage msg = new EummNetMessage();
        msg.setMsgId(conn.hashCode());
        // Request size is the URL length plus the header and body size plus 6; for example, a
        // 40-character URL and 500 bytes give 546.
        msg.setRequestSize(url.length() + reqPayloadSize + 6);
        msg.setClientMethod("POST");
        msg.setDocumentLocationHref(url);
        // Response size adds the text length of the received headers to the body length.
        msg.setResponseSize(NetworkHooks.getHeaderStrings(conn.getHeaderFields()).length() + responseSize);
        // Recorded as 200 whatever conn returned, since the only call in this class comes from the
        // 200 branch of setChallenge.
        msg.setResponseCode(HttpURLConnection.HTTP_OK);
        msg.setRequestTime(startTime);
        msg.setResponseStart(resStartTime);
        msg.setResponseEnd(resEndTime);
        msg.setReadyForSending(true);
        // The finished message is passed on, marked ready, through the handler that InfraFactory
        // supplies.
        InfraFactory.getMessageHandler(null).handleMessage(msg.toMessage());
    }

}
