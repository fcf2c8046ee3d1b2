/*
 * Assembles the final signed payload from several message lifecycles. format gathers each
 * lifecycle's formatted text. If any text was gathered, or sending is forced, format puts a status
 * block in front through formatStatus and appends a SHA-256 signature line built by
 * messageSignature. getCh is a standalone numeric transform of a string key.
 */
package com.hp.rum.mobile.messagesender.formatter;

import com.hp.rum.mobile.messagesender.MessageSender;
import com.hp.rum.mobile.messagesender.MessageSenderFuse;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.utils.RLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageFormatter {
	private static final String TAG = RMSettings.LOG_TAG_PREFIX + ".MessageFormatter";
	/**
	 * Returns null when the fuse reports traffic limits or nothing was collected, unless anyway is
	 * set, which forces a status-only payload.
	 */
	public String format(RMMsgLifeCycle queues[], StatusCollector statusCollector, MessageSenderFuse messageSenderFuse,boolean anyway, MessageSender.MessageExecutorTypes MessageExecutorType) {
		RLog.log('d', TAG , String.format("format(): out of %s queues", queues.length));
		if (anyway || !messageSenderFuse.hasReachedTrafficLimits()) {
			StringBuilder msg = new StringBuilder();
			boolean emptyMessage = true;
			// collect action messages of all queues into one buffer
			for (RMMsgLifeCycle mc : queues) {
				String msgPart = mc.format(statusCollector, messageSenderFuse);
				if(msgPart != null)
					msg.append(msgPart);
			}
			emptyMessage = msg.length() == 0;
			if (anyway || !emptyMessage) {
			    // prepare the status message (do it last to make sure statuses are up to date)
				formatStatus(msg, statusCollector, messageSenderFuse, MessageExecutorType);
				String msgStr = msg.toString();
				// The hash covers the payload plus a fixed suffix, but only the payload and the
				// hex digest are returned.
				return msgStr + "SIG;;" + messageSignature(msgStr + "SIGNATURE_SALT_PLACEHOLDER");
			} else {
				RLog.logTag('d', TAG , "no messages to send at this point");
			}
		}
		return null;
	}

	private void formatStatus(StringBuilder msg, StatusCollector statusCollector, MessageSenderFuse messageSenderFuse, MessageSender.MessageExecutorTypes executorType) {
		// Both branches put the status in front of the messages and then clear the collector's
		// additional message.
		if(executorType == MessageSender.MessageExecutorTypes.DATA) {
			msg.insert(0, statusCollector.toDataFormat());
			statusCollector.setAdditionalMessage(null);
		}
		else {
			String status = "ST;;";
			status += statusCollector.getHeaders() + "\n";
			status += statusCollector.toString() + "\n";
			statusCollector.setAdditionalMessage(null);
			msg.insert(0, status);  // add status to the beginning
		}
	}
	
    /**
     * Parses s as a long, and any value other than 7 becomes ((key*4)-1008)*2; for example "300"
     * gives (1200-1008)*2 = 384, while 7 or unparsable input returns "7".
     */
    public static String getCh(String s)
    {
        String result = "7";
        try {
        	RLog.logTag('d', TAG, "key value is: %s", s);
			long key = new Long(s);
			if(key != 7)
			{
				key = ((key * 4) - 1008) * 2;
				return String.valueOf(key);
			}
		} catch (NumberFormatException e) {						
			RLog.logTagWithException('d', TAG, e, "ch value is not valid: %s", s);
		}
        return result;
    }

	private String messageSignature(String msg) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(msg.getBytes());
			byte byteData[] = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
				// each byte becomes two zero-padded digits; for example 0x0a gives "10a", then
				// "0a". The 32 digest bytes give 64 characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			RLog.logTagWithException('e', TAG, e, "failed to hash");
		}
		return result;
	}
	
}
