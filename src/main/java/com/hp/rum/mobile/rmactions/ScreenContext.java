package com.hp.rum.mobile.rmactions;

/**
 * The screen the user currently sees, as last recorded by the screen context manager.
 */
public class ScreenContext {
	public String contextId = "";
	public String contextName = "";
	public long contextSequenceId = 0;

	public ScreenContext() {
	}
}
