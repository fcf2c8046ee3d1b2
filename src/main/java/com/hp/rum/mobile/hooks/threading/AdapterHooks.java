package com.hp.rum.mobile.hooks.threading;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.utils.RLog;

/**
 * Static hooks around an adapter's getView. Building rows is UI work of the user action running at
 * that time: the adapter is linked to it as an async operation, each getView is processed and
 * ended, and once it is no longer processing the adapter is detached again (as
 * ViewHooks.endAndDetachPageAdapter does), so the next layout pass links to whichever user action
 * is current then. Each hook does nothing below Gingerbread and catches Throwable.
 */
public class AdapterHooks {

	@HPHookReturningVoid
	public static void onBeginGetViewHook(Object adapter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && adapter != null) {
			try {
				UserActionsManager uaManager = UserActionsManager.getInstance();
				if (!uaManager.getAsyncOperationsById().containsKey(adapter.hashCode())) {
					// Links only while a user action is in process; otherwise the operation stays
					// unconnected and the process and end below do nothing.
					uaManager.startAsyncOperation(adapter);
				}
				RLog.log('d', "processing adapter %s getView", adapter.hashCode());
				uaManager.processAsyncOperation(adapter);
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}

	@HPHookReturningVoid
	public static void onEndGetViewHook(Object adapter, int position, View convertView, ViewGroup parent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && adapter != null) {
			try {
				int hash = adapter.hashCode();
				RLog.log('d', "ending adapter %s getView of position %s", hash, position);
				UserActionsManager uaManager = UserActionsManager.getInstance();
				uaManager.endAsyncOperation(adapter);
				if (uaManager.getAsyncOperationsById().containsKey(hash) && !uaManager.isAsyncStillProcessing(hash)) {
					RLog.log('d', "getView ended hash=%s removing async", hash);
					uaManager.forceDeAttachAsyncOperation(adapter);
				}
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}
}
