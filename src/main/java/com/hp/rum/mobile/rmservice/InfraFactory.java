/*
 * Supplies the monitoring code with its collaborators: status collector, message executor, crash
 * sender, application handler, hybrid handler, service message handler and crash messages. The
 * status collector and message handler live in static fields and are built lazily on first
 * request, so later callers share one instance; the remaining getters build a new object per call.
 * The executor choice follows RMSettings.IS_DATA, and the queues given to the sender belong to the
 * shared message handler.
 */
package com.hp.rum.mobile.rmservice;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.hp.rum.mobile.crashanalysis.CrashReportSender;
import com.hp.rum.mobile.crashanalysis.EumMobileCrashReportSender;
import com.hp.rum.mobile.hooks.HybridHandler;
import com.hp.rum.mobile.messagesender.MessageHandler;
import com.hp.rum.mobile.messagesender.executor.EumMobileMessageExecuterToServer;
import com.hp.rum.mobile.messagesender.executor.MessageExecutor;
import com.hp.rum.mobile.messagesender.executor.MessageExecutorToFile;
import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmactions.EumCrashMsg;
import com.hp.rum.mobile.rmactions.RMCrashMsg;
import com.hp.rum.mobile.rmapplication.EummApplicationHandler;
import com.hp.rum.mobile.statuscollector.StatusCollector;
import com.hp.rum.mobile.statuscollector.StatusCollectorEumMobile;

import java.util.List;

public class InfraFactory {
	
	private static StatusCollectorEumMobile statusCollector = null;
	private static MessageHandler messageHandler = null;
	
	public static StatusCollector getStatusCollector(Context context) {
		if(statusCollector==null) {
			statusCollector = new StatusCollectorEumMobile(context);
		}
		return statusCollector;
		
	}
	/**
	 * Only the exact string DATA selects the file executor; anything else, including the default
	 * SERVER, builds the server executor around the shared status collector, creating it from this
	 * context if needed.
	 */
	public static MessageExecutor getMessageExecutor(Context context) {
		MessageExecutor me = null;
		if(RMSettings.IS_DATA.equals("DATA")) {
			me = new MessageExecutorToFile(context); 
		} else {
			me = new EumMobileMessageExecuterToServer(getStatusCollector(context));
		}
		return me;
	}
	
	public static CrashReportSender getCrashReportSender(Application application) {
		return new EumMobileCrashReportSender(application);
	}
	
	public static ApplicationHandler getApplicationHandler(Application application) {
		return new EummApplicationHandler(application);
	}
	
	public static HybridAppHandler getHybridHandler() {
		return HybridHandler.instance();
	}
	
	/**
	 * The service argument is used only on the first call; once the handler is cached, later calls
	 * return it whatever service they pass.
	 */
	public static Handler getMessageHandler(RumServiceUtils service) {
		if(messageHandler==null) {
			messageHandler = new MessageHandler(service);
		}
		return messageHandler;
	}
	
	/**
	 * The cast means the handler passed in must be a MessageHandler, otherwise a
	 * ClassCastException is thrown.
	 */
	public static void setMessageHandler(Handler mh) {
		messageHandler = (MessageHandler) mh;
	}
	
	public static List<RMMsgLifeCycle> getMessageQueues(RumServiceUtils service) {
		// Called for its side effect, so the handler exists before its queues are read.
		getMessageHandler(service);
		return messageHandler.getQueues();
	}
	
	public static RMCrashMsg newCrashMsg() {
		return new EumCrashMsg();
	}
	
}
