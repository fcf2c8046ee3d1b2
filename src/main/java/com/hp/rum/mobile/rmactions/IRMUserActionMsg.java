/*
 * Extends the message contract with the parts of a user action: gesture, control and context
 * names, types and ids, plus start, end, interactive and background times. Gesture properties can
 * only be read through this interface, and the start time setter comes last.
 */
package com.hp.rum.mobile.rmactions;

/**
 * IRMUserActionMsg. Interface of user action message.
 */
public interface IRMUserActionMsg extends IRMMessage {

    String getGestureName();
    void setGestureName(String name);
    String getControlType();
    void setControlType(String type);
    String getControlName();
    void setControlName(String name);
    String getControlId();
    void setControlId(String id);
    String getContextId();
    void setContextId(String id);
    String getContextName();
    void setContextName(String name);
    String getGestureProps();
    String getContextType();
    void setContextType(String type);
    long getStartTime();
    long getEndTime();
    void setEndTime(long endTime);
    long getInteractiveTime();
    void setInteractiveTime(long interactiveTime);
    long getBackgroundTime();
    void setBackgroundTime(long backgroundTime);
    void setStartTime(long startTime);

}
