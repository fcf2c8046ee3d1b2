package com.valmero.hpndiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.hp.hpndiscovery.R;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * What the discovery tests share: the test hosts (stubs/testhosts/testhosts.sh, run as root), the
 * app started from AppStart's host part into MainActivity, drawer choices, and waiting for the
 * scan's worker threads while the main looper runs.
 */
public class ScanHosts {

	/** Brings the test hosts up before a test class and takes them down after it. */
	public static final ExternalResource HOSTS = new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			testhosts("up");
		}

		@Override
		protected void after() {
			testhosts("down");
		}
	};

	public static void testhosts(String action) {
		try {
			Process p = new ProcessBuilder("bash", "stubs/testhosts/testhosts.sh", action).inheritIO().start();
			assertEquals("testhosts.sh " + action, 0, p.waitFor());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The MAC of test host i (1-3, at 10.200.0.i+1), as its namespace has it. */
	public static String mac(int i) throws Exception {
		Process p = new ProcessBuilder("ip", "netns", "exec", "dev" + i, "cat", "/sys/class/net/veth-d" + i + "/address")
				.start();
		String mac = new java.util.Scanner(p.getInputStream()).next();
		p.waitFor();
		return mac;
	}

	/** The notice accepted, the app launched and followed into MainActivity. */
	public static MainActivity main() throws Exception {
		return (MainActivity) AppStart.main();
	}

	/** Taps a row of the drawer. */
	public static void drawer(MainActivity main, int position) {
		ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		AppStart.idle(100);
	}

	/** Sets the range to scan on the Settings screen. */
	public static void range(MainActivity main, String from, String to) {
		drawer(main, 3);
		((EditText) main.findViewById(R.id.edtFrom)).setText(from);
		((EditText) main.findViewById(R.id.edtTo)).setText(to);
	}

	/** The message of the latest alert that showed. */
	public static CharSequence alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/** Waits for the scan's result, the device list, and returns its list view. */
	public static ListView devices(final MainActivity main) throws Exception {
		until(() -> main.getFragmentManager().findFragmentByTag("Devices") != null
				&& main.getFragmentManager().findFragmentByTag("Devices").isResumed(), 30000);
		return (ListView) main.findViewById(R.id.list);
	}

	/** Runs the main looper until the condition holds, at most the given time. */
	public static void until(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			AppStart.idle(50);
		}
	}
}
