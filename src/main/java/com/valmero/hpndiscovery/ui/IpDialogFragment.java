/*
 * Shows a dialog for choosing an IP range to scan, with the fields prefilled from the start and
 * end addresses saved in AppPreferences. Discover checks the two fields and saves the range, or
 * clears it and sets the default flag when both are empty, then calls selectItem(1) on the
 * navigation drawer fragment and dismisses. Cancel only dismisses. The drawer comes from the
 * constructor or, when absent, is looked up in onActivityCreated. The activity kept from onAttach
 * serves as the Context for the preferences and for the message dialogs.
 */
package com.valmero.hpndiscovery.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.fragments.NavigationDrawerFragment;
import com.valmero.hpndiscovery.util.AppPreferences;
import com.valmero.hpndiscovery.util.AppUtils;

public class IpDialogFragment extends DialogFragment {
	private NavigationDrawerFragment navigationDrawerFragment;
	/**
	 * Set in onAttach, which the platform calls before onCreateView, so setUpView and the click
	 * handlers can use it for preferences and message dialogs.
	 */
	private Activity activity;

	/**
	 * This constructor sets the drawer fragment that the Discover button calls selectItem on. A
	 * dialog that the system recreates comes through the no-argument constructor and takes the
	 * activity's drawer in onActivityCreated.
	 */
	@SuppressLint("ValidFragment")
	public IpDialogFragment(NavigationDrawerFragment rootFragment) {
		super();
		FragmentHooks.onFragmentStartHook(this);
		navigationDrawerFragment = rootFragment;
	}

	public IpDialogFragment() {
		super();
		FragmentHooks.onFragmentStartHook(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreate(savedInstanceState);
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onActivityCreated(savedInstanceState);
		if (navigationDrawerFragment == null) {
			navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(
					R.id.navigation_drawer);
		}
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public void onResume() {
		FragmentHooks.onFragmentProcessHook(this);
		super.onResume();
		FragmentHooks.onFragmentResumeEndHook(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		// Inflate the layout for this fragment

		View viewIpAddress = inflater.inflate(R.layout.custom_dialog, container,
				false);

		// requestFeature only works before the dialog's content is set, and DialogFragment sets
		// the content after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		ViewHooks.setUIUpdateFlag();
		// With this set, back presses and outside touches leave the dialog open, so only the
		// buttons' dismiss calls close it.
		setCancelable(false);

		ViewHooks.setUIUpdateFlag();
		setUpView(viewIpAddress);

		ViewHooks.setUIUpdateTime();
		FragmentHooks.onFragmentEndHook(this);
		return viewIpAddress;
	}

	private void setUpView(View view) {

		final EditText edtFrom = (EditText) view.findViewById(R.id.edtFrom);
		final EditText edtTo = (EditText) view.findViewById(R.id.edtTo);

		ViewHooks.setUIUpdateFlag();
		edtFrom.setText(AppPreferences.getStartIp(activity));
		ViewHooks.setUIUpdateFlag();
		edtTo.setText(AppPreferences.getEndIp(activity));
		Button btnCancel = (Button) view.findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleUiControlsHooks.onClickHook(this, v);
				ViewHooks.setUIUpdateFlag();
				getDialog().dismiss();
				ViewHooks.setUIUpdateTime();
				UAHookHelpers.onUserActionEndHook();
			}
		});

		Button btnDiscover = (Button) view.findViewById(R.id.dialog_Discover);
		btnDiscover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SimpleUiControlsHooks.onClickHook(this, v);

				long unsignedToIp = AppUtils.getUnsignedLongFromIp(edtTo
						.getText().toString().trim());
				long unsignedFromIp = AppUtils
						.getUnsignedLongFromIp(edtFrom.getText().toString()
								.trim());
				int totalHosts = (int) (unsignedToIp - unsignedFromIp + 1);

				// Both fields empty means the default range is scanned: the flag is set and both
				// saved addresses are cleared, so the next dialog opens empty.
				if (edtTo.getText().length() == 0
						&& edtFrom.getText().length() == 0) {
					AppPreferences.setIsDefault(activity, true);
					AppPreferences.setStartIp(activity, "");
					AppPreferences.setEndIp(activity, "");
					ViewHooks.setUIUpdateFlag();
					navigationDrawerFragment
							.selectItem(1);
					ViewHooks.setUIUpdateFlag();
					getDialog().dismiss();
				} else if (edtTo.getText().length() > 0
						&& edtFrom.getText().length() == 0) {
					AppUtils.openUtilityDialog(activity,
							"Please enter a starting IP Address");
				} else if (edtTo.getText().length() == 0
						&& edtFrom.getText().length() > 0) {
					AppUtils.openUtilityDialog(activity,
							"Please enter an ending IP Address");
				} else if (AppUtils.isValidIp(edtTo.getText().toString())
						&& AppUtils.isValidIp(edtFrom.getText().toString())) {
					if (unsignedFromIp != -1 && unsignedToIp != -1
							&& totalHosts > 0) {
						if (totalHosts >= 4096) {
							AppUtils.openUtilityDialog(activity,
									"IP Address Range to large! Maximum range is 4095 addresses. Example: 192.168.0.1 to 192.168.15.254");
						} else if (totalHosts > 0
								&& totalHosts < 4096) {
							// The trimmed text is saved, the same text that was converted to
							// compute the range, and the default flag is cleared so the saved
							// range is used.
							AppPreferences.setIsDefault(activity, false);
							AppPreferences.setStartIp(activity, edtFrom
									.getText().toString().trim());
							AppPreferences.setEndIp(activity, edtTo.getText()
									.toString().trim());
							ViewHooks.setUIUpdateFlag();
							navigationDrawerFragment
									.selectItem(1);
							ViewHooks.setUIUpdateFlag();
							getDialog().dismiss();
						}
					} else {
						AppUtils.openUtilityDialog(activity,
								"Invalid IP Address Range! A sample valid range is 192.168.0.1 to 192.168.0.254");
					}
				} else {
					AppUtils.openUtilityDialog(activity,
							"Invalid IP Address Range! A sample valid range is 192.168.0.1 to 192.168.0.254");
				}
				// Only a started scan closes the dialog; after a validation message it stays open
				// with the typed range, to be corrected.
				ViewHooks.setUIUpdateTime();
				UAHookHelpers.onUserActionEndHook();
			}
		});

		ViewHooks.setUIUpdateTime();
	}

}
