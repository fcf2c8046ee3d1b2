package com.valmero.hpndiscovery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.ScanHosts;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device list of a scan of the test hosts (stubs/testhosts): toggles, search, refine drawer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {

	/**
	 * Sort rows of the refine drawer, indexed by the same field number that AppPreferences.getSort
	 * reports.
	 */
	private static final int[] SORT_ROWS = { R.id.rel_ip, R.id.rel_mac, R.id.rel_uptime, R.id.rel_name,
			R.id.rel_contact, R.id.rel_loc, R.id.rel_desc, R.id.rel_series };

	private MainActivity main;
	private ListView list;

	@ClassRule
	public static final ExternalResource HOSTS = ScanHosts.HOSTS;

	private void tap(int... ids) {
		for (int id : ids) {
			main.findViewById(id).performClick();
			AppStart.idle(100);
		}
	}

	/** The IPs the list shows, in order. */
	private String shown() {
		StringBuilder ips = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ips.append(((HostInfo) list.getAdapter().getItem(i)).getIp()).append(' ');
		}
		return ips.toString().trim();
	}

	private void search(String text) {
		((EditText) main.findViewById(R.id.edtSearch)).setText(text);
		AppStart.idle(600);
	}

	/** A device's value of field 0-7 (the refine drawer's order), "" when unset. */
	private String field(HostInfo h, int i) {
		Object[] values = { h.getIp(), h.getMac(), h.getUpTime(), h.getName(), h.getContact(), h.getLocation(),
				h.getDesc(), h.getTimeDiscover() };
		// Null becomes the empty string, so assertSorted can compare every pair without a null
		// check.
		return values[i] == null ? "" : values[i].toString();
	}

	/**
	 * Compares each neighbouring pair case-insensitively on the field's string form; equal values
	 * pass in either direction.
	 */
	private void assertSorted(int field, boolean descending) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 1; i < adapter.getCount(); i++) {
			int order = field(((HostInfo) adapter.getItem(i - 1)), field)
					.compareToIgnoreCase(field(((HostInfo) adapter.getItem(i)), field));
			assertTrue("field " + field + " at " + i, descending ? order >= 0 : order <= 0);
		}
	}

	@Test
	public void togglesSearchSortsAndChoosesFields() throws Exception {
		main = ScanHosts.main();
		ScanHosts.range(main, "10.200.0.2", "10.200.0.4");
		ScanHosts.drawer(main, 1);
		list = ScanHosts.devices(main);
		// By default only the HPN device (.2) is listed; All shows all three, and HPN brings the
		// list back to one.
		assertEquals("10.200.0.2", shown());
		tap(R.id.txtAll);
		assertEquals("10.200.0.2 10.200.0.3 10.200.0.4", shown());
		tap(R.id.txtHpn);
		assertEquals("10.200.0.2", shown());
		tap(R.id.txtAll);

		search("rack 2");
		assertEquals("10.200.0.3", shown());
		// Sysfs gives the MAC in lower case, so finding it by the upper-case form shows search
		// ignores case.
		search(ScanHosts.mac(3).toUpperCase());
		assertEquals("10.200.0.4", shown());
		search("");

		boolean descending = false;
		int sort = 0;
		for (int field = 0; field < 8; field++) {
			for (int twice = 0; twice < 2; twice++) {
				// A repeated tap on the same field flips the direction, while a new field keeps
				// it: from ascending on 0, taps on 0, 0, 1, 1, 2 expect descending, ascending,
				// ascending, descending, descending.
				descending ^= field == sort;
				sort = field;
				tap(R.id.relRefine, R.id.rel_sort, SORT_ROWS[field], R.id.txt_done);
				assertEquals(field, AppPreferences.getSort(main));
				assertSorted(field, descending);
			}
		}

		// Each sort field went to the front of the display fields, which keep four: 7,6,5,4.
		tap(R.id.relRefine, R.id.rel_display, R.id.chk_display_mac);
		assertEquals("Only 4 fields can be displayed.", ScanHosts.alert());
		// Unticking contact (field 4) frees a slot for MAC (field 1), so 7,6,5,4 becomes 7,6,5,1.
		tap(R.id.chk_display_contact, R.id.chk_display_mac, R.id.txt_done);
		assertEquals("7,6,5,1", AppPreferences.getSortSelected(main));
		// Some row now shows a MAC in colon-separated lower-case form.
		assertTrue(AppStart.texts(list).toString().matches(".*([0-9a-f]{2}:){5}[0-9a-f]{2}.*"));
	}

	/** Back from a device's details and after a rotation, the list's rows follow the drawer and the new activity. */
	@Test
	public void aNewViewOfTheListTakesTheDisplayFieldsAndTheActivity() throws Exception {
		main = ScanHosts.main();
		ScanHosts.range(main, "10.200.0.2", "10.200.0.2");
		ScanHosts.drawer(main, 1);
		list = ScanHosts.devices(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppStart.idle(100);
		main.onBackPressed();
		AppStart.idle(100);
		list = (ListView) main.findViewById(R.id.list);
		tap(R.id.relRefine, R.id.rel_display, R.id.chk_display_name, R.id.chk_display_location, R.id.txt_done);
		String row = AppStart.texts(list).toString();
		// The two taps leave location shown and name hidden, so the row has Rack 1 but not
		// lab-switch-1.
		assertTrue(row, row.contains("Rack 1") && !row.contains("lab-switch-1"));

		main = (MainActivity) AppStart.rotate(main);
		list = (ListView) main.findViewById(R.id.list);
		// The rows were rebuilt with the recreated activity as their context.
		assertSame(main, list.getChildAt(0).getContext());
	}
}
