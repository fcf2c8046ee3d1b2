/*
 * Drives the app from its start, checks which pages the App info and Help web views load, and
 * checks that the feedback button opens a store link. It then visits the Devices, Locate and Web
 * UI screens and checks that each help button opens Help at its own anchor. All helpers act on the
 * shared main activity, so AppStart.main() must run first. Each click and drawer tap idles the
 * looper afterwards, so fragment transactions and posted work settle before the next assertion.
 */
package com.valmero.hpndiscovery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.db.DBHelper;
import com.valmero.hpndiscovery.db.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {

	private Activity main;

	/**
	 * Looks in the action bar's custom view first and falls back to the activity's content, so one
	 * helper reaches both header buttons and body views.
	 */
	private void click(int id) throws Exception {
		View header = main.getActionBar().getCustomView().findViewById(id);
		(header != null ? header : main.findViewById(id)).performClick();
		AppStart.idle(1000);
	}

	private void drawer(int position) throws Exception {
		shadowOf((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
				.performItemClick(position);
		AppStart.idle(1000);
	}

	/** The page shown, and what the help page runs once loaded. */
	private String shown(int id) {
		// Returns the last page's file name, plus the number the page was told to make active, if
		// there is one.
		WebView web = (WebView) main.findViewById(id);
		ShadowWebView shadow = shadowOf(web);
		String url = shadow.getLastLoadedUrl();
		// The shadow web view never finishes a load, so onPageFinished is called by hand; any URL
		// the help page's client loads in response becomes the new last-loaded URL.
		shadow.getWebViewClient().onPageFinished(web, url);
		String run = shadow.getLastLoadedUrl();
		// Example: url ".../helpText.html#discoverresult" followed by a run URL containing
		// "active: 2" gives "helpText.html#discoverresult 2"; when nothing new was loaded, only
		// the file name is returned.
		return url.substring(url.lastIndexOf('/') + 1) + (run.equals(url) ? "" : " " + run.replaceAll(".*active: (\\d+).*", "$1"));
	}

	/** Opens help with the screen's help button, checks the section and goes back. */
	private void helpOpensAt(String section) throws Exception {
		click(R.id.relRight);
		assertEquals("Help", AppStart.title(main));
		assertEquals(section, shown(R.id.list_help));
		main.onBackPressed();
	}

	private void handles(String scheme) {
		// Registers a made-up activity that answers VIEW intents for the scheme, so intents with
		// that scheme resolve.
		ComponentName app = new ComponentName(scheme, scheme + ".View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	private String feedbackOpens() throws Exception {
		click(R.id.feedback_layout);
		// Consumes the intent queued by the click, so each call reads only the latest launch.
		return shadowOf(main).getNextStartedActivity().getDataString();
	}

	@Test
	public void tabsSwitchHelpButtonsOpenSectionsFeedbackOpensStore() throws Exception {
		main = AppStart.main();
		drawer(5);
		assertEquals("appInfo.html", shown(R.id.app_info_data));
		click(R.id.help_layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_help).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.app_info_data).getVisibility());
		assertEquals("Help", AppStart.title(main));
		click(R.id.info_layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.app_info_data).getVisibility());
		assertEquals("App info", AppStart.title(main));

		// From here, starting an activity that nothing resolves fails, so the feedback link
		// depends on which schemes handles() has registered.
		shadowOf(main.getApplication()).checkActivities(true);
		handles("http");
		// With only http handled, feedback falls back to the web store page; once market is also
		// handled, it opens the market link instead.
		assertEquals("http://play.google.com/store/apps/details?id=com.hp.hpndiscovery", feedbackOpens());
		handles("market");
		assertEquals("market://details?id=com.hp.hpndiscovery", feedbackOpens());

		main.onBackPressed();
		helpOpensAt("helpText.html");
		drawer(1);
		// The Devices fragment is added asynchronously, so the test waits for it before pressing
		// help.
		AppStart.idleUntil(() -> main.getFragmentManager().findFragmentByTag("Devices") != null);
		helpOpensAt("helpText.html#discoverresult 2");
		// One device plus a scan-history row reusing its MAC value gives Locate's recent list an
		// entry that leads to the Web UI screen.
		DbManager db = DbManager.getInstance();
		db.openDatabase();
		ContentValues device = new ContentValues();
		device.put(DBHelper.SNMP_IP, "10.200.0.2");
		device.put(DBHelper.SNMP_MAC, "02:00:0a:c8:00:02");
		db.insert(DBHelper.TBL_SNMP, device);
		device.remove(DBHelper.SNMP_IP);
		device.put(DBHelper.SCAN_IP, "10.200.0.2");
		db.insert(DBHelper.TBL_SCAN_HISTORY, device);
		db.closeDatabase();
		drawer(2);
		helpOpensAt("helpText.html#locatedevice 9");
		click(R.id.txtRecent);
		// Taps the single recent entry, which opens the device screen that holds the Web UI
		// button.
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(0);
		AppStart.idle(1000);
		click(R.id.btnWeb);
		assertEquals("Web UI", AppStart.title(main));
		helpOpensAt("helpText.html#webui 10");
	}
}
