package com.hp.rum.mobile.utils.debug.monkeytesting;

import android.widget.Button;

import com.hp.rum.mobile.utils.screen.OnEncounteredViewElementAction;

/**
 * Iteration callback that never stops a traversal; it picks every Button it meets as its data.
 */
public class MonkeyAction implements OnEncounteredViewElementAction{

	
	@Override
	public ActionResult onStartedElementHandling(android.view.View view,
			int anIndentationValue) {
		if (view instanceof Button) {
			return new ActionResult(false, view);
		}
		return ActionResult.continueIterration;
	}

	@Override
	public ActionResult onFinishedElementHandling(android.view.View view,
			int anIndentationValue) {
		return ActionResult.continueIterration;
	}

	@Override
	public ActionResult onFinishedIteratingThroughScreen() {
		return ActionResult.continueIterration;
	}




}
