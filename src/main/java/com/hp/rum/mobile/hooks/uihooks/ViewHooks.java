/*
 * Static hook methods receive the instrumented object and feed UI events into the
 * UserActionsManager singleton. A Gallery transformation hook builds and begins a "tab" user
 * action. The listener hooks start, process, end and mark async operations, each keyed by the
 * listener object it is given. The page adapter hooks keep one item in a static field between the
 * process call and the end call. setUIUpdateFlag and setUIUpdateTime work as a pair: a main-thread
 * UI change raises the current async operation's flag, and a later call turns that flag into a new
 * end time. Every hook does nothing below Gingerbread, and most catch and log any Throwable.
 */
package com.hp.rum.mobile.hooks.uihooks;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Gallery;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.hooks.ClassificationHook;
import com.hp.rum.mobile.hooks.HPHookReturningVoid;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.WebViewHooks;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.useractions.UserActionsManager;
import com.hp.rum.mobile.useractions.dataobjects.AsyncOperation;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;
import com.hp.rum.mobile.utils.NamingUtils;
import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

/**
 * This class represents functionality related to specific view instrumentation
 *
 */
public class ViewHooks {

    /**
     * Last Gallery selected position that started a user action, shared by all Galleries because
     * it is static; -1 means none yet, so the first layout-time call with any valid position
     * begins an action.
     */
    private static int lastPos = -1;
    private static boolean uiFlag  = false;
    /**
     * Holds the object passed to processPageAdapter until endAndDetachPageAdapter detaches it;
     * only one is kept, so a second processPageAdapter call before the end replaces the first.
     */
    private static Object pageAdapterInstantiateItemObject = null;
    /**
     * Hook executed on a Gallery child transformation; begins a "tab" user action
     * when the selected position changes during layout
     */
    @HPHookReturningVoid
    public static void getChildStaticTransformationHook(Object thiz, View recycledView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            // Assumes the recycled view's parent is a Gallery; this cast and the stack scan below
            // sit outside the try block.
            int pos  = ((Gallery)recycledView.getParent()).getSelectedItemPosition();
            //
            // Only react when called from within a layout pass
            //
            boolean isSelected = false;
            // Scans the whole current stack, without stopping at the first match; any frame whose
            // method name contains "onLayout" counts, so transformations requested outside a
            // layout pass are ignored.
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                if (stackTraceElement.getMethodName().contains("onLayout")) {
                    isSelected = true;
                }
            }
            if (!isSelected)
                return;

            // An unchanged selection means the transformation is repeating for the same item, so
            // no duplicate action starts; e.g. positions 2, 2, 3 begin actions only for the first
            // 2 and for 3.
            if(pos == lastPos){
                //
                // Swipe was already made
                // Nothing to do here
                //
            }
            else {
                // Stored before the message is built, so if building throws, this position still
                // counts as handled and is not retried.
                lastPos = pos;


                RLog.log('i', "Instrumenting start of getChildStaticTransformationHook(int position, View convertView, ViewGroup parent)");
                try {
                    // The action is keyed by the recycled view's hash code and classified using
                    // the hook name and the hooked object's class.
                    UserAction msg = UAHookHelpers.getMessage(recycledView.hashCode(), "Tap", Thread.currentThread(), "getChildStaticTransformationHook", ClassificationHook.buildClassificationObjects("getChildStaticTransformationHook", thiz.getClass().getName(), null, recycledView));
                    // Set details
                    // Flow is Control Text ==> Predefined Control Name, else Accessibility name
                    String controlName = "";

                    // Get the views' text
                    if (   ((Gallery)recycledView.getParent()).getSelectedView() instanceof ViewGroup) {
                        // Text is searched only when the selected child is a ViewGroup; otherwise
                        // controlName stays empty unless a predefined or accessibility name is
                        // found.
                        controlName = UAHookHelpers.findTextView((ViewGroup)((Gallery)recycledView.getParent()).getSelectedView(), recycledView, recycledView.getTop(), 1000.0F, false);
                    }

                    String tempControlName;
                    // Predefined control name has precedence over getText control name
                    tempControlName = NamingUtils.getSDKControlName(recycledView);
                    // Name precedence is SDK predefined name, then accessibility name, then the
                    // text found above.
                    if (tempControlName != null && !tempControlName.isEmpty()) {
                        controlName = tempControlName;
                        msg.setHasPredefinedControlName(true);
                    } else {
                        // Get Accessibility name
                        String accessibilityName = NamingUtils.getAccessibleName(recycledView);
                        if (accessibilityName != null && !accessibilityName.isEmpty())
                            controlName = accessibilityName;
                    }
                    msg.setControlName(controlName);
                    msg.setControlType("tab");
                    msg.setContextId(NamingUtils.getContextId(recycledView));

                    //
                    // Set flags
                    //
                    msg.setFlags(ActivityHooks.getFlags(recycledView.getContext()));
                    // Context name is the SDK predefined name when present, else one derived from
                    // the root view.
                    tempControlName = NamingUtils.getSDKContextName(recycledView);
                    if (tempControlName != null && !tempControlName.isEmpty()) {
                        msg.setHasPredefinedContextName(true);
                    }  else
                        tempControlName = NamingUtils.getContextName(recycledView.getRootView());
                    msg.setContextName(tempControlName);
                    msg.setContextType(recycledView.getContext().getClass().getName());
                    // For debugging tool
                    if (RMSettings.CAPTURE_MODE) {
                        // The capture tool sees the names before the underscore rewriting below.
                        DebugBridge.NameValidatorCapture(recycledView, msg.getControlName(), msg.getContextName(), msg.getControlType());
                    }

                    // With a predefined context name, both context id and type become that name
                    // with spaces replaced, e.g. "Main Screen" gives "Main_Screen".
                    if (msg.getHasPredefinedContextName()) {
                        msg.setContextId(msg.getContextName().replace(" ", "_")); // Needs to not have spaces
                        msg.setContextType(msg.getContextName().replace(" ", "_"));
                    }

                    // Control id is set only for predefined control names; otherwise it stays
                    // unset.
                    if (msg.getHasPredefinedControlName())
                        msg.setControlId(msg.getControlName().replace(" ", "_"));


                    // End details
                    UserActionsManager.getInstance().beginUserAction(msg);

                } catch (Throwable t){
                    // Errors are logged, not thrown, so the host Gallery keeps rendering.
                    RLog.logErrorWithException("General Error",t);
                }

            }
        }
    }

    /**
     * Starts an async operation for the given listener; processListener and endListener must later
     * receive the same object, because the manager tracks the operation by that object. A null
     * listener is ignored.
     */
    @HPHookReturningVoid
    public static void addListener(Object asyncObject) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)&&(asyncObject!=null)){
            try {
                RLog.log('i', "Adding instrumentation to the a UI listener with hash: " + asyncObject.hashCode());
                UserActionsManager.getInstance().startAsyncOperation(asyncObject);
            } catch (Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    /**
     * Marks the listener's async operation as being processed; null is ignored.
     */
    @HPHookReturningVoid
    public static void processListener(Object asyncObject) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)&&(asyncObject!=null)){
            try {
                RLog.log('i', "processing UI listener with hash: " + asyncObject.hashCode());
                UserActionsManager.getInstance().processAsyncOperation(asyncObject);
            } catch (Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    /**
     * Ends the listener's async operation; null is ignored.
     */
    @HPHookReturningVoid
    public static void endListener(Object asyncObject) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)&&(asyncObject!=null)){
            try {
                RLog.log('i', "ending UI listener operation with hash: " + asyncObject.hashCode());
                UserActionsManager.getInstance().endAsyncOperation(asyncObject);

            } catch (Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    /**
     * Asks the manager to drop the operation at its next end rather than now; unlike its siblings,
     * the version check runs inside the try.
     */
    @HPHookReturningVoid
    public static void removeListener(Object asyncObject) {

        try {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)&&(asyncObject!=null)) {
                RLog.log('d',"Listener %s will be removed on next end", asyncObject.hashCode());
                UserActionsManager.getInstance().setAsyncForRemovalOnEnd(asyncObject);
            }
        } catch (Throwable th) {
            RLog.logErrorWithException("Error instrumenting!", th);
        }
    }



    /**
     * The item is kept in the static field before processing, so endAndDetachPageAdapter can end
     * it later without an argument.
     */
    @HPHookReturningVoid
    public static void processPageAdapter(Object pageAdapterInstantiateItem) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (pageAdapterInstantiateItem != null)) {
            try {
                RLog.log('i', "processing pageAdapter with hash: " + pageAdapterInstantiateItem.hashCode());
                pageAdapterInstantiateItemObject = pageAdapterInstantiateItem;
                UserActionsManager.getInstance().processAsyncOperation(pageAdapterInstantiateItemObject);
            } catch (Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    @HPHookReturningVoid
    public static void endAndDetachPageAdapter() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) {
            try{
                    if (pageAdapterInstantiateItemObject!=null) {
                        // The hash is taken before ending, and only if the manager reports nothing
                        // still processing is the operation force-detached and the field cleared;
                        // otherwise it stays for the next end call.
                        int hash = pageAdapterInstantiateItemObject.hashCode();
                        RLog.log('i', "ending UI listener operation with hash: " + hash);
                        UserActionsManager uaManager =  UserActionsManager.getInstance();
                        uaManager.endAsyncOperation(pageAdapterInstantiateItemObject);
                        if (!uaManager.isAsyncStillProcessing(hash)) {
                            RLog.log('d', "instantiateItem ended hash=%s removing async", hash);
                            uaManager.forceDeAttachAsyncOperation(pageAdapterInstantiateItemObject);
                            pageAdapterInstantiateItemObject = null;
                        }
                    }
            }catch (Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }


    @HPHookReturningVoid
    public static void updateAnimationTime(long duration) {
        // Non-positive durations are ignored; otherwise the end time becomes now plus the
        // duration, e.g. a 300 ms animation pushes the end 300 ms ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD&&duration>0){
            try {
                // Update endTime of async operation
                UserActionsManager.getInstance().updateCurrentAsyncOperationEndTime(System.currentTimeMillis()+duration);
            } catch(Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    //
    // Sets the end time of the current async operation if its UI flag was raised
    //
    @HPHookReturningVoid
    public static void setUIUpdateTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            try {
                // Validate we have an active user action
                UserActionsManager uaManager = UserActionsManager.getInstance();
                AsyncOperation currentAsync = uaManager.getCurrentAsyncOperation();
                UserAction surroundingAction =  uaManager.getCurrentActiveUserAction();

                // Logs which of the two is missing; without both, nothing is updated.
                if (currentAsync==null||surroundingAction==null){
                    if (currentAsync==null)
                        RLog.log('d', "A change in the UI has been detected, but there is no async operation");
                    if (surroundingAction==null)
                        RLog.log('d', "A change in the UI has been detected, but it happened when there was no active UA");
                }
                //
                // Operation related to an active action
                //
                if (currentAsync!=null&&surroundingAction!=null) {
                    // The flag is raised by setUIUpdateFlag and cleared after use, so each raised
                    // flag moves the end time once, to the moment of this call.
                    if (currentAsync.getUiFlag()) {
                        // Update endTime of async operation
                        uaManager.updateCurrentAsyncOperationEndTime(System.currentTimeMillis());
                        if (SystemHelpers.isDebug())
                            RLog.log('d', "A change in the UI has been detected, updating time of async operation: %s , now it has: %s ui updates, and is related to user action: %s", currentAsync.toString(), currentAsync.getLastUiUpdates().size(), currentAsync.getUserAction().getGestureName());
                        currentAsync.setUiFlag(false);
                    }
                }

            } catch(Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }


    //
    // Raises the UI flag of the current async operation when a UI change happens on the main thread
    //
    @HPHookReturningVoid
    public static void setUIUpdateFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
            // The flag is raised only for calls on the main thread while a user action is in
            // process; other threads do nothing.
            try {
                // Validate we have an active user action
                UserActionsManager uaManager = UserActionsManager.getInstance();                if (SystemHelpers.isMainThread(Thread.currentThread()) && (uaManager.isUserActionInProcess())){
                    if ((UserActionsManager.getInstance().getCurrentAsyncOperation()) == null)
                        RLog.log('d', "A change in the UI has been detected, but there is no async operation related to it");
                    else {
                        RLog.log('d', "A change in the UI has been detected of async operation: %s who is related to user action %s", uaManager.getCurrentAsyncOperation().toString(), uaManager.getCurrentActiveUserAction().getGestureName());
                        // Raising the flag leaves all timings unchanged; setUIUpdateTime later
                        // reads it and records the time.
                        UserActionsManager.getInstance().getCurrentAsyncOperation().setUiFlag(true);
                    }
                }

            } catch(Throwable t) {
                RLog.logErrorWithException("General Error", t);
            }
        }
    }

    /**
     * Sets an onKey listener on the WebView that dispatches a back button event to the page
     */
    @HPHookReturningVoid
    public static void performOnKeyHook( WebView webView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // setOnKeyListener keeps a single listener, so this replaces any listener the app set
            // on the WebView.
            webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    try {
                        RLog.log('i', "Invoked activity onKey on : " + v );

                        // Only the key-down of BACK acts, running the page's back-button event
                        // through a javascript: URL.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            WebView webview = (WebView) v;
                            RLog.log('i', "A key was pressed with: " + keyCode);
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            RLog.log('i', "Go back");
                        WebViewHooks.loadUrl(webview,"javascript:" + WebViewHooks.getJSEventDispatchString("__EUMBackButtonEvent"));
                        break;
                        }
                        }
                        //Let this on key function pass through
                        return false;
                    } catch (Throwable t) {
                        RLog.logErrorWithException("General Error", t);
                    }
                    // Returns false on both paths, so the WebView still handles the key as usual.
                    return false;
                }
            });
        }
    }
}
