/*
 * Each listener calls the matching hook from MenuHooks, SimpleUiControlsHooks or TabHooks and then
 * an end hook, in that order, and the test afterwards awaits one UA row per input. The plain
 * view's row and the popup item's row must share a context_name. The tab row and the suggestion
 * row must name their listener classes as context_type. No post may carry the second drop-down's
 * starting item b1.
 */
package com.hp.rum.mobile.useractions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.hp.rum.mobile.AgentRun;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.uihooks.MenuHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.TabHooks;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MonitoringServer;

/**
 * Inputs the app's own screens lack: a plain view beside another, a popup menu item, a tab
 * change, a search suggestion and the first selection of a second drop-down, each driven through
 * the hooks as instrumented code calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActionsHookInputsJobTest {

	/** A tab listener that is no TabHost and holds none. */
	static class NoHostListener implements TabHost.OnTabChangeListener {
		/**
		 * Both tab hooks get this listener, which holds no TabHost; the tab2 row is expected to
		 * carry this class's name as context_type.
		 */
		@Override
		public void onTabChanged(String tabId) {
			TabHooks.onTabChangedHook(this, tabId);
			TabHooks.onUserActionEndHookFromTabListener(this, tabId);
		}
	}

	/** A screen taking search suggestions, with no SearchView of its own. */
	static class SuggestionScreen extends ContextWrapper implements SearchView.OnSuggestionListener {
		SuggestionScreen(Context base) {
			super(base);
		}

		@Override
		public boolean onSuggestionSelect(int position) {
			return false;
		}

		/**
		 * This ContextWrapper is passed as the owner of the click, and the ListItems row is
		 * expected to carry SuggestionScreen's class name as context_type.
		 */
		@Override
		public boolean onSuggestionClick(int position) {
			MenuHooks.onSuggestionClickHook(this, position);
			UAHookHelpers.onUserActionEndHook();
			return true;
		}
	}

	@BeforeClass
	public static void settings() throws Exception {
		AgentRun.settings();
	}

	/**
	 * Item 1 is selected before the listener is attached. For the second drop-down, that starting
	 * item must never appear as a DropDownList row.
	 */
	private static Spinner spinner(Activity main, AdapterView.OnItemSelectedListener listener, String... items) {
		Spinner spinner = new Spinner(main);
		spinner.setAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_spinner_item, items));
		spinner.setSelection(1);
		spinner.setOnItemSelectedListener(listener);
		return spinner;
	}

	@Test
	public void eachInputArrivesAsUserAction() throws Exception {
		Activity main = AgentRun.start();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		LinearLayout row = new LinearLayout(main);
		content.addView(row);

		View plain = new View(main);
		plain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleUiControlsHooks.onClickHook(this, v);
				UAHookHelpers.onUserActionEndHook();
			}
		});
		row.addView(plain);
		Button more = new Button(main);
		more.setText("More");
		row.addView(more);
		// The plain view sits in the row next to More and is awaited as a button row named View,
		// in the same context as the popup item.
		plain.performClick();

		final PopupMenu popup = new PopupMenu(main, more);
		popup.getMenu().add(0, 1, 0, "Rescan");
		popup.setOnMenuItemClickListener(item -> {
			MenuHooks.onMenuItemClickedHook(item);
			UAHookHelpers.onUserActionEndHook();
			return true;
		});
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleUiControlsHooks.onClickHook(this, v);
				popup.show();
				SimpleUiControlsHooks.onPopUpMenuWidgetClickHook(popup);
				UAHookHelpers.onUserActionEndHook();
			}
		});
		more.performClick();
		// Lets 200 ms pass so the popup shows before its item Rescan is chosen by id 1.
		AgentRun.pass(200);
		popup.getMenu().performIdentifierAction(1, 0);
		popup.dismiss();

		TabHost host = new TabHost(main);
		content.addView(host);
		for (String tag : new String[] {"Home", "tab2"}) {
			host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(spec -> new View(main)));
		}
		host.setOnTabChangedListener(new NoHostListener());
		// Switching to the second tab fires NoHostListener with tag tab2.
		host.setCurrentTab(1);

		new SuggestionScreen(main).onSuggestionClick(0);

		AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				SimpleUiControlsHooks.onItemSelectedStartHook(this, parent, view, position);
				UAHookHelpers.onUserActionEndHook();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		// Both drop-downs share one listener, and a pause follows each one added so it can lay out
		// first.
		row.addView(spinner(main, selected, "a0", "a1"));
		AgentRun.pass(300);
		Spinner second = spinner(main, selected, "b0", "b1", "b2");
		row.addView(second);
		AgentRun.pass(300);
		// Choosing b2 is the change expected as a DropDownList row, while the loop at the end
		// checks that b1 was never posted.
		second.setSelection(2);

		String screen = AgentRun.await("UA", "^Tap;;;;button;;View;;").get("context_name");
		assertEquals(screen, AgentRun.await("UA", "^Tap;;Rescan;;Menu;;").get("context_name"));
		assertEquals(NoHostListener.class.getName(), AgentRun.await("UA", "^Tap;;;;tab;;tab2;;").get("context_type"));
		assertEquals(SuggestionScreen.class.getName(), AgentRun.await("UA", "^Tap;;;;ListItems;;").get("context_type"));
		AgentRun.await("UA", "^Tap;;;;DropDownList;;b2;;");
		for (MonitoringServer.Post post : AgentRun.server.posts()) {
			assertFalse(post.body.contains("DropDownList;;b1;;"));
		}
	}
}
