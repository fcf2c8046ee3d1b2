package com.hp.rum.mobile.utils;

import android.webkit.WebView;

import com.hp.rum.mobile.rmservice.RMSettings;

import java.io.IOException;

import sun.misc.BASE64Decoder;

/**
 *         Wrapper class for APIs that are not supported by every android version,
 *         or in any other case we wish to hide the implementation of a specific logic
 *         
 **/
public class Compatibility {
	
    /**
     * Decodes the Base64 text held in RMSettings.SENSITIVE_DATA into raw bytes; malformed input
     * surfaces as IOException.
     */
    public static byte[] decode() throws IOException {
    	RLog.log('e', "THIS LOG MESSAGE SHOULD ONLY APPEAR IN UNIT TESTS");
    	BASE64Decoder decoder =new BASE64Decoder();
		return decoder.decodeBuffer(RMSettings.SENSITIVE_DATA);
    }
    
    /**
     * Enables debugging of web content.
     */
    public static void enableDebugWebView() {
    	// This setting applies to every WebView in the app process, not only one instance.
    	WebView.setWebContentsDebuggingEnabled(true);
    }
}
