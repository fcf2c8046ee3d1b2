package com.hp.rum.mobile.utils.context;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.SystemHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ContextUtils
{
	public static Collection<ViewData> getAllVisibleViewsNoViewGroups(View clickView)
	{
		Collection<ViewData> all = getAllVisibleViews(clickView, null);

		// Keep only plain views (and tab hosts); drop view groups, scrollable and list content
		for (Iterator<ViewData> iterator = all.iterator(); iterator.hasNext();)
		{
			ViewData data = iterator.next();
			if ((data.isViewGroup || data.isScroll || data.isListView) && !(data.getView() instanceof TabHost))
			{ iterator.remove(); }
		}

		debugVisibleViews(all);

		return all;
	}

	private static void debugVisibleViews(Collection<ViewData> filtered)
	{
		if (SystemHelpers.isDebug())
		{
			RLog.logTag('d', "Naming", "Starting to print visible views for current click");
			for (ViewData data : filtered)
			{
				View v = data.getView();
				if (v instanceof TextView)
				{
					RLog.logTag('d', "Naming", ((TextView) (v)).getText().toString());
				}
			}
		}
	}

	/**
	 * Collects the views under the given view that are actually visible, i.e. not covered by views drawn above them.
	 *
	 * @param drawingLayer
	 *            The data of the parent view, used to inherit context (menu, scroll, list, tab, location).
	 */
	public static Collection<ViewData> getAllVisibleViews(View clickView, ViewData drawingLayer)
	{
		final Collection<ViewData> all = new ArrayList<ViewData>();

		ViewData current = new ViewData(clickView);
		current.processViewData(clickView, drawingLayer);

		// invisible or 100% transparent nodes can't be clicked.
		if ((clickView.getVisibility() == View.GONE) || (clickView.getAlpha() <= 0) || current.visibleParts.isEmpty())
		{
			return all;
		}

		if (clickView instanceof ViewGroup)
		{
			current.isViewGroup = true;

			// add view groups themselves if their background is drawn
			Drawable d = clickView.getBackground();
			if (d != null && d.getOpacity() != PixelFormat.TRANSPARENT)
			{ all.add(current); }

			// Now dive to children and include only parts that are actually visible.

			// add for the: ListView, AdapterView, etc to not include it's children that are actually not visible
			if (!current.isAdapterView)
			{
				final ViewGroup group = (ViewGroup) clickView;
				final int childCount = group.getChildCount();
				for (int i = 0; i < childCount; ++i)
				{
					View child = group.getChildAt(i);
					if (child == null)
					{ continue; }
					Collection<ViewData> allVisibleFromLower = getAllVisibleViews(child, current);

					// The child is drawn above the views collected so far, so subtract its visible parts from them
					if (!allVisibleFromLower.isEmpty())
					{
						for (ViewData upperChild : allVisibleFromLower)
						{
							for (Rect r : upperChild.visibleParts)
							{
								if (!all.isEmpty())
								{
									for (Iterator<ViewData> iterator = all.iterator(); iterator.hasNext();)
									{
										ViewData data = iterator.next();
										if (!data.isViewGroup)
										{
											// Assign newly calculated parts
											data.visibleParts = subtractRectFromVisibleParts(data.visibleParts, r);
											if (data.visibleParts.isEmpty())
											{
												iterator.remove();
											}
										}
									}
								}
							}
						}
						all.addAll(allVisibleFromLower);
					} // if current lower layer have something visible
				} // for each child
			}

			// this is not ViewGroup
		}
		else
		{
			all.add(current);
		}

		return all;
	}

	/*
	 * An upper view is subtracting it's areas out of those the lower view has left visible
	 */
	private static Collection<Rect> subtractRectFromVisibleParts(Collection<Rect> lowerViewVisibleParts, Rect upperView)
	{
		final Collection<Rect> all = new ArrayList<Rect>();
		for (Rect r : lowerViewVisibleParts)
		{
			Collection<Rect> visible = subtractRectFromVisiblePart(r, upperView);
			all.addAll(visible);
		}
		return all;
	}

	private static Rect getCommonSpace(Rect main, Rect subtract)
	{
		final Rect temp = new Rect(main);
		if (temp.right > subtract.right)
		{
			temp.right = subtract.right;
		}
		if (temp.left < subtract.left)
		{
			temp.left = subtract.left;
		}
		if (temp.bottom > subtract.bottom)
		{
			temp.bottom = subtract.bottom;
		}
		if (temp.top < subtract.top)
		{
			temp.top = subtract.top;
		}

		return temp;
	}

	private static boolean isZeroSize(Rect r)
	{
		return (r.bottom - r.top <= 0 || r.right - r.left <= 0);
	}

	private static Collection<Rect> subtractRectFromVisiblePart(Rect original, Rect subtract)
	{
		final Collection<Rect> all = new ArrayList<Rect>();
		final Rect commonSpace = getCommonSpace(subtract, original);

		// If no subtraction needed, we are done
		if (isZeroSize(commonSpace))
		{
			all.add(original);
		}
		else
		{
			// Add the visible parts from all four directions
			// top up, follow android's coordinates
			if (original.top < commonSpace.top)
			{
				Rect r = new Rect(original);
				r.bottom = commonSpace.top;
				all.add(r);
			}

			if (original.bottom > commonSpace.bottom)
			{
				Rect r = new Rect(original);
				r.top = commonSpace.bottom;
				all.add(r);
			}

			if (original.right > commonSpace.right)
			{
				Rect r = new Rect(original);
				r.left = commonSpace.right;
				all.add(r);
			}

			if (original.left < commonSpace.left)
			{
				Rect r = new Rect(original);
				r.right = commonSpace.left;
				all.add(r);
			}

		}
		return all;
	}

	public static void printImageToStringBase64(View v)
	{
		if (v instanceof ImageView)
		{
			ImageView iv = ((ImageView) (v));
			if (iv.getAlpha() == 0)
			{
				RLog.logTag('d', "Images", "Alpha is set to 0");
			}
			Drawable d = iv.getDrawable();
			if (d instanceof BitmapDrawable)
			{
				Bitmap bm = ((BitmapDrawable) (d)).getBitmap();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
				byte[] byteArrayImage = baos.toByteArray();

				String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

				RLog.logTag('d', "Images", "Encoded Image: %s", encodedImage);

			}
		}
	}

}
