/*
 * Network request message that adds the current user action to RMNetworkMsg: thread id, user
 * action id, context, control and gesture. getHeaders and getValues produce matching delimited
 * rows. updateMsg merges another message for the same request into this one. toMessage and
 * fromMessage copy the extra fields through a Bundle. prepareLocation masks query parameter values
 * before the URL is written. In D3 capture mode, messageReadyForSending also reports the request
 * to DebugBridge.
 */
package com.hp.rum.mobile.rmactions;

import android.os.Bundle;

import com.hp.rum.mobile.compatibility.DebugBridge;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.sensitivedata.SensitiveDataMgr;
import com.hp.rum.mobile.utils.SystemHelpers;

public class EummNetMessage extends RMNetworkMsg {

    /**
     * Replaces the value of every query parameter in prepareLocation.
     */
    private final String WILD_CARD="*";

    /**
     * 0 means not yet known; updateMsg asks for a value only while the field is still 0.
     */
    long threadId = 0;
    long uaID = 0;
    /**
     * Empty string marks the field as unset; asString prints each of these only when
     * SystemHelpers.isValidString passes it.
     */
    private String contextType="";
    private String contextId="";
    private String controlType="";
    private String controlId="";
    private String gestureName="";


    public String getContextType() {
        return contextType;
    }

    public void setContextType(String contextType) {
        this.contextType = contextType;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getGestureName() {
        return gestureName;
    }

    public void setGestureName(String gestureName) {
        this.gestureName = gestureName;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public long getUaID() {
        return uaID;
    }

    public void setUaID(long uaID) {
        this.uaID = uaID;
    }

    @Override
    public String getHeaders() {
        // Thirteen column names in the same order as the thirteen values getValues joins; adding a
        // field means changing both.
        return "cm_req_len;;cm_cmethod;;wn_ref;;pg_len;;res_code;;mobile_req_time;;mobile_res_st;;mobile_res_end;;context_type;;context_id;;" +
                "control_type;;control_id;;gesture_name";
    }

    @Override
    public void updateMsg(IRMMessage msg) {
        super.updateMsg(msg);

        // The argument must be an EummNetMessage, or the cast fails after super.updateMsg has
        // already merged the base fields.
        EummNetMessage netMsg = (EummNetMessage)msg;

        // The guard keeps an id that is already set; updateField runs only while the field is 0.
        if (threadId == 0) {
            threadId = updateField(threadId, netMsg.getThreadId(), 0L);
        }

        if (uaID == 0) {
            uaID = updateField(uaID, netMsg.getUaID(), 0L);
        }

        contextType = updateField(contextType, netMsg.getContextType(), "");
        contextId = updateField(contextId, netMsg.getContextId(), "");
        controlType = updateField(controlType, netMsg.getControlType(), "");
        controlId = updateField(controlId, netMsg.getControlId(), "");
        gestureName = updateField(gestureName, netMsg.getGestureName(), "");
    }

    @Override
    public void toMessage(Bundle baseFields) {
        // The keys must match those read in fromMessage.
        baseFields.putLong("uaID", uaID);
        baseFields.putLong("threadId", threadId);
        baseFields.putString("contextType", contextType);
        baseFields.putString("contextId", contextId);
        baseFields.putString("controlType", controlType);
        baseFields.putString("controlId", controlId);
        baseFields.putString("gestureName", gestureName);
    }
    @Override
    public void fromMessage(Bundle allFields) {
        // Bundle.getLong gives 0 and getString gives null for a missing key, so absent strings
        // become null here rather than "".
        uaID=allFields.getLong("uaID");
        threadId=allFields.getLong("threadId");
        contextType=allFields.getString("contextType");
        contextId = allFields.getString("contextId");
        controlType = allFields.getString("controlType");
        controlId = allFields.getString("controlId");
        gestureName = allFields.getString("gestureName");

    }

    @Override
    public void asString(StringBuilder builder){

        if (threadId!=0){
            builder.append("threadId: ").append(this.threadId +"\n");
        }
        if (uaID!=0){
            builder.append("UserActionId: ").append(uaID +"\n");
        }
        if (SystemHelpers.isValidString(controlId)){
            builder.append(" ControlID: ").append(controlId).append("\n");
        }

        if (SystemHelpers.isValidString(controlType)){
            builder.append(" ControlType: ").append(controlType).append("\n");
        }

        if (SystemHelpers.isValidString(contextId)){
            builder.append(" ContextId: ").append(contextId).append("\n");
        }

        if (SystemHelpers.isValidString(contextType)){
            builder.append(" ContextType: ").append(contextType).append("\n");
        }

        if (SystemHelpers.isValidString(gestureName)){
            builder.append(" GestureName: ").append(gestureName).append("\n");
        }

    }

    @Override
    public String getValues(){
        // The processed URL is stored back into mDocumentLocationHref rather than a local, so the
        // field keeps the processed form after this call.
        this.mDocumentLocationHref = prepareLocation(quoatedField(SensitiveDataMgr.obfuscate(this.mDocumentLocationHref)), this.mPostData, this.mRequestHeaders);

        return mRequestSize + RMSettings.MESSAGE_DELIMITER + mClientMethod + RMSettings.MESSAGE_DELIMITER + this.mDocumentLocationHref + RMSettings.MESSAGE_DELIMITER + mResponseSize + RMSettings.MESSAGE_DELIMITER + mResponseCode + RMSettings.MESSAGE_DELIMITER + mRequestTime + RMSettings.MESSAGE_DELIMITER + mResponseStart + RMSettings.MESSAGE_DELIMITER + mResponseEnd + RMSettings.MESSAGE_DELIMITER + contextType + RMSettings.MESSAGE_DELIMITER + contextId + RMSettings.MESSAGE_DELIMITER + controlType + RMSettings.MESSAGE_DELIMITER + controlId + RMSettings.MESSAGE_DELIMITER + gestureName;
    }

    @Override
    protected String prepareLocation(String url, String postData, String requestHeaders) {
        super.prepareLocation(url, postData, requestHeaders);
        int indexOfQuestionMark = url.indexOf("?");
        if (indexOfQuestionMark != -1){
            String uriSection = url.substring(0, indexOfQuestionMark + 1);
            String paramsSection = url.substring(indexOfQuestionMark + 1);
            String[] parameters = paramsSection.split("&");
            StringBuilder formattedURL = new StringBuilder(uriSection);
            for (String param : parameters){
                String[] pair = param.split("=");
                if (pair.length > 1){
                    formattedURL.append(pair[0]).append("=").append(WILD_CARD);
                }
                else{
                    formattedURL.append(param);
                }
                formattedURL.append("&");
            }
            formattedURL.delete(formattedURL.length() - 1, formattedURL.length());
            // Only the masked query form is cut, keeping its first MAX_URL_LENGTH characters.
            if (formattedURL.length() > RMSettings.MAX_URL_LENGTH){
                url =  formattedURL.substring(0, RMSettings.MAX_URL_LENGTH);
            }
            else{
                url = formattedURL.toString();
            }
        }
        return url;
    }

    @Override
    public void messageReadyForSending() {
        // Outside D3 capture mode this method does nothing.
        if (RMSettings.D3_CAPTURE_MODE) {
            DebugBridge.D3Validator_reportNetworkAction(
                    getUaID(),
                    getThreadId(),
                    getDocumentLocationHref(),
                    getClientMethod(),
                    getRequestTime(),
                    getResponseStart(),
                    getResponseEnd(),
                    getResponseCode());
        }
    }
}
