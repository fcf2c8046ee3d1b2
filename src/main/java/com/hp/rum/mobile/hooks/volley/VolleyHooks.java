/*
 * Forwards Volley request and response-delivery events to VolleyHandler. onPerformRequestHook logs
 * the current active user action, if any, then passes the request to HandleRequestCreation. The
 * delivery hook passes the delivery object, its runnable and its request. Both do nothing below
 * Gingerbread and log any Throwable with the instance's hash.
 */
package com.hp.rum.mobile.hooks.volley;

import android.os.Build;

import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.customlibshandlers.VolleyHandler;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.RLog;

/**
 * Handles hooks for android library Volley
 */
public class VolleyHooks {

    /**
     * Empty: constructing a request triggers no tracking.
     */
    public static void onRequestConstructorHook(Object instance) {
    }

    @HPHookReturningVoid
    public static void onResponseDeliveryRunnableConstructorHook(Object instance, Object mRequest, Object mResponse, Runnable mRunnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                RLog.log('d', "enter classObject Hash = %s , request hash=%s ", instance.hashCode(),mRequest.hashCode());

                VolleyHandler.ResponseDeliveryRunnable(instance, mRunnable, mRequest);
            } catch(Throwable t) {
                RLog.logErrorWithException("classObject: " + instance.hashCode(), t);
            }
        }
    }

    @HPHookReturningVoid
    public static void onPerformRequestHook(Object instance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                RLog.log('d', "enter " +instance.hashCode());
                UserAction currentUserAction = null;

                // The looked-up action only feeds the log line; the handler receives the request
                // alone.
                if (UserActionsManager.getInstance().isUserActionInProcess())
                    currentUserAction = UserActionsManager.getInstance().getCurrentActiveUserAction();
                RLog.log('d', "Current active activity" + "=%s", currentUserAction == null?"no active user action":UserActionsManager.getInstance().getCurrentActiveUserAction().toShortString());

                VolleyHandler.HandleRequestCreation(instance);

            } catch(Throwable t) {
                RLog.logErrorWithException("classObject: " + instance.hashCode(), t);
            }
        }
    }
}
