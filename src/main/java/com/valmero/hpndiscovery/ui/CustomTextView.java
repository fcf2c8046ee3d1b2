/*
 * A TextView that, when inflated from a layout, replaces its typeface with one loaded from the
 * fonts/hp.ttf asset, choosing a bold, italic or normal slot by the style its layout attributes
 * gave it.
 */
package com.valmero.hpndiscovery.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.hp.rum.mobile.hooks.uihooks.ViewHooks;

public class CustomTextView extends TextView {

	private Typeface mNormalFont;
	private Typeface mBoldFont;
	private Typeface mItelicFont;

	private Context mContext;

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			// mContext must be set before the three getters run, because they read the assets
			// through it.
			mContext = context;
			mNormalFont = getNormalFont();
			mBoldFont = getBoldFont();
			mItelicFont = getItelicFont();
			ViewHooks.setUIUpdateFlag();
			init();

		}
		ViewHooks.setUIUpdateTime();

	}

	public CustomTextView(Context context) {
		super(context);
	}

	private void init() {
		// Bold is checked before italic, so a bold-italic style takes the bold slot, and a null
		// typeface falls through to the normal slot.
		if (getTypeface() != null && getTypeface().isBold()) {
			ViewHooks.setUIUpdateFlag();
			setTypeface(mBoldFont);
		} else if (getTypeface() != null && getTypeface().isItalic()) {
			ViewHooks.setUIUpdateFlag();
			setTypeface(mItelicFont);
		} else {
			ViewHooks.setUIUpdateFlag();
			setTypeface(mNormalFont);
		}
		ViewHooks.setUIUpdateTime();
	}

	private Typeface getNormalFont() {
		// Each getter loads only while its field is null, and all three load the same asset path.
		if (mNormalFont == null) {
			mNormalFont = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/" + "hp.ttf");
		}
		return mNormalFont;
	}

	private Typeface getBoldFont() {
		if (mBoldFont == null) {
			mBoldFont = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/" + "hp.ttf");
			
		}
		return mBoldFont;
	}

	private Typeface getItelicFont() {
		if (mItelicFont == null) {
			mItelicFont = Typeface.createFromAsset(mContext.getAssets(),
					"fonts/" + "hp.ttf");
		}
		return mItelicFont;
	}
}
