/*
 * Starts the app with or without a rear camera, opens Locate from Home, and feeds the scanner
 * synthetic camera preview frames with a drawn Code 128 barcode. It then checks what follows: the
 * device info screen, rows in BarCodeScanHistory, a toast, a not-found dialog or the no-camera
 * message. The helpers reach the scanner's private camera by reflection, seed or read the database
 * through DbManager, and poll with until() while idling the looper. The DbManager singleton is
 * cleared after each test.
 */
package com.valmero.hpndiscovery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.ScanHosts;
import com.valmero.hpndiscovery.core.ZBarScannerView;
import com.valmero.hpndiscovery.db.DBHelper;
import com.valmero.hpndiscovery.db.DbManager;
import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Locate from the app's start: barcodes handed to the shadow camera as preview frames. */
@RunWith(RobolectricTestRunner.class)
public class LocateFragmentTest {

	private Activity main;

	@After
	public void resetDb() throws Exception {
		// The database manager is static; the next test's application makes its own.
		Field instance = DbManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The app started into MainActivity, with or without a camera, and Locate tapped on Home. */
	private void locate(boolean camera) throws Exception {
		// The camera feature must be set before AppStart.main(), so the app sees it from its first
		// screen.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
		main = AppStart.main();
		main.findViewById(R.id.linLocate).performClick();
		AppStart.idle(100);
	}

	private ZBarScannerView scanner() {
		FrameLayout preview = (FrameLayout) main.findViewById(R.id.cameraPreview);
		// Returns null when the preview is missing, empty, or shows some other view; show() and
		// the restart checks compare this result to spot a new scanner.
		return preview == null || preview.getChildCount() == 0 || !(preview.getChildAt(0) instanceof ZBarScannerView)
				? null : (ZBarScannerView) preview.getChildAt(0);
	}

	/**
	 * Reads the scanner's private camera field; show() treats a null result as the scanner having
	 * let go of its camera.
	 */
	private static Camera camera(ZBarScannerView scanner) throws Exception {
		Field f = ZBarScannerView.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(scanner);
	}

	/**
	 * What the rear sensor delivers while a portrait phone looks at a label with a Code 128 barcode
	 * holding the text: an NV21 frame in which the bars lie across.
	 */
	private void show(String text) throws Exception {
		final ZBarScannerView scanner = scanner();
		Camera.Size size = camera(scanner).getParameters().getPreviewSize();
		// Asks for a code size.height - 40 wide and 100 high; for a 640×480 preview that is 440
		// wide, leaving a 20-pixel margin at each end along y.
		BitMatrix code = new Code128Writer().encode(text, BarcodeFormat.CODE_128, size.height - 40, 100);
		// NV21 holds a full-size Y plane followed by interleaved chroma at quarter size, so
		// w*h*3/2 bytes (460800 for 640×480); 128 makes the chroma neutral grey.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The code's long axis runs down the frame's y axis and its 100 rows run across x,
				// both centred. For 640×480 with a 440-wide code, along starts at y=20 and across
				// at x=270.
				int along = y - (size.height - code.getWidth()) / 2, across = x - (size.width - 100) / 2;
				boolean bar = along >= 0 && across >= 0 && along < code.getWidth() && across < 100
						&& code.get(along, across);
				// Only the Y plane is written: black on bars, white everywhere else.
				frame[y * size.width + x] = (byte) (bar ? 0 : 255);
			}
		}
		// Delivers the frame to the preview callback the scanner set on the camera, as the sensor
		// would.
		shadowOf(camera(scanner)).invokePreviewCallback(frame);
		// Waits until the frame has been handled, meaning the scanner view was replaced or
		// released its camera, and fails after 10 s.
		until(() -> scanner() != scanner || camera(scanner) == null, 10000);
		AppStart.idle(500);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/**
	 * Polls the check, sleeping 50 ms and idling the looper 50 ms between tries, so background
	 * threads and the main thread both advance. A check that already holds returns at once;
	 * otherwise the test fails with "timed out" after the deadline.
	 */
	private static void until(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			AppStart.idle(50);
		}
	}

	private String shownMac() {
		Fragment info = main.getFragmentManager().findFragmentByTag("Device info");
		// Null unless Device info exists and is resumed, so a copy left behind by back navigation
		// does not count.
		return info == null || !info.isResumed() ? null
				: ((TextView) info.getView().findViewById(R.id.txtMac)).getText().toString();
	}

	private static View dialog() throws Exception {
		// Assumes the newest window, the last one in the list, is the dialog on top.
		return AppStart.windows().get(AppStart.windows().size() - 1);
	}

	private static void device(String ip, String mac) throws Exception {
		DbManager db = DbManager.getInstance();
		db.openDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.SNMP_IP, ip);
		cv.put(DBHelper.SNMP_MAC, mac);
		cv.put(DBHelper.SNMP_TIMEDISCOVER, 1);
		db.insert(DBHelper.TBL_SNMP, cv);
		db.closeDatabase();
	}

	private static String history() throws Exception {
		DbManager db = DbManager.getInstance();
		db.openDatabase();
		// Rows come oldest scan first, each written as "ip mac;".
		Cursor c = db.getDetails("select ipaddress, macaddress from BarCodeScanHistory order by lastscantime");
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			out.append(c.getString(0)).append(' ').append(c.getString(1)).append(';');
		}
		c.close();
		db.closeDatabase();
		return out.toString();
	}

	@Test
	public void knownMacOpensItsInfoAndIsRecorded() throws Exception {
		locate(true);
		device("10.200.0.2", "02:aa:bb:cc:dd:01");
		// The barcode holds the MAC in upper case without colons; the app must still match the
		// stored colon-separated, lower-case MAC.
		show("02AABBCCDD01");
		assertEquals("02:aa:bb:cc:dd:01", shownMac());
		assertEquals("10.200.0.2 02:aa:bb:cc:dd:01;", history());
	}

	@Test
	public void unknownMacIsDiscoveredInTheSettingsRange() throws Exception {
		// The test hosts must be taken down again even if an assertion fails, hence the finally.
		ScanHosts.testhosts("up");
		try {
			locate(true);
			AppPreferences.setIsDefault(main, false);
			AppPreferences.setStartIp(main, "10.200.0.1");
			AppPreferences.setEndIp(main, "10.200.0.10");
			String mac = ScanHosts.mac(1);
			show(mac.replace(":", "").toUpperCase());
			until(() -> shownMac() != null, 60000);
			assertEquals(mac, shownMac());
			assertEquals("10.200.0.2 " + mac + ";", history());

			main.onBackPressed();
			AppStart.idle(500);
			// A MAC that no test host has, so the range scan ends in the not-found dialog.
			show("020000000099");
			until(() -> AppStart.texts(dialog()).contains(main.getString(R.string.scan_not_found)), 60000);
			ZBarScannerView before = scanner();
			// button2 is the dialog's negative button; after it, a new scanner with a live camera
			// must be showing.
			dialog().findViewById(android.R.id.button2).performClick();
			AppStart.idle(500);
			assertNotSame(before, scanner());
			assertNotNull(camera(scanner()));
		} finally {
			ScanHosts.testhosts("down");
		}
	}

	@Test
	public void barcodeWithoutMacIsRefusedAndTheCameraRestarts() throws Exception {
		locate(true);
		ZBarScannerView before = scanner();
		show("not a mac");
		assertEquals("Invalid MAC address barcode", ShadowToast.getTextOfLatestToast());
		assertNotSame(before, scanner());
		assertNotNull(camera(scanner()));
	}

	@Test
	public void recentListsNewestFirstAndOpensOne() throws Exception {
		locate(true);
		device("10.200.0.2", "02:aa:bb:cc:dd:01");
		device("10.200.0.3", "02:aa:bb:cc:dd:02");
		DbManager db = DbManager.getInstance();
		db.openDatabase();
		for (int i = 1; i <= 2; i++) {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.SCAN_IP, "10.200.0." + (i + 1));
			cv.put(DBHelper.SCAN_MAC, "02:aa:bb:cc:dd:0" + i);
			cv.put(DBHelper.SCAN_TIME, 1000 * i);
			db.insert(DBHelper.TBL_SCAN_HISTORY, cv);
		}
		db.closeDatabase();
		main.findViewById(R.id.txtRecent).performClick();
		AppStart.idle(100);
		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(Arrays.asList("10.200.0.3", "10.200.0.2"), AppStart.texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppStart.idle(500);
		assertEquals("02:aa:bb:cc:dd:02", shownMac());
	}

	@Test
	public void withoutCameraSaysSo() throws Exception {
		locate(false);
		assertTrue(AppStart.texts(main.findViewById(R.id.cameraPreview)).contains("No rear-facing camera was detected."));
	}
}
