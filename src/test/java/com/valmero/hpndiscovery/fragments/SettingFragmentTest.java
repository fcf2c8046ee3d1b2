/*
 * Opens Settings from the drawer, types into its fields, and checks that each valid edit is stored
 * in AppPreferences at once while invalid input leaves the stored range alone. Each info icon must
 * show its matching text, and Restore must reset every preference and the visible controls. A
 * second test answers the restore dialog after the activity is recreated with the dialog's static
 * context cleared.
 */
package com.valmero.hpndiscovery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.AppStart;
import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	private Activity main;

	/**
	 * Setting the text fires the field's listeners, so the preferences are checked straight after,
	 * with no save step.
	 */
	private void type(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
	}

	private boolean checked(int id) {
		return ((CompoundButton) main.findViewById(id)).isChecked();
	}

	/** Clicks the view, checks the dialog's message and presses its first button. */
	private void dialog(int id, String message) throws Exception {
		// Expects exactly two windows, the activity and the dialog; the dialog's first text must
		// be the message, and button1 is its positive button.
		main.findViewById(id).performClick();
		AppStart.idle(0);
		List<View> windows = AppStart.windows();
		assertEquals(2, windows.size());
		assertEquals(message, AppStart.texts(windows.get(1)).get(0));
		windows.get(1).findViewById(android.R.id.button1).performClick();
		AppStart.idle(0);
	}

	private boolean reporting() {
		// The reporting flag lives in its own shared-preferences file and reads false when absent.
		return main.getSharedPreferences("HPUserMonitoring", Context.MODE_MULTI_PROCESS).getBoolean("enabled", false);
	}

	private void settings() {
		shadowOf((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView()).performItemClick(3);
		AppStart.idle(1000);
	}

	@Test
	public void fieldsAreStoredInfoIconsExplainAndRestoreResets() throws Exception {
		main = AppStart.main();
		settings();
		type(R.id.edtFrom, "10.200.0.2");
		type(R.id.edtTo, "10.200.0.4");
		assertFalse(AppPreferences.isDefault(main));
		assertEquals("10.200.0.2", AppPreferences.getStartIp(main));
		assertEquals("10.200.0.4", AppPreferences.getEndIp(main));
		type(R.id.edtTo, "10.200.0.1");
		type(R.id.edtFrom, "10.200.0");
		assertEquals("10.200.0.2", AppPreferences.getStartIp(main));
		assertEquals("10.200.0.4", AppPreferences.getEndIp(main));
		// The community string is trimmed; an empty one falls back to "public".
		type(R.id.edtSnmp, " PrivATE ");
		assertEquals("PrivATE", AppPreferences.getCommunity(main));
		type(R.id.edtSnmp, "");
		assertEquals("public", AppPreferences.getCommunity(main));
		type(R.id.edtSnmp, "secret");
		main.findViewById(R.id.radioV6).performClick();
		main.findViewById(R.id.radioHttps).performClick();
		assertEquals("v6", AppPreferences.getProtocol(main));
		assertEquals("https", AppPreferences.getWebProtocol(main));
		assertTrue(reporting());
		main.findViewById(R.id.switch_opt).performClick();
		assertFalse(reporting());
		assertFalse(AppPreferences.isOpt(main));

		// Icons and texts pair by index, so both arrays must keep the same order and length.
		int[] icons = { R.id.info_range, R.id.info_snmp, R.id.info_protocol, R.id.info_web, R.id.info_opt, R.id.info_restore };
		int[] texts = { R.string.ip_range_data, R.string.snmp_data, R.string.protocol_data, R.string.web_ui_data,
				R.string.opt_out_data, R.string.restore_data };
		for (int i = 0; i < icons.length; i++) {
			dialog(icons[i], main.getString(texts[i]));
		}

		// Non-default sort values, so the check after restore shows they go back to "0,2,3,4", 0
		// and 0.
		AppPreferences.setSortSelected(main, "1");
		AppPreferences.setSort(main, 5);
		AppPreferences.setSortOrder(main, 1);
		dialog(R.id.relRestore, "Are you sure you want to restore the app to its factory settings?");
		assertTrue(AppPreferences.isDefault(main));
		assertEquals("", AppPreferences.getStartIp(main) + AppPreferences.getEndIp(main));
		assertEquals("public", AppPreferences.getCommunity(main));
		assertEquals("v4", AppPreferences.getProtocol(main));
		assertEquals("http", AppPreferences.getWebProtocol(main));
		assertTrue(AppPreferences.isOpt(main));
		assertEquals("0,2,3,4 0 0", AppPreferences.getSortSelected(main) + " " + AppPreferences.getSort(main) + " "
				+ AppPreferences.getSortOrder(main));
		assertTrue(reporting());
		assertEquals("", ((TextView) main.findViewById(R.id.edtFrom)).getText().toString());
		assertEquals("public", ((TextView) main.findViewById(R.id.edtSnmp)).getText().toString());
		// Restore must also refresh the on-screen controls, not only the stored values.
		assertTrue(checked(R.id.radioV4) && checked(R.id.radioHttp) && checked(R.id.switch_opt));
	}

	/** Restore asked, the app's process killed and brought back with the dialog: Yes still restores. */
	@Test
	public void restoreAnsweredAfterTheProcessCameBack() throws Exception {
		main = AppStart.main();
		settings();
		AppPreferences.setCommunity(main, "secret");
		main.findViewById(R.id.relRestore).performClick();
		AppStart.idle(0);
		// Clears the dialog's static context before the activity is recreated, so the restored
		// dialog's Yes has to work without it.
		SettingFragment.MyDialogFragment1.ctx = null; // a new process starts without it
		main = AppStart.rotate(main);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idle(0);
		assertEquals("public", AppPreferences.getCommunity(main));
	}
}
