package com.hp.rum.mobile.hooks;

import android.os.Looper;
import android.webkit.WebView;

import com.hp.rum.mobile.utils.RLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebView helpers: loading URLs and JavaScript into a WebView, and remembering in which WebViews
 * the page's monitoring script has reported itself loaded.
 */
public class WebViewHooks {

	/**
	 * WebView hash code to the href of the page whose script reported itself loaded.
	 */
	private static final Map<Integer, String> jsLoadedWebViews = new ConcurrentHashMap<Integer, String>();

	/**
	 * Loads the URL, "javascript:" URLs included. WebView must be used on the UI thread, so a call
	 * from any other thread is posted to the view.
	 */
	public static void loadUrl(final WebView webView, final String url) {
		if (webView == null || url == null) {
			RLog.log('w', "loadUrl called with webView: %s url: %s, nothing to load", webView, url);
			return;
		}
		try {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				webView.loadUrl(url);
			} else {
				webView.post(new Runnable() {
					@Override
					public void run() {
						try {
							webView.loadUrl(url);
						} catch (Throwable t) {
							RLog.logErrorWithException("Unable to load url into WebView", t);
						}
					}
				});
			}
		} catch (Throwable t) {
			RLog.logErrorWithException("Unable to load url into WebView", t);
		}
	}

	/**
	 * JavaScript that dispatches a DOM event of the given name on the page's document, where the
	 * page's monitoring script listens for it. The name is quoted as a JavaScript string.
	 */
	public static String getJSEventDispatchString(String eventName) {
		String quotedName = "'" + (eventName == null ? "" : eventName.replace("\\", "\\\\").replace("'", "\\'")) + "'";
		return "(function(){var e=document.createEvent('Event');e.initEvent(" + quotedName
				+ ",true,true);document.dispatchEvent(e);})();";
	}

	/**
	 * Null or empty gives 0. Any other non-numeric text throws NumberFormatException.
	 */
	public static int parseInt(String intStr) {
		if (intStr == null || intStr.length() == 0) {
			return 0;
		}
		return Integer.parseInt(intStr);
	}

	/**
	 * Records that the script of the page at href is loaded in the WebView with this hash code. A
	 * null href forgets it, as when the WebView starts loading another page.
	 */
	public static void setJsLoaded(int webViewHash, String href) {
		if (href == null) {
			jsLoadedWebViews.remove(webViewHash);
			RLog.log('d', "WebView %s: page script no longer loaded", webViewHash);
		} else {
			jsLoadedWebViews.put(webViewHash, href);
			RLog.log('d', "WebView %s: page script loaded at %s", webViewHash, href);
		}
	}

	public static boolean isJsLoaded(WebView webView) {
		return webView != null && jsLoadedWebViews.containsKey(webView.hashCode());
	}
}
