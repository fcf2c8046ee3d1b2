/*
 * Drives MainActivity through its navigation drawer, its header buttons and its home tiles. After
 * each step it checks which fragment fills the container and which title the header shows. Every
 * test starts from AppStart.main(). Each click is followed by AppStart.idle, so the resulting
 * fragment change or dialog has happened before anything is checked. The second test also takes
 * the network away and checks that discovery, started from a tile or from the drawer, stops at a
 * dialog and leaves the home screen in place.
 */
package com.valmero.hpndiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.fragments.DeviceListFragment;
import com.valmero.hpndiscovery.fragments.HelpFragment;
import com.valmero.hpndiscovery.fragments.HomeFragment;
import com.valmero.hpndiscovery.fragments.LocateFragment;
import com.valmero.hpndiscovery.fragments.NavigationDrawerFragment;
import com.valmero.hpndiscovery.fragments.SettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The activity under test, set at the start of each test; the helpers below read it, so they
	 * work only after that assignment.
	 */
	private Activity main;

	/**
	 * Looked up afresh on every call, as each navigation puts a different fragment into the
	 * container.
	 */
	private Fragment screen() {
		return main.getFragmentManager().findFragmentById(R.id.container);
	}

	private NavigationDrawerFragment drawer() {
		return (NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	/** Opens the drawer with the header's menu button and picks a row. */
	private void choose(int position) throws Exception {
		main.getActionBar().getCustomView().findViewById(R.id.relMenu).performClick();
		AppStart.idle(1000);
		assertTrue(drawer().isDrawerOpen());
		shadowOf((ListView) drawer().getView()).performItemClick(position);
		AppStart.idle(1000);
	}

	/**
	 * Clicks a view of the action bar's custom header by id (relMenu opens the drawer, relRight
	 * opens Help, as the tests use them) and lets the looper run.
	 */
	private void header(int id) throws Exception {
		main.getActionBar().getCustomView().findViewById(id).performClick();
		AppStart.idle(1000);
	}

	/**
	 * Expects exactly two windows, the activity's and the dialog's, with the dialog's first text
	 * being the no-network message, then closes it with its positive button.
	 */
	private void noNetworkDialogShows() throws Exception {
		List<View> windows = AppStart.windows();
		assertEquals(2, windows.size());
		assertTrue(AppStart.texts(windows.get(1)).get(0).startsWith("No network connection"));
		windows.get(1).findViewById(android.R.id.button1).performClick();
		AppStart.idle(1000);
	}

	@Test
	public void drawerOpensEachScreenAndBackClosesPopsAndLeaves() throws Exception {
		main = AppStart.main();
		// Drawer row, expected fragment class and expected title; rows 4 and 5 share HelpFragment
		// and differ only in title, and row 1 is left for the discovery check below.
		Object[][] screens = { { 2, LocateFragment.class, "Locate Device" }, { 3, SettingFragment.class, "Settings" },
				{ 4, HelpFragment.class, "Help" }, { 5, HelpFragment.class, "App info" },
				{ 0, HomeFragment.class, "Networking" } };
		for (Object[] s : screens) {
			choose((Integer) s[0]);
			assertEquals(s[1], screen().getClass());
			assertEquals(s[2], AppStart.title(main));
			assertFalse(drawer().isDrawerOpen());
		}
		// Discovery with the default range scans the device's own subnet: none under the host.
		choose(1);
		AppStart.idleUntil(() -> screen() instanceof DeviceListFragment);
		assertEquals(DeviceListFragment.class, screen().getClass());
		assertTrue(((List<?>) screen().getArguments().getSerializable("DAO")).isEmpty());

		// Settings, then the drawer reopened over it: the first Back only closes the drawer, the
		// second returns to Home, and only the third finishes the activity.
		choose(3);
		header(R.id.relMenu);
		main.onBackPressed();
		AppStart.idle(1000);
		assertFalse(drawer().isDrawerOpen());
		assertEquals(SettingFragment.class, screen().getClass());
		main.onBackPressed();
		assertEquals(HomeFragment.class, screen().getClass());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeTilesAndHelpOpenTheirScreensAndDiscoveryNeedsNetwork() throws Exception {
		main = AppStart.main();
		int[] tiles = { R.id.linLocate, R.id.linInfo };
		Object[][] screens = { { LocateFragment.class, "Locate Device" }, { HelpFragment.class, "App info" } };
		for (int i = 0; i < tiles.length; i++) {
			main.findViewById(tiles[i]).performClick();
			AppStart.idle(1000);
			assertEquals(screens[i][0], screen().getClass());
			assertEquals(screens[i][1], AppStart.title(main));
			main.onBackPressed();
		}
		header(R.id.relRight);
		assertEquals("Help", AppStart.title(main));
		main.onBackPressed();

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network reported, both ways into discovery below must stop at the dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.findViewById(R.id.linDiscover).performClick();
		AppStart.idle(1000);
		noNetworkDialogShows();
		choose(1);
		noNetworkDialogShows();
		assertEquals(HomeFragment.class, screen().getClass());
	}
}
