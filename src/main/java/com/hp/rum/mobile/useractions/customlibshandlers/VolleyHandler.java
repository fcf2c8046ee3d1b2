package com.hp.rum.mobile.useractions.customlibshandlers;

import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.utils.RLog;

/**
 * Ties Volley requests and their response delivery to user actions. Everything is passed as
 * Object, so the agent needs no Volley classes.
 */
public class VolleyHandler {

	/**
	 * A request is being performed: it becomes an async operation of the user action it belongs
	 * to.
	 */
	public static void HandleRequestCreation(Object request) {
		RLog.log('d', "Volley request %s", request.hashCode());
		UserActionsManager.getInstance().startAsyncOperation(request);
	}

	/**
	 * A response of the request is about to be delivered on the main thread by deliveryRunnable,
	 * followed by the optional extra runnable. Both become async operations, started from the
	 * request's thread.
	 */
	public static void ResponseDeliveryRunnable(Object deliveryRunnable, Runnable extraRunnable, Object request) {
		RLog.log('d', "Volley response delivery %s for request %s", deliveryRunnable.hashCode(), request.hashCode());
		UserActionsManager userActionsManager = UserActionsManager.getInstance();
		userActionsManager.startAsyncOperation(deliveryRunnable);
		if (extraRunnable != null) {
			userActionsManager.startAsyncOperation(extraRunnable);
		}
	}
}
