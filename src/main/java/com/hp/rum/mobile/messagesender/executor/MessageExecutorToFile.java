package com.hp.rum.mobile.messagesender.executor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import com.hp.rum.mobile.messagesender.MessageSenderContext;
import com.hp.rum.mobile.messagesender.SendingErrorException;
import com.hp.rum.mobile.messagesender.SendingRetryException;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.utils.RLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;

/**
 * Appends messages to a text file in the app's external files directory. There is no connection,
 * so doConnect always succeeds.
 */
public class MessageExecutorToFile implements MessageExecutor{
    public  static final String TAG             = "data.file";

    private              String   fileName;
             private              File     externalDirectory;
			
	 public MessageExecutorToFile(Context context) {
		fileName = "hp-app-network-data.txt";
		
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		
		// externalDirectory is always null at this point, so this check always passes. Without
		// write permission or mounted storage the directory stays null, and every sendMessage
		// returns false.
		if (externalDirectory == null) {
			int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
			if (res == PackageManager.PERMISSION_GRANTED) {
				//Permission granted - check if media is available
	            String state = Environment.getExternalStorageState();
	            if (state.equals(Environment.MEDIA_MOUNTED)) {
	            	//Permission granted and external storage available, so create the directory
	            	externalDirectory = context.getApplicationContext().getExternalFilesDir(null);
	            	if (!externalDirectory.exists()) {
	            		externalDirectory.mkdirs();
	            	}
	                RLog.logTag('i', TAG, "External directory defined: %s", externalDirectory.getAbsolutePath());
	            }
	            else {
	            	//Media not available
	            	RLog.logTag('e', TAG, "External directory not defined - external memory status is not available.");
	            }
	        }
	        else {
	        	//Permission not granted
	        	RLog.logTag('e', TAG, "Permission to write data to external memory file not granted");
	        }
		}
	}

    /**
     * Writes the messages to the external file
     *
     * @param mReadyMessagesQueue
     *            Ready messages to write
     * @return True if messages written; otherwise false
     * @throws SendingErrorException
     *             Error writing messages - retry constraint has exceeded
     * @throws SendingRetryException
     *             Error writing messages - not exceeded retry constraint yet
     */
	@Override
	public boolean sendMessage(Queue<String> mReadyMessagesQueue, MessageSenderContext messageSenderContext) throws SendingErrorException, SendingRetryException {
		boolean result;
		
		String state = Environment.getExternalStorageState();
		
		// Verify media availability and the external directory
	        if (!state.equals(Environment.MEDIA_MOUNTED)) {
	        	RLog.logTag('e', TAG, "Can't write to external memory - not available.");
	        	result = false;
	        } 
	        else if (externalDirectory == null) {
	        	RLog.logTag('e', TAG, "External directory not initialized.");
	        	result = false;
	        }
	        else {
	        	File file = new File(externalDirectory, fileName);
	        	FileWriter fstream = null;
				try {
					// Opens in append mode, so the file grows across calls and is never truncated
					// here.
					fstream = new FileWriter(file, true);
					BufferedWriter out = new BufferedWriter(fstream);
				
					final StringBuilder stringBuilder = new StringBuilder();
					// Takes the whole queue and ends each message with a newline; the queue is emptied
					// once the write succeeded. An empty queue writes nothing and still returns true.
					for (final String msg : mReadyMessagesQueue) {
	                   stringBuilder.append(msg);
	                   stringBuilder.append("\n");
					}
	                messageSenderContext.setmFirstMessageSent(true);
	                messageSenderContext.setSendTimeBaseline(System.currentTimeMillis());
	               final String strContent = stringBuilder.toString();
	                // The Base64 form is used only for the logged size.
	                final byte[] encode = Base64.encode(strContent.getBytes(), Base64.DEFAULT);

	                RLog.logTag('d', mLogTag, "Going to post a message. String length: %d. base64 bytes: %d", strContent.length(), encode.length);

					out.write(strContent);
				
					out.close();
					mReadyMessagesQueue.clear();
					
					RLog.logTag('i', (mLogTag+".write"), "Wrote: %s TO %s", strContent, file.getAbsolutePath());
					
	                // A successful write restores the full retry budget.
	                messageSenderContext.setmRetries(RMSettings.NUM_RETRIES);
	                result = true;
				} catch (IOException e) {
					if (fstream != null) {
						try {
							fstream.close();
						} catch (IOException closeFailure) {
							// the write's failure is the one reported
						}
					}
	                messageSenderContext.setmFirstMessageSent(true);
	                // Each failure costs one retry. At zero or below the caller gets
	                // SendingErrorException, otherwise SendingRetryException.
	                messageSenderContext.setmRetries(messageSenderContext.getmRetries() - 1);
	                RLog.logTagWithException('e', mLogTag, e, "Failed to send message, retries = %s", messageSenderContext.getmRetries());
	                if (messageSenderContext.getmRetries() <= 0)
	                {
	                    throw new SendingErrorException();
	                }
	                throw new SendingRetryException();
				}
			}
	        return result;
	}

	//No connection for saving to file:
	@Override
	public boolean doConnect(MessageSenderContext messageSenderContext) {
		// There is nothing to connect to when writing to a file.
		return true;
	}
}
