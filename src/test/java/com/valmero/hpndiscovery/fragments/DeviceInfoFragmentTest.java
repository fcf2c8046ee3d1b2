package com.valmero.hpndiscovery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.ScanHosts;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A discovered device's details and its web UI, against the test hosts (stubs/testhosts). */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFragmentTest {

	/**
	 * Brings the test hosts up once before this class and takes them down after it.
	 */
	@ClassRule
	public static final ExternalResource HOSTS = ScanHosts.HOSTS;

	private String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheDeviceAndOpensItsWebUi() throws Exception {
		MainActivity main = ScanHosts.main();
		ScanHosts.range(main, "10.200.0.2", "10.200.0.2");
		// The HTTPS choice decides the scheme of the address the web button loads below.
		main.findViewById(R.id.radioHttps).performClick();
		ScanHosts.drawer(main, 1);
		ListView list = ScanHosts.devices(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppStart.idle(100);
		assertEquals("10.200.0.2", text(main, R.id.txtIp));
		assertEquals(ScanHosts.mac(1), text(main, R.id.txtMac));
		// Optional days, then hours and two-digit minutes, e.g. 2D 5H 07M or 5H 07M.
		assertTrue(text(main, R.id.txtUpTime).matches("(\\d+D )?\\d+H \\d\\dM"));
		assertEquals("lab-switch-1", text(main, R.id.txtName));
		assertEquals("netadmin@example.com", text(main, R.id.txtContact));
		assertEquals("Rack 1", text(main, R.id.txtLoc));
		assertEquals("HP J9774A 2530-8G-PoEP Switch, revision YA.15.18.0006", text(main, R.id.txtDesc));
		assertEquals("2530-8G-PoEP", text(main, R.id.txtSeries));
		// Times discovered: this is the host's only scan in this test.
		assertEquals("1", text(main, R.id.txtDisc));

		main.findViewById(R.id.btnWeb).performClick();
		AppStart.idle(100);
		WebView web = (WebView) main.findViewById(R.id.web_view);
		// The device's IP with the scheme chosen on Settings.
		assertEquals("https://10.200.0.2", shadowOf(web).getLastLoadedUrl());
		// The stand-in WebView keeps no history of its own: the page it loaded, then a link followed in it.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("https://10.200.0.2/status.html");
		// Back and forward move between the two pushed entries, and getOriginalUrl follows the
		// current one.
		main.findViewById(R.id.back).performClick();
		assertEquals("https://10.200.0.2", web.getOriginalUrl());
		main.findViewById(R.id.forward).performClick();
		assertEquals("https://10.200.0.2/status.html", web.getOriginalUrl());
	}
}
