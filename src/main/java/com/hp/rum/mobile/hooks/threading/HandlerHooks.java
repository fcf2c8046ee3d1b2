package com.hp.rum.mobile.hooks.threading;

import android.os.Build;

import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.utils.RLog;

/**
 * Static hooks placed before Handler posts. Each does nothing below Gingerbread and catches
 * Throwable, so a failure in monitoring is only logged.
 */
public class HandlerHooks {

	/**
	 * A runnable posted with a delay is an async operation of the current user action; its run is
	 * processed and ended by ThreadHooks' run hooks. A runnable already started (by
	 * ThreadHooks.onRunOnUiThreadHook before the post) is not started a second time.
	 */
	@HPHookReturningVoid
	public static void onPostDelayed(Runnable runnable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && runnable != null) {
			try {
				UserActionsManager uaManager = UserActionsManager.getInstance();
				if (uaManager.getAsyncOperationsById().containsKey(runnable.hashCode())) {
					RLog.log('d', "delayed runnable %s is already started", runnable.hashCode());
				} else {
					RLog.log('d', "starting delayed runnable class name = %s runnable hash=%s, thread id=%s",
							runnable.getClass().getName(), runnable.hashCode(), Thread.currentThread().getId());
					uaManager.startAsyncOperation(runnable);
				}
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}
}
