package com.valmero.hpndiscovery.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.hpndiscovery.R;

/**
 * Overlay drawn above the camera preview: a darkened mask around a centred frame, the frame's
 * corners and a laser line across its middle. Border width and length are in pixels.
 */
public class ViewFinderView extends View {

	private final Paint mMaskPaint = new Paint();
	private final Paint mLaserPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final int mBorderLength;
	private final Rect mFrame = new Rect();

	/**
	 * @param context
	 * @param container
	 *            the preview container the overlay fills
	 */
	public ViewFinderView(Context context, FrameLayout container) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mMaskPaint.setColor(context.getResources().getColor(R.color.viewfinder_mask));
		mLaserPaint.setColor(context.getResources().getColor(R.color.viewfinder_laser));
		mLaserPaint.setStyle(Paint.Style.FILL);
		mBorderPaint.setColor(context.getResources().getColor(R.color.viewfinder_border));
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(context.getResources().getInteger(R.integer.viewfinder_border_width));
		mBorderLength = context.getResources().getInteger(R.integer.viewfinder_border_length);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Three quarters of the width, no higher than wide, centred.
		int width = w * 3 / 4;
		int height = Math.min(h * 3 / 4, width);
		int left = (w - width) / 2;
		int top = (h - height) / 2;
		mFrame.set(left, top, left + width, top + height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mFrame.isEmpty())
			return;
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// mask outside the frame
		canvas.drawRect(0, 0, width, mFrame.top, mMaskPaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom + 1, mMaskPaint);
		canvas.drawRect(mFrame.right + 1, mFrame.top, width, mFrame.bottom + 1, mMaskPaint);
		canvas.drawRect(0, mFrame.bottom + 1, width, height, mMaskPaint);

		// corners of the frame
		canvas.drawLine(mFrame.left, mFrame.top, mFrame.left, mFrame.top + mBorderLength, mBorderPaint);
		canvas.drawLine(mFrame.left, mFrame.top, mFrame.left + mBorderLength, mFrame.top, mBorderPaint);

		canvas.drawLine(mFrame.right, mFrame.top, mFrame.right, mFrame.top + mBorderLength, mBorderPaint);
		canvas.drawLine(mFrame.right, mFrame.top, mFrame.right - mBorderLength, mFrame.top, mBorderPaint);

		canvas.drawLine(mFrame.left, mFrame.bottom, mFrame.left, mFrame.bottom - mBorderLength, mBorderPaint);
		canvas.drawLine(mFrame.left, mFrame.bottom, mFrame.left + mBorderLength, mFrame.bottom, mBorderPaint);

		canvas.drawLine(mFrame.right, mFrame.bottom, mFrame.right, mFrame.bottom - mBorderLength, mBorderPaint);
		canvas.drawLine(mFrame.right, mFrame.bottom, mFrame.right - mBorderLength, mFrame.bottom, mBorderPaint);

		// laser line across the middle
		int middle = mFrame.height() / 2 + mFrame.top;
		canvas.drawRect(mFrame.left + 2, middle - 1, mFrame.right - 1, middle + 2, mLaserPaint);
	}
}
