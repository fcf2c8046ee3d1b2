package com.hp.rum.mobile.hooks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.rum.mobile.rmservice.HybridAppHandler;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceJSBridge;
import com.hp.rum.mobile.utils.RLog;

/**
 * The hybrid (WebView) side of the agent. A page that starts loading forgets the previous page's
 * script; bridge URLs and prompts sent by the page's script are handed to
 * RUMMonitorServiceJSBridge; going back tells a page whose script is loaded. Every callback logs
 * its errors instead of passing them to the app.
 */
public class HybridHandler implements HybridAppHandler {

	/**
	 * URLs and prompt messages starting with this are bridge calls from the page's script.
	 */
	private static final String BRIDGE_URL_PREFIX = "rumservice://rumServiceJsBridge/";
	private static final String BACK_BUTTON_EVENT = "__EUMBackButtonEvent";

	private static volatile HybridHandler instance = null;

	private HybridHandler() {
	}

	public static HybridHandler instance() {
		if (instance == null) {
			synchronized (HybridHandler.class) {
				if (instance == null) {
					instance = new HybridHandler();
				}
			}
		}
		return instance;
	}

	@Override
	public void WebView_postUrl(WebView view, String url, byte[] postData) {
		onPageLoadStart(view, url);
	}

	@Override
	public void WebView_loadUrl(WebView view, String url) {
		// A javascript: URL runs in the page that is already there.
		if (url != null && url.startsWith("javascript:")) {
			return;
		}
		onPageLoadStart(view, url);
	}

	@Override
	public void WebView_loadDataWithBaseURL(WebView view, String baseUrl, String data) {
		onPageLoadStart(view, baseUrl);
	}

	private void onPageLoadStart(WebView view, String url) {
		try {
			if (view != null) {
				RLog.log('d', "WebView %s starts loading %s", view.hashCode(), url);
				WebViewHooks.setJsLoaded(view.hashCode(), null);
			}
		} catch (Throwable t) {
			RLog.logErrorWithException("General Error", t);
		}
	}

	/**
	 * Returns null when the URL was a bridge call and has been handled, so the WebView must not load
	 * it; any other URL is returned unchanged.
	 */
	@Override
	public String consumeURL(WebViewClient client, WebView view, String url) {
		if (!isBridgeCall(url)) {
			return url;
		}
		handleBridgeCall(url, view);
		return null;
	}

	@Override
	public void onBeforeGoBack(WebView view) {
		try {
			if (WebViewHooks.isJsLoaded(view)) {
				RLog.log('d', "WebView %s goes back, telling the page", view.hashCode());
				WebViewHooks.loadUrl(view, "javascript:" + WebViewHooks.getJSEventDispatchString(BACK_BUTTON_EVENT));
			}
		} catch (Throwable t) {
			RLog.logErrorWithException("General Error", t);
		}
	}

	@Override
	public WebViewHandler newWebViewHandler() {
		return new WebViewHandler();
	}

	@Override
	public void onJsPromptStartHook(WebView webView, String message, String defaultValue) {
		if (isBridgeCall(message)) {
			handleBridgeCall(message, webView);
		}
	}

	/**
	 * The prompt has been answered: a user action still in process ends with it.
	 */
	@Override
	public void onJsPromptEndHook(WebView webView, String message, String defaultValue) {
		UAHookHelpers.onUserActionEndWithConditionHook();
	}

	/**
	 * The app has decided about a link the page followed: a user action still in process ends with
	 * it.
	 */
	@Override
	public void shouldOverrideUrlLoadingEndHook(WebView webview, String url) {
		UAHookHelpers.onUserActionEndWithConditionHook();
	}

	private static boolean isBridgeCall(String url) {
		return url != null && url.startsWith(BRIDGE_URL_PREFIX);
	}

	private static void handleBridgeCall(String url, WebView view) {
		try {
			RUMMonitorServiceJSBridge.handleBridgeUrl(url, view);
		} catch (Throwable t) {
			RLog.logErrorWithException("Unable to handle bridge call " + url, t);
		}
	}
}
