package com.hp.rum.mobile.hooks.threading;

import android.os.Build;

import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.utils.RLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static hooks around a fragment's life. A fragment is an async operation of the user action that
 * created or committed it: it is started when it is created or committed, each lifecycle method is
 * processed and ended like a thread run, and the end of onResume closes it like
 * ActivityHooks.onActivityResumeEndHook closes an activity. Each hook does nothing below
 * Gingerbread and catches Throwable, so a failure in monitoring is only logged.
 */
public class FragmentHooks {

	/**
	 * Hash codes of the fragments whose async operation is started and linked to a user action.
	 * The start hook runs in the constructor and again before the commit, and only the first start
	 * that links the fragment counts.
	 */
	private static final Map<Integer, Boolean> startedFragments = new ConcurrentHashMap<Integer, Boolean>();

	@HPHookReturningVoid
	public static void onFragmentStartHook(Object fragment) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && fragment != null) {
			try {
				int hash = fragment.hashCode();
				if (startedFragments.containsKey(hash)) {
					RLog.log('d', "fragment %s (%s) is already started", fragment.getClass().getName(), hash);
					return;
				}
				RLog.log('i', "starting fragment %s (%s) as an async operation", fragment.getClass().getName(), hash);
				// A fragment created while no user action runs stays unlinked, and a later start
				// (the one before the commit) may still link it.
				if (UserActionsManager.getInstance().startAsyncOperation(fragment)) {
					startedFragments.put(hash, Boolean.TRUE);
				}
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}

	@HPHookReturningVoid
	public static void onFragmentProcessHook(Object fragment) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && fragment != null) {
			try {
				RLog.log('i', "processing fragment %s (%s)", fragment.getClass().getName(), fragment.hashCode());
				UserActionsManager.getInstance().processAsyncOperation(fragment);
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}

	@HPHookReturningVoid
	public static void onFragmentEndHook(Object fragment) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && fragment != null) {
			try {
				RLog.log('i', "ending fragment operation %s (%s)", fragment.getClass().getName(), fragment.hashCode());
				UserActionsManager.getInstance().endAsyncOperation(fragment);
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}

	/**
	 * The fragment is shown: its end time is stamped before the operation is ended, and once
	 * nothing of it is still processing it is forgotten, so a later commit of the same fragment
	 * starts it anew for the user action of that time.
	 */
	@HPHookReturningVoid
	public static void onFragmentResumeEndHook(Object fragment) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && fragment != null) {
			try {
				int hash = fragment.hashCode();
				RLog.log('i', "Ending onResume of fragment: %s (%s)", fragment.getClass().getName(), hash);
				UserActionsManager uaManager = UserActionsManager.getInstance();
				uaManager.updateCurrentAsyncOperationEndTime(System.currentTimeMillis());
				uaManager.endAsyncOperation(fragment);
				if (!uaManager.isAsyncStillProcessing(hash)) {
					RLog.log('d', "removing mapping for fragment: %s", hash);
					startedFragments.remove(hash);
				}
			} catch (Throwable t) {
				RLog.logErrorWithException("General Error", t);
			}
		}
	}
}
