/*
 * Declares the hooks the instrumentation calls around WebView activity: posting, loading URLs and
 * data, going back, JavaScript prompts and URL-override handling; InfraFactory.getHybridHandler
 * supplies the instance through HybridHandler.instance(), and newWebViewHandler creates
 * WebViewHandler objects.
 */
package com.hp.rum.mobile.rmservice;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.rum.mobile.hooks.WebViewHandler;

public interface HybridAppHandler {
	void WebView_postUrl(WebView view, String url, byte[] postData);
	void WebView_loadUrl(WebView view, String url);
	void WebView_loadDataWithBaseURL(WebView view, String baseUrl, String data);
    String consumeURL(WebViewClient client, WebView view, String url);
	void onBeforeGoBack(WebView view);
    WebViewHandler newWebViewHandler();
    void onJsPromptEndHook(WebView webView, String message, String defaultValue);
    void onJsPromptStartHook(WebView webView, String message, String defaultValue);
    void shouldOverrideUrlLoadingEndHook(WebView webview, String url);
}
