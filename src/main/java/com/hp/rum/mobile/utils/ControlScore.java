package com.hp.rum.mobile.utils;

import android.view.View;

/**
 * <p>Represents the ControlScore. It contains the following data:</p>
 * <ul>
 * <li>View with the score</li>
 * <li>Score of the view</li>
 * <li>Suffix for scores with repeated view</li>
 * </ul>
 */
public class ControlScore {
	private View view;
	private double score;
	private String scoreDetails;
	private String suffix = "";
	
	/**
	 * The suffix starts as the empty string and is only changed through setSuffix.
	 */
	public ControlScore(View control, double score, String desc) {
		this.view = control;
		this.score = score;
		this.scoreDetails = desc;
	}
	
	public View getView() {
		return view;
	}
	
	public double getScore() {
		return score;
	}

	public String getScoreDetails() {
		return scoreDetails;
	}

	public String getSuffix() {
		return suffix;
	}

	/**
	 * Used to tell apart scores that share the same view.
	 */
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

}
