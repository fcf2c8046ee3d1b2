package com.hp.rum.mobile.hooks;

/**
 * The per-WebView handler that HybridAppHandler.newWebViewHandler hands out.
 */
public class WebViewHandler {
}
