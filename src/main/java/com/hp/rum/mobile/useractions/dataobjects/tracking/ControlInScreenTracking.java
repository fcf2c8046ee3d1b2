/*
 * Wraps a candidate control's type, name and score, plus an optional set of numeric features, and
 * renders them as a Gson JsonObject for tracking output. generateParams fills the features and
 * generateControl reads them.
 */
package com.hp.rum.mobile.useractions.dataobjects.tracking;

import com.google.gson.JsonObject;
import com.hp.rum.mobile.utils.RLog;

public class ControlInScreenTracking {

	private String controlType;
	private String controlName;
	private double score;
	private JsonObject params;
	
	public ControlInScreenTracking(String controlType, String controlName, double score) {
		this.controlType = controlType;
		this.controlName = controlName;
		this.score = score;
	}
	
	public JsonObject generateControl() {
		JsonObject control = new JsonObject();
		
		try {
			control.addProperty("control", controlType);
			control.addProperty("controlName", controlName);
			control.addProperty("score", score);
			// If generateParams was never called, params is null and Gson stores a JSON null under
			// "params".
			control.add("params", params);
		}
		catch(Exception e) {
			RLog.logErrorWithException("General Error", e);
		}
		
		return control;
	}

	public void generateParams( double location, int isRes,
								int isTab, int isMenu, int isTextView,
								int isImage, int hasContentDesc, int isActionBarItem,
								double textSize ) {
		
		// Each call builds a new params object, replacing any feature set from an earlier call.
		params = new JsonObject();
		try {
			params.addProperty("location", location);
			params.addProperty("isRes", isRes);
			params.addProperty("isTab", isTab);
			params.addProperty("isMenu", isMenu);
			params.addProperty("isTextView", isTextView);
			params.addProperty("isImage", isImage);
			params.addProperty("hasContentDesc", hasContentDesc);
			params.addProperty("isActionBarItem", isActionBarItem);
			params.addProperty("textSize", textSize);

		}
		catch(Exception e) {
			RLog.logErrorWithException("General Error", e);
		}
	}
	
}
