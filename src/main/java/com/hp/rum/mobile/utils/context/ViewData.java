/*
 * Wraps one view together with facts derived while walking a view tree: whether it sits inside a
 * menu, scroll view, list view, selected tab or action bar, its summed vertical offset, and the
 * screen rectangles still left visible. The constructor seeds the visible rectangles, and
 * processViewData then sets the flags, inheriting most of them from the parent's data, so parents
 * must be processed before their children. The selected-tab marker is held in a static field
 * shared by every instance.
 */
package com.hp.rum.mobile.utils.context;

import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A container for View and some derived information valid only within certain context
 */
public class ViewData
{
	/**
	 * Hash of the selected tab's view, shared across all instances; set when a TabHost is
	 * processed and compared against every view processed afterwards.
	 */
	private static int tabViewHash;

	View view;
	boolean isActionBar;
	boolean isMenu;
	boolean isTab;
	double location;
	boolean isViewGroup;
	boolean isScroll;
	boolean isListView;
	/**
	 * Screen rectangles of the view not yet covered by views drawn above it; starts with at most
	 * one rectangle.
	 */
	Collection<Rect> visibleParts;
	boolean isAdapterView;

	public ViewData(View v)
	{
		view = v;
		isActionBar = false;
		isMenu = false;
		isTab = false;
		location = 0;
		isViewGroup = false;
		isScroll = false;
		isListView = false;
		visibleParts = new ArrayList<Rect>();
		isAdapterView = false;

		Rect temp = new Rect();
		// getGlobalVisibleRect returns false when no part of the view is on screen, which leaves
		// visibleParts empty.
		if (v.getGlobalVisibleRect(temp))
		{
			visibleParts.add(temp);
		}

	}

	public View getView()
	{
		return view;
	}

	public boolean isActionBar()
	{
		return isActionBar;
	}

	public boolean isMenu()
	{
		return isMenu;
	}

	public boolean isTab()
	{
		return isTab;
	}

	public double getLocation()
	{
		return location;
	}

	public void processViewData(View v, ViewData parent)
	{

		// Type of object:
		if (parent != null)
		{
			// Running sum of getTop along the parent chain, e.g. parent location 100 and child top
			// 40 give 140; a view with no parent keeps 0.
			location = parent.location + v.getTop();
		}

		if ((parent != null && parent.isMenu) || (v instanceof Menu) || (v instanceof Spinner))
		{
			isMenu = true;
		}

		if ((parent != null && parent.isScroll) || (v instanceof ScrollView) || (v instanceof HorizontalScrollView))
		{
			isScroll = true;
		}

		if ((parent != null && parent.isListView) || (v instanceof ListView))
		{
			isListView = true;
		}

		// Matches the fully qualified class name case-insensitively, so any class whose name
		// contains "actionbar" is flagged.
		if (v.getClass().getName().toLowerCase().contains("actionbar"))
		{
			isActionBar = true;
		}

		// Remember the view of the currently selected tab so it and its children are marked as tab
		if (v instanceof TabHost)
		{
			int selectedTab = ((TabHost) (v)).getCurrentTab();
			// getCurrentTab returns -1 when no tab is selected.
			if (selectedTab != -1)
			{
				View currentTab = ((TabHost) (v)).getTabWidget().getChildTabViewAt(selectedTab);
				tabViewHash = currentTab.hashCode();
			}
		}
		if ((parent != null && parent.isTab) || (v.hashCode() == tabViewHash))
		{
			isTab = true;
		}

		isAdapterView = v instanceof AdapterView;
	}

}
