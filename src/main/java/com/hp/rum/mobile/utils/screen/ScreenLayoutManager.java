/*
 * Walks the current activity's view hierarchy depth first, handing each view to a set of
 * callbacks, and later lets a caller click or tap a view by a hash code recorded during that walk.
 * A traversal starts from the window's root view and clears the view map and the results list. It
 * then calls started and finished callbacks around each view and collects every non-null result in
 * order, ending with each callback's end-of-screen result. setCurrentActivity must be called
 * first, since traversal, click and tap all go through the current activity. All state lives in
 * one shared instance, and each traversal replaces the previous map and results.
 */
package com.hp.rum.mobile.utils.screen;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hp.rum.mobile.utils.RLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreenLayoutManager {

    private static ScreenLayoutManager instance = new ScreenLayoutManager();

    public static ScreenLayoutManager getInstance(){
        return instance;
    }

    /**
     * Keyed by View.hashCode, filled by the last traversal, and read by performClick and
     * performTap. A later view with the same hash code replaces the earlier entry.
     */
    private HashMap<Integer, View> viewsByHashCode= new HashMap<>();

    private Activity currentActivity = null;

    private Activity prevActivity = null;

    /**
     * This list itself is what traverseScreenLayout returns, so a caller's list is cleared and
     * refilled by the next traversal.
     */
    private ArrayList<Object> iterationResults = new ArrayList<>();

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity anCurrentActivity) {
        prevActivity = currentActivity;
        currentActivity = anCurrentActivity;
    }

    public HashMap<Integer, View> getViewsByHashCode() {
        return viewsByHashCode;
    }

    public List<Object> traverseScreenLayout(OnEncounteredViewElementAction... anOnEncounteredActions){
        // getRootView climbs from the content frame to the window's top view, so views around the
        // content frame are walked too. The cast requires that top view to be a ViewGroup.
        ViewGroup rootView = (ViewGroup)currentActivity.findViewById(android.R.id.content).getRootView();
        this.viewsByHashCode.clear();
        iterationResults.clear();
        iterateThroughView(rootView, 0, anOnEncounteredActions);
        // End-of-screen callbacks run even when a callback stopped the walk early, because the
        // return value of iterateThroughView is ignored here.
        for (OnEncounteredViewElementAction action : anOnEncounteredActions){
            OnEncounteredViewElementAction.ActionResult actionResult = action.onFinishedIteratingThroughScreen();
            if (null != actionResult.result){
                iterationResults.add(actionResult.result);
            }
        }
        return iterationResults;
    }

    /**
     * Depth first. Each view is registered before its started callback, so a view that stops the
     * walk can still be clicked. A stop request, started or finished, ends the whole walk: no
     * further callbacks run for any view, and true is returned.
     */
    private boolean iterateThroughView(ViewGroup view, int anIndentationValue, OnEncounteredViewElementAction... anOnEncounteredActions) {
        viewsByHashCode.put(view.hashCode(), view);
        boolean clickSuccessful = performOnStartedCommands(view, anIndentationValue, anOnEncounteredActions);
        if (clickSuccessful){
            return true;
        }
        // Child groups recurse one indent deeper. Leaves are handled inline, with started and
        // finished callbacks run back to back, since they have no children.
        for (int i = 0; i < view.getChildCount(); i++) {
            View curChild = view.getChildAt(i);
            if (curChild instanceof ViewGroup) {
                RLog.log('d', "ViewGroup : " + curChild.getClass().getName());
                ViewGroup curChildVG = (ViewGroup) curChild;
                if (iterateThroughView(curChildVG, anIndentationValue + 1, anOnEncounteredActions)){
                    return true;
                }
            } else {
                RLog.log('d', "Not view group : " + curChild.getClass().getName());
                viewsByHashCode.put(curChild.hashCode(), curChild);
                clickSuccessful = performOnStartedCommands(curChild, anIndentationValue + 1, anOnEncounteredActions);

                if (clickSuccessful){
                    return true;
                }
                if (performOnFinishedCommands(curChild, anIndentationValue + 1, anOnEncounteredActions)){
                    return true;
                }
            }
        }

        // A group's finished callbacks run only after all of its children, so a dump can close the
        // group's tag after its nested lines.
        return performOnFinishedCommands(view, anIndentationValue, anOnEncounteredActions);
    }

    /**
     * perform on started commands
     *
     * @param view      the view
     * @param anOnEncounteredActions the commands
     * @return true, if successful, if one of the commands indicates that iteration should be stopped
     */
    private boolean performOnStartedCommands(View view, int anIndentationValue, OnEncounteredViewElementAction... anOnEncounteredActions) {
        // Once a callback asks to stop, the remaining callbacks are skipped for this view. Results
        // already returned by earlier callbacks for this view are kept.
        boolean commandShouldStop = false;
        for (OnEncounteredViewElementAction curCommand : anOnEncounteredActions) {
            if (!commandShouldStop) {
                OnEncounteredViewElementAction.ActionResult result = curCommand.onStartedElementHandling(view, anIndentationValue);
                if (null != result.result){
                    iterationResults.add(result.result);
                }
                commandShouldStop = result.shouldStopIteration;
            }
        }
        return commandShouldStop;
    }

    /**
     * Perform on finished commands.
     *
     * @param view the view
     * @param anOnEncounteredActions  the commands
     * @return true if one of the commands indicates that iteration should be stopped
     */
    private boolean performOnFinishedCommands(View view, int elementIndent, OnEncounteredViewElementAction... anOnEncounteredActions) {
        OnEncounteredViewElementAction.ActionResult result;
        boolean commandShouldStop = false;
        for (OnEncounteredViewElementAction curCommand : anOnEncounteredActions) {
            result = curCommand.onFinishedElementHandling(view, elementIndent);
            if (null != result.result){
                iterationResults.add(result.result);
            }
            // Returns at the first stop request, so later callbacks are not called for this view.
            if (result.shouldStopIteration) {
                commandShouldStop = true;
                return commandShouldStop;
            }

        }
        return commandShouldStop;
    }


    /**
     * Performs a click on the view with the given hash code, on the UI thread.
     */
    public void performClick(final int viewId) throws Exception {
        RLog.log('d', "Performing click on element with id : %s", viewId);

        // The id must be a hash code recorded by the last traversal; otherwise an exception is
        // thrown. The click is posted to the UI thread, so this method returns before the click
        // happens.
        if (this.viewsByHashCode.containsKey(viewId)) {

            this.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewsByHashCode.get(viewId).performClick();
                }
            });
        }else{
            throw new Exception(String.format("View with id %s was not found!", viewId));
        }
    }


    /**
     * Simulates a tap using motionevent
     *
     * @param viewId
     * @throws Exception
     */
    public void performTap(int viewId) throws Exception {
        RLog.log('d', "Will be tapping on element id : %s", viewId);
        if (this.viewsByHashCode.containsKey(viewId)) {
            View touchableElement = this.viewsByHashCode.get(viewId);
            int[] elementPositionOnScreen = new int[2];
            touchableElement.getLocationInWindow(elementPositionOnScreen);
            final long downTime = SystemClock.uptimeMillis();
            final long eventTime = SystemClock.uptimeMillis() + 100;
            // Targets the view's centre in window coordinates, with integer halving. For example,
            // a view at (100, 200) sized 81 by 40 gives x = 100 + 40 = 140 and y = 200 + 20 = 220.
            final float x = elementPositionOnScreen[0] + touchableElement.getWidth() / 2;
            final float y = elementPositionOnScreen[1] + touchableElement.getHeight() / 2;
            final int metaState = 0;

            // Down and up share one down time and an event time 100 ms later. They are dispatched
            // through the activity rather than to the view, so whichever view lies under that
            // point in the window receives them.
            final MotionEvent downMotionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
            final MotionEvent upMotionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);
            RLog.log('d', "Trying touch event at coordinates %s,%s", x, y);
            this.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentActivity.dispatchTouchEvent(downMotionEvent);
                    currentActivity.dispatchTouchEvent(upMotionEvent);
                }
            });
        }else{
            throw new Exception(String.format("View with id %s was not found!", viewId));
        }
    }
}
