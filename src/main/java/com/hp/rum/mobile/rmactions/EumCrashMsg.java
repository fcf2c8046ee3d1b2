/*
 * Adds device, app version, active context, control and gesture, phone language, session start
 * time and ch strings to the crash message that RMCrashMsg carries. The extra fields travel in two
 * forms: the data Bundle of an android Message and a JSONObject. Each of the four conversion
 * methods runs the parent's version first and then writes or reads its own fields. The same
 * lowercase key constants serve both forms. The setters only store values and check nothing.
 */
package com.hp.rum.mobile.rmactions;

import android.os.Bundle;
import android.os.Message;

import com.hp.rum.mobile.utils.RLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EumCrashMsg. Class that represent crash info message. Contains all needed logic about sending of that message and packing information
 * It enriches the original crash message with device, context, control and gesture info
 */
public class EumCrashMsg extends RMCrashMsg {

    /**
     * Starts as null; like the other null-initialised fields below, it is left out of the JSON
     * when never set.
     */
    private String deviceId;
    private String appVersionCode;
    private String actContextType;
    private String actContextName;
    private String actContextId;
    private String actControlType;
    private String actControlName;
    private String actControlId;
    private String gestureName;
    private String gestureProperties;
    private String contextSequenceId;
    /**
     * These three start as empty strings rather than null, so toJson writes their keys unless a
     * setter passed null, and fromJson reads them with getString, which needs the key present.
     */
    private String phoneLanguage = "";
    private String sessionStartTime = "";
    private String ch = "";

    /**
     * Each key names a field in both the Bundle and the JSON, so renaming one changes both formats
     * at once.
     */
    private static final String DEVICE_ID = "deviceid";
    private static final String APP_VER_CODE = "appvercode";
    private static final String ACT_CTX_TYPE = "actcontexttype";
    private static final String ACT_CTX_NAME = "actcontextname";
    private static final String ACT_CTX_ID = "actcontextid";
    private static final String ACT_CTRL_TYPE = "actcontroltype";
    private static final String ACT_CTRL_NAME = "actcontrolname";
    private static final String ACT_CTRL_ID = "actcontrolid";
    private static final String GESTURE_NAME = "gesturename";
    private static final String GESTURE_PROPS = "gestureprops";
    private static final String CONTEXT_SEQ_ID = "contextsequenceid";
    private static final String PHONE_LANGUAGE = "phonelanguage";
    private static final String SESSION_START_TIME = "sessionstarttime";
    private static final String CH = "ch";

    public EumCrashMsg() {
        super();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setActContextType(String actContextType) {
        this.actContextType = actContextType;
    }

    public void setActContextName(String actContextName) {
        this.actContextName = actContextName;
    }

    public void setActContextId(String actContextId) {
        this.actContextId = actContextId;
    }

    public void setActControlType(String actControlType) {
        this.actControlType = actControlType;
    }

    public void setActControlName(String actControlName) {
        this.actControlName = actControlName;
    }

    public void setActControlId(String actControlId) {
        this.actControlId = actControlId;
    }

    public void setGestureName(String gestureName) {
        this.gestureName = gestureName;
    }

    public void setGestureProperties(String gestureProperties) {
        this.gestureProperties = gestureProperties;
    }

    public void setPhoneLanguage(String phoneLanguage) {
        this.phoneLanguage = phoneLanguage;
    }

    public void setContextSequenceId(String contextSequenceId) {
        this.contextSequenceId = contextSequenceId;
    }

    public void setSessionStartTime(String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    @Override
    public Message toMessage() {
        // The parent builds the Message; getData returns its data Bundle, and the fields below are
        // added into that same Bundle.
        Message msg = super.toMessage();

        Bundle bundle = msg.getData();
        bundle.putString(DEVICE_ID, deviceId);
        bundle.putString(APP_VER_CODE, appVersionCode);
        bundle.putString(ACT_CTX_TYPE, actContextType);
        bundle.putString(ACT_CTX_NAME, actContextName);
        bundle.putString(ACT_CTX_ID, actContextId);

        bundle.putString(ACT_CTRL_TYPE, actControlType);
        bundle.putString(ACT_CTRL_NAME, actControlName);
        bundle.putString(ACT_CTRL_ID, actControlId);

        bundle.putString(GESTURE_NAME, gestureName);
        bundle.putString(GESTURE_PROPS, gestureProperties);

        bundle.putString(PHONE_LANGUAGE, phoneLanguage);
        bundle.putString(CONTEXT_SEQ_ID, contextSequenceId);

        bundle.putString(SESSION_START_TIME, sessionStartTime);
        bundle.putString(CH, ch);

        return msg;
    }

    @Override
    public void fromMessage(Message msg) {
        // Bundle.getString yields null for a missing key, so here even phoneLanguage,
        // sessionStartTime and ch can become null.
        super.fromMessage(msg);
        Bundle bundle = msg.getData();
        deviceId = bundle.getString(DEVICE_ID);
        appVersionCode = bundle.getString(APP_VER_CODE);

        actContextType = bundle.getString(ACT_CTX_TYPE);
        actContextName = bundle.getString(ACT_CTX_NAME);
        actContextId = bundle.getString(ACT_CTX_ID);

        actControlType = bundle.getString(ACT_CTRL_TYPE);
        actControlName = bundle.getString(ACT_CTRL_NAME);
        actControlId = bundle.getString(ACT_CTRL_ID);

        gestureName = bundle.getString(GESTURE_NAME);
        gestureProperties = bundle.getString(GESTURE_PROPS);

        phoneLanguage = bundle.getString(PHONE_LANGUAGE);
        contextSequenceId = bundle.getString(CONTEXT_SEQ_ID);

        sessionStartTime = bundle.getString(SESSION_START_TIME);
        ch = bundle.getString(CH);
    }

    @Override
    public JSONObject toJson() {
        // If the parent yields null, null is returned and none of these fields are written.
        JSONObject jsonObject = super.toJson();

        if (jsonObject != null) {

            try {
                // JSONObject.put with a null value removes the key instead of storing null, which
                // is why unset fields are absent from the output.
                jsonObject.put(DEVICE_ID, deviceId);
                jsonObject.put(APP_VER_CODE, appVersionCode);
                jsonObject.put(ACT_CTX_TYPE, actContextType);
                jsonObject.put(ACT_CTX_NAME, actContextName);
                jsonObject.put(ACT_CTX_ID, actContextId);

                jsonObject.put(ACT_CTRL_TYPE, actControlType);
                jsonObject.put(ACT_CTRL_NAME, actControlName);
                jsonObject.put(ACT_CTRL_ID, actControlId);

                jsonObject.put(GESTURE_NAME, gestureName);
                jsonObject.put(GESTURE_PROPS, gestureProperties);

                jsonObject.put(PHONE_LANGUAGE, phoneLanguage);
                jsonObject.put(CONTEXT_SEQ_ID, contextSequenceId);

                jsonObject.put(SESSION_START_TIME, sessionStartTime);
                jsonObject.put(CH, ch);

            } catch (JSONException e) {
                RLog.logWithException('w', e, "Failed to serialize message to Json format");
            }

        }

        return jsonObject;
    }

    @Override
    protected boolean fromJson(JSONObject jsonObject) {

        // The subclass fields are read only when the parent's part parsed successfully.
        boolean successfullyReadFromJson = super.fromJson(jsonObject);

        if (successfullyReadFromJson) {

            try {
                // Fields that start as null are absent from the JSON when they were never set, as
                // the context, control and gesture fields of a crash with no user action are; they
                // read back as null. getString throws for the three fields that start as empty
                // strings if they are absent; the result is then false.
                deviceId = jsonObject.optString(DEVICE_ID, null);
                appVersionCode = jsonObject.optString(APP_VER_CODE, null);

                actContextType = jsonObject.optString(ACT_CTX_TYPE, null);
                actContextName = jsonObject.optString(ACT_CTX_NAME, null);
                actContextId = jsonObject.optString(ACT_CTX_ID, null);

                actControlType = jsonObject.optString(ACT_CTRL_TYPE, null);
                actControlName = jsonObject.optString(ACT_CTRL_NAME, null);
                actControlId = jsonObject.optString(ACT_CTRL_ID, null);

                gestureName = jsonObject.optString(GESTURE_NAME, null);
                gestureProperties = jsonObject.optString(GESTURE_PROPS, null);

                contextSequenceId = jsonObject.optString(CONTEXT_SEQ_ID, null);
                phoneLanguage = jsonObject.getString(PHONE_LANGUAGE);

                sessionStartTime = jsonObject.getString(SESSION_START_TIME);
                ch = jsonObject.getString(CH);

            } catch (JSONException e) {
                // Fields assigned before the failing key keep their new values even though false
                // is returned.
                successfullyReadFromJson = false;
                RLog.logWithException('w', e, "Failed to de-serialize message from Json format");
            }

        }

        return successfullyReadFromJson;
    }

}
