/*
 * Opens the IP range dialog from the settings icon on the drawer's discovery row, against the test
 * hosts kept up for the whole class. It checks that a reversed range is refused with an alert and
 * no Discovery fragment, and that a valid range lists its hosts in order. It also checks that a
 * dialog recreated by rotation still scans.
 */
package com.valmero.hpndiscovery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.ScanHosts;
import com.valmero.hpndiscovery.dao.HostInfo;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer's IP range dialog, against the test hosts (stubs/testhosts). */
@RunWith(RobolectricTestRunner.class)
public class IpDialogFragmentTest {

	/**
	 * Keeps the test hosts up for every test in the class.
	 */
	@ClassRule
	public static final ExternalResource HOSTS = ScanHosts.HOSTS;

	/** Opens the dialog with the settings icon of the drawer's discovery row, types and taps Discover. */
	private void discover(MainActivity main, String from, String to) {
		open(main);
		type(main, from, to);
	}

	private void open(MainActivity main) {
		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		// Builds row 1's view straight from the adapter, with no view to reuse, and clicks its
		// settings icon.
		drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.imgSetting).performClick();
		AppStart.idle(100);
	}

	private void type(MainActivity main, String from, String to) {
		// Looks the dialog up by tag on each call, so after a rotation it finds the recreated
		// instance.
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getDialog().findViewById(R.id.edtFrom)).setText(from);
		((EditText) dialog.getDialog().findViewById(R.id.edtTo)).setText(to);
		dialog.getDialog().findViewById(R.id.dialog_Discover).performClick();
		AppStart.idle(100);
	}

	@Test
	public void scansTheTypedRangeAndRefusesAnInvalidOne() throws Exception {
		MainActivity main = ScanHosts.main();
		// The start is after the end, so the range is refused and no Discovery screen is added.
		discover(main, "10.200.0.4", "10.200.0.3");
		assertEquals("Invalid IP Address Range! A sample valid range is 192.168.0.1 to 192.168.0.254",
				ScanHosts.alert());
		assertNull(main.getFragmentManager().findFragmentByTag("Discovery"));

		discover(main, "10.200.0.3", "10.200.0.4");
		ListView list = ScanHosts.devices(main);
		main.findViewById(R.id.txtAll).performClick();
		AppStart.idle(100);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("10.200.0.3", ((HostInfo) list.getAdapter().getItem(0)).getIp());
		assertEquals("10.200.0.4", ((HostInfo) list.getAdapter().getItem(1)).getIp());
	}

	/** The dialog open while the device rotates: the recreated one still scans. */
	@Test
	public void aDialogRecreatedOnRotationStillScans() throws Exception {
		MainActivity main = ScanHosts.main();
		open(main);
		// Rotating recreates the activity and the open dialog; the typing goes to the new one.
		main = (MainActivity) AppStart.rotate(main);
		type(main, "10.200.0.4", "10.200.0.4");
		ListView list = ScanHosts.devices(main);
		main.findViewById(R.id.txtAll).performClick();
		AppStart.idle(100);
		assertEquals("10.200.0.4", ((HostInfo) list.getAdapter().getItem(0)).getIp());
	}
}
