/*
 * Holds the agent's configuration as public static fields that other classes read directly, with
 * no accessors or validation; most are not final, so settings can be changed in place at run time.
 * It also supplies classInSkipList, which tells whether a class or package name belongs to one of
 * the listed third-party frameworks.
 */
package com.hp.rum.mobile.rmservice;

public class RMSettings {
    
    public static String APK_INFUSER_VERSION = "1.85.1.130";
    
    /**
     * Compared with the exact string DATA by InfraFactory and RUMMonitorService; DATA selects
     * writing messages to file, and any other value selects the server executor.
     */
    public static String IS_DATA = "SERVER";
    
    // Sending Settings    
    public static int MAX_TRAFFIC_RATE_MESSAGES = 1024;
    /**
     * Sending interval bounds in seconds; the DEFAULT_ fields below hold the same 120 and 30.
     */
    public static int MAX_SENDING_INTERVAL = 120;
    public static int MIN_SENDING_INTERVAL = 30;
    
    public static int NETWORK_LOG_UDP_PORT = 41234;
    
    // Settings for Crash Reporting
    public static String CRASH_REPORT_URL;
    public static String CM_URL = "https://monitor.example/hpmobilemon/%s/YOUR_APP_GUID/%s";
    public static String GUID = "YOUR_APP_GUID";
    
    public static boolean OVERRIDE_ACRA = false;
    
	public static final String CRASH_API_PREFIX = "crashreport";
	public static final String DATA_API_PREFIX = "data";         
	public static final String CONNECT_API_PREFIX = "connect";
	    
    public static String APP_PACKAGE_NAME = "com.hp.hpndiscovery";
    public static final String ZMESSAGE_DELIMITER = ";;";
    
    public static int ENABLE_CRASH_REPORT = 1;
    public static int ENABLE_DYNAMIC_CONFIGURATION = 1;
    public static boolean ENABLE_NETWORK_LOG = false;
    
    public static boolean CAPTURE_MODE = false;
    public static boolean D3_CAPTURE_MODE = false;
    
    // Configuration Settings
    public static boolean ENABLE_CONFIGURATION_SERVER = false;
    public static int CONFIGURATION_SERVER_PORT = 9999;
    /**
     * Matched by substring in classInSkipList, not as exact package names.
     */
    public static final String[] ignoredFrameWorkPackages = new String[] { "com.google.analytics", "com.crashlytics.android", "com.bugsense", "com.AdX", "com.tapreason", "com.google.ads" };
    /**
     * 10 * 1024 = 10240.
     */
    public static int MAX_STACK_TRACE_SIZE_LIMIT = 10 * 1024;
    
    
    
    public static String SENSITIVE_DATA = "rO0ABXNyABFqYXZhLnV0aWwuSGFzaE1hcAUH2sHDFmDRAwACRgAKbG9hZEZhY3RvckkACXRocmVz\r\n" + 
    		"aG9sZHhwP0AAAAAAAAx3CAAAABAAAAABdAAPW1xkXC0sXC5dezQsMjB9dAADKioqeA==";
    
    // Settings of UserActionManger
    public static int USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL = 30 * 1000; // 30 seconds
    
    public static int ESTIMATED_SERIALIZED_MESSAGE_SIZE = 2048; // 2KB
    public static int DEFAULT_MAX_TRAFFIC_RATE_MESSAGES = 1024;
    public static int DEFAULT_MIN_SENDING_INTERVAL = 30; // 30s
    public static int DEFAULT_MAX_SENDING_INTERVAL = 120; //  120 seconds
    public static boolean IS_REPORTING_ENABLED_BY_DEFAULT = true;
	public static int CONFIGURATION_SERVER_PORT_SEARCH_MAX_RETRIES = 1000;
	
	public static int ENABLE_DIAG_INTEGRATION = 1;
	
	/**
	 * Written as seconds times 1000, like the polling interval above: 120000 for a user action and
	 * 30000 for an operation.
	 */
	public static int USER_ACTION_TIMEOUT = 120*1000;
	public static int OPERATION_TIMEOUT = 30*1000;
	
	// if you change the values make sure to test performance!!!
	public static int SUSPECT_PATTERN_UI_UPDATES_DIFF_FROM_UA_START_TIME = 20*1000; // 20 seconds
	public static int PATTERN_STANDARD_DEVIATION_THRESHOLD = 100;
	public static int PATTERN_AVERAGE_DIFF_THRESHOLD = 1000;
	public static int STD_THRESHOLD = 1000;
	
	public static boolean IS_H_DEBUG = false;
	/**
	 * Copied into the static TAG constants of MonitorServiceAPI and RUMMonitorService when those
	 * classes load, so a later change does not reach their tags; the same holds for
	 * APP_PACKAGE_NAME.
	 */
	public static String LOG_TAG_PREFIX = "rmservice";
    public static int HYBRID_ITEM_LIST_THRESHOLD = 7;
    
    /**
     * Because contains is used, a name such as com.google.ads.AdView, or any name merely
     * containing an entry, matches; a null name throws NullPointerException on the first check.
     */
    public static boolean classInSkipList(String packageName) {
    	// true if the name contains one of the ignored framework packages
    	for (String p : RMSettings.ignoredFrameWorkPackages) {
    		if (packageName.contains(p)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static int MAX_UA_MESSAGES = 500;
    public static int MAX_FLOW_MESSAGES = 500;
    public static int MAX_NET_MESSAGES = 500;
    
    public static String MSG_CONTENT_TYPE = "application/json";
    public static int NUM_RETRIES = 3;
    /**
     * Same value as ZMESSAGE_DELIMITER, but this one is not final.
     */
    public static String MESSAGE_DELIMITER = ";;";
    public static int SERVICE_UPDATE_MESSAGE_LENGTH = 200;
	public static int MAX_POST_DATA_SIZE = 200;
	public static int MAX_MESSAGE_SIZE_LIMIT = 1024;
	public static int MAX_URL_LENGTH = 120;
	/**
	 * Not initialized, so it starts as false.
	 */
	public static boolean ENABLE_TRACING;
}
