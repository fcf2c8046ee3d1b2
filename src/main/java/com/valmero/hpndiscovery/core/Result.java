package com.valmero.hpndiscovery.core;

/**
 * The text decoded from one barcode by ZBarScannerView.
 */
public class Result {
	private final String mContents;

	public Result(String contents) {
		mContents = contents;
	}

	public String getContents() {
		return mContents;
	}
}
