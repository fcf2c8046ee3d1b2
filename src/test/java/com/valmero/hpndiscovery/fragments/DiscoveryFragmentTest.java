/*
 * Runs discovery from MainActivity against the three test hosts. It checks the progress bar, the
 * device list with its SNMP fields, and the SNMPDiscovery rows the scan stores, including a rescan
 * that raises each device's count. It also checks that Cancel removes the scan screen and keeps
 * the scan from reaching the list or the database. The last test checks that, with no range set,
 * the scan covers the subnet given by the Wi-Fi DHCP info.
 */
package com.valmero.hpndiscovery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.ScanHosts;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.db.DBHelper;
import com.valmero.hpndiscovery.db.DbManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovery against the test hosts 10.200.0.2-4 (stubs/testhosts), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryFragmentTest {

	@ClassRule
	public static final ExternalResource HOSTS = ScanHosts.HOSTS;

	/** Sets the range on the Settings screen and opens Device Discovery from the drawer. */
	private ProgressBar scanSettingsRange(MainActivity main) {
		// Sets the range .2 to .4 on Settings, then drawer row 1 starts the scan; the progress bar
		// of that scan screen is returned.
		ScanHosts.range(main, "10.200.0.2", "10.200.0.4");
		ScanHosts.drawer(main, 1);
		return (ProgressBar) main.findViewById(R.id.pgBar);
	}

	/** ip, mac and times discovered of each stored device. */
	private String stored() throws Exception {
		// Rows as ip, space, mac, space, count and a semicolon, in IP order, compared as one
		// string; closeDatabase balances the openDatabase here.
		DbManager db = DbManager.getInstance();
		Cursor c = db.openDatabase().rawQuery("select ipaddress, macaddress, numoftimediscover from SNMPDiscovery"
				+ " order by ipaddress", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(';');
		}
		c.close();
		db.closeDatabase();
		return rows.toString();
	}

	@Test
	public void discoversTheSettingsRangeAndCountsARescan() throws Exception {
		MainActivity main = ScanHosts.main();
		DbManager.getInstance().openDatabase().delete(DBHelper.TBL_SNMP, null, null); // the class's tests share it
		DbManager.getInstance().closeDatabase();
		ProgressBar bar = scanSettingsRange(main);
		// Three addresses give a maximum of 6 here, and the two addresses of the default-range
		// test give 4: in both cases twice the address count.
		assertEquals(6, bar.getMax());
		// Progress above zero shows the scan is running before the list is awaited.
		ScanHosts.until(() -> bar.getProgress() > 0, 10000);
		ListView list = ScanHosts.devices(main);
		// All includes the non-HPN devices, so the list holds all three.
		main.findViewById(R.id.txtAll).performClick();
		AppStart.idle(100);
		assertEquals(3, list.getAdapter().getCount());
		HostInfo[] hosts = new HostInfo[3];
		for (int i = 0; i < 3; i++) {
			hosts[i] = (HostInfo) list.getAdapter().getItem(i);
			// Rows follow IP order, and test host i+1 sits at 10.200.0.i+2, so its MAC is
			// mac(i+1).
			assertEquals("10.200.0." + (i + 2), hosts[i].getIp());
			assertEquals(ScanHosts.mac(i + 1), hosts[i].getMac());
		}
		assertEquals("lab-switch-1", hosts[0].getName());
		assertEquals("netadmin@example.com", hosts[0].getContact());
		assertEquals("Rack 1", hosts[0].getLocation());
		assertTrue(hosts[0].getUpTime(), hosts[0].getUpTime().matches("(\\d+D )?\\d+H \\d\\dM"));
		assertTrue(hosts[0].getIsHpn());
		assertEquals("2530-8G-PoEP", hosts[0].getSeries());
		assertEquals("lab-server-2", hosts[1].getName());
		assertFalse(hosts[1].getIsHpn());
		// The third host has no name, so the field stays null.
		assertNull(hosts[2].getName());
		// A row shows name and contact joined by a comma and a space.
		assertTrue(AppStart.texts(list).toString().contains("lab-server-2, ops@example.com"));
		String once = "10.200.0.2 " + hosts[0].getMac() + " 1;10.200.0.3 " + hosts[1].getMac() + " 1;10.200.0.4 "
				+ hosts[2].getMac() + " 1;";
		assertEquals(once, stored());

		// A second scan of the same range raises each stored count from 1 to 2 instead of adding
		// rows.
		ScanHosts.drawer(main, 1);
		ScanHosts.devices(main);
		assertEquals(once.replace(" 1;", " 2;"), stored());
	}

	@Test
	public void cancelStopsTheScan() throws Exception {
		MainActivity main = ScanHosts.main();
		// Stored rows before this scan, compared after the cancel to show nothing was written.
		String before = stored();
		ProgressBar bar = scanSettingsRange(main);
		ScanHosts.until(() -> bar.getProgress() > 0, 10000);
		main.findViewById(R.id.btnCancel).performClick();
		AppStart.idle(100);
		assertNull(main.getFragmentManager().findFragmentByTag("Discovery"));
		long end = System.currentTimeMillis() + 8000;
		// The condition depends on the clock alone, so the looper keeps running for 8 s under the
		// 10 s limit, giving any late result the chance to arrive.
		ScanHosts.until(() -> System.currentTimeMillis() > end, 10000); // a whole scan's time, the looper running
		assertNull(main.getFragmentManager().findFragmentByTag("Devices"));
		assertEquals(before, stored());
	}

	@Test
	public void defaultRangeIsTheOwnSubnet() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100C80A; // 10.200.0.1, lowest byte first
		dhcp.netmask = 0xFCFFFFFF; // 255.255.255.252: 10.200.0.1 and .2
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setDhcpInfo(dhcp);
		MainActivity main = ScanHosts.main();
		main.findViewById(R.id.linDiscover).performClick();
		AppStart.idle(100);
		// The /30 subnet holds two addresses, hence 4.
		assertEquals(4, ((ProgressBar) main.findViewById(R.id.pgBar)).getMax());
		ListView list = ScanHosts.devices(main);
		main.findViewById(R.id.txtAll).performClick();
		AppStart.idle(100);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("10.200.0.1", ((HostInfo) list.getAdapter().getItem(0)).getIp());
		assertEquals(ScanHosts.mac(1), ((HostInfo) list.getAdapter().getItem(1)).getMac());
	}
}
