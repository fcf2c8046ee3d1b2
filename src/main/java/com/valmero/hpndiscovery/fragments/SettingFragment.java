/*
 * Shows the settings screen, loads saved preferences into its inputs, and writes each edit back
 * through AppPreferences as it happens. onCreateView registers the RESET receiver and wires every
 * view and listener in setupView. onActivityCreated then fills the views in setData, and because
 * setText and setChecked run after the listeners are attached, loading can fire those same
 * listeners and write the values back. The two IP fields check each other on every edit and only
 * store a range once both ends are valid and ordered. The restore dialog writes default
 * preferences and broadcasts RESET, which the receiver answers by calling setData again.
 */
package com.valmero.hpndiscovery.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.threading.ThreadHooks;
import com.hp.rum.mobile.hooks.uihooks.DialogHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.ui.MyDialogFragment;
import com.valmero.hpndiscovery.util.AppPreferences;
import com.valmero.hpndiscovery.util.AppUtils;


public class SettingFragment extends Fragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Host activity, set in onAttach. Because the instance is retained, it is replaced whenever
	 * the fragment attaches to a new activity.
	 */
	private Context ctx;
	private RelativeLayout relRestore;
	private RadioGroup groupHttp, groupIp;
	private RadioButton btnHttp, btnHttps, btnV4, btnV6;
	private EditText edtFrom, edtTo, edtSnmp;
	/**
	 * Validity marks beside the two IP fields, plus info icons that each open a help dialog from
	 * onClick.
	 */
	private ImageView imgFrom, imgTo, imgProtocol, imgRange, imgRestore,
			imgSnmp, imgWeb, imgOpt;
	/**
	 * Opt-out switch; onCheckedChanged saves its state as isOpt and mirrors it into the reporting
	 * flag.
	 */
	private Switch optOut;
	/**
	 * Area of the activity's action bar, hidden in setupView and shown again in onDestroy.
	 */
	private RelativeLayout relHelp;
	/**
	 * Preferences file and key that enableReporting and disableReporting write the reporting flag
	 * to.
	 */
	private static final String HP_RUM_API_PREFERENCES_NAME = "HPUserMonitoring";
    private static final String HP_RUM_API_PREFERENCES_ENABLED = "enabled";

	public SettingFragment() {
		FragmentHooks.onFragmentStartHook(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreate(savedInstanceState);
		ViewHooks.setUIUpdateFlag();
		// Retaining the instance keeps this object and its fields across activity recreation.
		// onAttach and onCreateView still run for each new activity, which refreshes ctx and the
		// views.
		setRetainInstance(true);
		ViewHooks.setUIUpdateTime();
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.settings, container, false);
		ViewHooks.setUIUpdateFlag();
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).onSectionAttached("Settings", false, 3);
		// Registered on each view creation and unregistered in onDestroyView, so the receiver is
		// live only while the views that setData writes to exist.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(reset,
				new IntentFilter("RESET"));
		ViewHooks.setUIUpdateFlag();
		setupView(view);
		ViewHooks.setUIUpdateTime();
		FragmentHooks.onFragmentEndHook(this);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onActivityCreated(savedInstanceState);
		ViewHooks.setUIUpdateFlag();
		// Runs after setupView, so the fields are assigned and the listeners are attached. Filling
		// the views therefore triggers the text watchers, radio listeners and switch listener,
		// which store the loaded values again.
		setData();
		ViewHooks.setUIUpdateTime();
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public void onResume() {
		FragmentHooks.onFragmentProcessHook(this);
		super.onResume();
		FragmentHooks.onFragmentResumeEndHook(this);
	}

	/**
	 * Sets up View & Actions
	 * 
	 * @param view
	 */

	private void setupView(View view) {
		// Reaches into the action bar's custom view, which the activity must have set or this
		// throws. The help area hidden here is restored in onDestroy.
		View v = getActivity().getActionBar().getCustomView();
		relHelp = (RelativeLayout) v.findViewById(R.id.relRight);
		ViewHooks.setUIUpdateFlag();
		relHelp.setVisibility(View.GONE);
		ViewHooks.setUIUpdateFlag();
		v.findViewById(R.id.imgHelp).setVisibility(View.VISIBLE);
		ViewHooks.setUIUpdateFlag();
		v.findViewById(R.id.imgSetting)
				.setVisibility(View.GONE);
		ViewHooks.setUIUpdateFlag();
		v.findViewById(R.id.imgIcon).setVisibility(View.GONE);
		relRestore = (RelativeLayout) view.findViewById(R.id.relRestore);
		groupHttp = (RadioGroup) view.findViewById(R.id.radioGroup1);
		groupIp = (RadioGroup) view.findViewById(R.id.radioGroup2);
		btnHttp = (RadioButton) view.findViewById(R.id.radioHttp);
		btnHttps = (RadioButton) view.findViewById(R.id.radioHttps);
		btnV4 = (RadioButton) view.findViewById(R.id.radioV4);
		btnV6 = (RadioButton) view.findViewById(R.id.radioV6);
		edtFrom = (EditText) view.findViewById(R.id.edtFrom);
		edtTo = (EditText) view.findViewById(R.id.edtTo);
		edtSnmp = (EditText) view.findViewById(R.id.edtSnmp);
		imgFrom = (ImageView) view.findViewById(R.id.imgFrom);
		imgTo = (ImageView) view.findViewById(R.id.imgTo);
		imgProtocol = (ImageView) view.findViewById(R.id.info_protocol);
		imgRange = (ImageView) view.findViewById(R.id.info_range);
		imgRestore = (ImageView) view.findViewById(R.id.info_restore);
		imgSnmp = (ImageView) view.findViewById(R.id.info_snmp);
		imgWeb = (ImageView) view.findViewById(R.id.info_web);
		imgOpt = (ImageView) view.findViewById(R.id.info_opt);
		optOut = (Switch) view.findViewById(R.id.switch_opt);
		Typeface typeface = Typeface.createFromAsset(ctx.getAssets(),
				"fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		edtFrom.setTypeface(typeface);
		typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		edtTo.setTypeface(typeface);
		typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		edtSnmp.setTypeface(typeface);
		typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		btnHttp.setTypeface(typeface);
		typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		btnHttps.setTypeface(typeface);
		typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		btnV4.setTypeface(typeface);
		typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf");
		ViewHooks.setUIUpdateFlag();
		btnV6.setTypeface(typeface);
		// All of these route to onClick, which tells them apart by comparing the clicked view
		// against the stored fields.
		relRestore.setOnClickListener(this);
		imgProtocol.setOnClickListener(this);
		imgRange.setOnClickListener(this);
		imgRestore.setOnClickListener(this);
		imgSnmp.setOnClickListener(this);
		imgWeb.setOnClickListener(this);
		imgOpt.setOnClickListener(this);

		// ** EditText Listeners **
		edtFrom.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence changedText, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable changedText) {
				// The branch is chosen by which fields hold text. With To empty and From filled,
				// To is always marked wrong, since a range needs both ends. Clearing From while To
				// still has text matches no branch, so the icons and the saved range stay as they
				// were.
				if (edtTo.getText().toString().isEmpty()
						&& changedText.toString().length() > 0) {
					ViewHooks.setUIUpdateFlag();
					imgTo.setVisibility(View.VISIBLE);
					ViewHooks.setUIUpdateFlag();
					imgFrom.setVisibility(View.VISIBLE);
					if (AppUtils.isValidIp(changedText.toString())) {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.correct);
					} else {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.wrong);
					}
				} else if (edtTo.getText().toString().isEmpty()
						&& changedText.toString().length() == 0) {
					// Both fields empty means no custom range: the marks are hidden, the saved
					// range is cleared and the default flag is set.
					ViewHooks.setUIUpdateFlag();
					imgTo.setVisibility(View.GONE);
					ViewHooks.setUIUpdateFlag();
					imgFrom.setVisibility(View.GONE);
					AppPreferences.setIsDefault(ctx, true);
					AppPreferences.setStartIp(ctx, "");
					AppPreferences.setEndIp(ctx, "");
				} else if ((edtTo.getText().toString().length() > 0)
						&& (changedText.toString().length() > 0)) {
					ViewHooks.setUIUpdateFlag();
					imgTo.setVisibility(View.VISIBLE);
					ViewHooks.setUIUpdateFlag();
					imgFrom.setVisibility(View.VISIBLE);
					if (AppUtils.isValidIp(changedText.toString())
							&& AppUtils.isValidIp(edtTo.getText().toString())) {
						// Both addresses are converted to numbers, and the count of addresses is
						// end minus start plus one. A result of -1 from the converter is treated
						// as a failure.
						long endIp = AppUtils.getUnsignedLongFromIp(edtTo
								.getText().toString().trim());
						long startIp = AppUtils.getUnsignedLongFromIp(edtFrom
								.getText().toString().trim());
						int numAddr = (int) (endIp - startIp + 1);
						// For example, values 100 and 95 give numAddr -4, so both ends are wrong.
						// Values 100 and 4195 give 4096, which is refused with only To marked
						// wrong; 100 and 4194 give 4095, which is accepted.
						if (startIp == -1 || endIp == -1 || numAddr <= 0) {
							imgTo.setImageResource(R.drawable.wrong);
							imgFrom.setImageResource(R.drawable.wrong);
						} else if (numAddr >= 4096) {
							imgTo.setImageResource(R.drawable.wrong);
							imgFrom.setImageResource(R.drawable.correct);
						} else {
							imgTo.setImageResource(R.drawable.correct);
							imgFrom.setImageResource(R.drawable.correct);
							// Only an accepted range clears the default flag and stores both
							// trimmed ends. Every other state keeps the previously saved range.
							AppPreferences.setIsDefault(ctx, false);
							AppPreferences
									.setStartIp(ctx, edtFrom.getText()
											.toString().trim());
							AppPreferences.setEndIp(ctx, edtTo.getText()
									.toString().trim());
						}
					} else if (!AppUtils.isValidIp(changedText.toString())
							&& AppUtils.isValidIp(edtTo.getText().toString())) {
						imgTo.setImageResource(R.drawable.correct);
						imgFrom.setImageResource(R.drawable.wrong);
					} else if (AppUtils.isValidIp(changedText.toString())
							&& !AppUtils.isValidIp(edtTo.getText().toString())) {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.correct);
					} else if (!AppUtils.isValidIp(changedText.toString())
							&& !AppUtils.isValidIp(edtTo.getText().toString())) {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.wrong);
					}
				}
				ViewHooks.setUIUpdateTime();
			}
		});

		edtTo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence changedText, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable changedText) {
				// Mirrors the From watcher with the roles swapped: an entered To alone is marked
				// by its own validity, and From is marked wrong. The third branch tests To's own
				// text, so once From has text, clearing To matches no branch and leaves the icons
				// and the saved range unchanged.
				if (edtFrom.getText().toString().isEmpty()
						&& changedText.toString().length() > 0) {
					ViewHooks.setUIUpdateFlag();
					imgTo.setVisibility(View.VISIBLE);
					ViewHooks.setUIUpdateFlag();
					imgFrom.setVisibility(View.VISIBLE);
					if (AppUtils.isValidIp(changedText.toString())) {
						imgTo.setImageResource(R.drawable.correct);
						imgFrom.setImageResource(R.drawable.wrong);
					} else {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.wrong);
					}
				} else if (edtFrom.getText().toString().isEmpty()
						&& changedText.toString().length() == 0) {
					ViewHooks.setUIUpdateFlag();
					imgTo.setVisibility(View.GONE);
					ViewHooks.setUIUpdateFlag();
					imgFrom.setVisibility(View.GONE);
					AppPreferences.setIsDefault(ctx, true);
					AppPreferences.setStartIp(ctx, "");
					AppPreferences.setEndIp(ctx, "");
				} else if ((edtTo.getText().toString().length() > 0)
						&& (changedText.toString().length() > 0)) {
					ViewHooks.setUIUpdateFlag();
					imgTo.setVisibility(View.VISIBLE);
					ViewHooks.setUIUpdateFlag();
					imgFrom.setVisibility(View.VISIBLE);
					if (AppUtils.isValidIp(changedText.toString())
							&& AppUtils.isValidIp(edtFrom.getText().toString())) {
						// Recomputes the range from both fields exactly as the From watcher does,
						// so the same limits apply whichever field was edited last.
						long endIp = AppUtils.getUnsignedLongFromIp(edtTo
								.getText().toString().trim());
						long startIp = AppUtils.getUnsignedLongFromIp(edtFrom
								.getText().toString().trim());
						int numAddr = (int) (endIp - startIp + 1);
						if (startIp == -1 || endIp == -1 || numAddr <= 0) {
							imgTo.setImageResource(R.drawable.wrong);
							imgFrom.setImageResource(R.drawable.wrong);
						} else if (numAddr >= 4096) {
							imgTo.setImageResource(R.drawable.wrong);
							imgFrom.setImageResource(R.drawable.correct);
						} else {
							imgTo.setImageResource(R.drawable.correct);
							imgFrom.setImageResource(R.drawable.correct);
							AppPreferences.setIsDefault(ctx, false);
							AppPreferences
									.setStartIp(ctx, edtFrom.getText()
											.toString().trim());
							AppPreferences.setEndIp(ctx, edtTo.getText()
									.toString().trim());
						}
					} else if (!AppUtils.isValidIp(changedText.toString())
							&& AppUtils.isValidIp(edtFrom.getText().toString())) {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.correct);
					} else if (AppUtils.isValidIp(changedText.toString())
							&& !AppUtils.isValidIp(edtFrom.getText().toString())) {
						imgTo.setImageResource(R.drawable.correct);
						imgFrom.setImageResource(R.drawable.wrong);
					} else if (!AppUtils.isValidIp(changedText.toString())
							&& !AppUtils.isValidIp(edtFrom.getText().toString())) {
						imgTo.setImageResource(R.drawable.wrong);
						imgFrom.setImageResource(R.drawable.wrong);
					}
				}
				ViewHooks.setUIUpdateTime();
			}
		});
		edtSnmp.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable snmp) {
				// The community is saved on every edit. Text is trimmed, and an empty field falls
				// back to "public".
				if (edtSnmp.getText().length() > 0) {
					AppPreferences.setCommunity(ctx, snmp.toString().trim());
				} else if (edtSnmp.getText().length() == 0) {
					AppPreferences.setCommunity(ctx, "public");
				}

			}
		});

		// ** RadioGroup Listeners **
		groupHttp
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						SimpleUiControlsHooks.onRadioGroupCheckedChangedHook(
								this, group, checkedId);
						// Any id other than radioHttp, including -1 when the group is cleared,
						// stores https.
						if (checkedId == R.id.radioHttp)
							AppPreferences.setWebProtocol(ctx, "http");
						else
							AppPreferences.setWebProtocol(ctx, "https");
						UAHookHelpers.onUserActionEndHook();
					}
				});
		groupIp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SimpleUiControlsHooks.onRadioGroupCheckedChangedHook(this,
						group, checkedId);
				// Likewise, any id other than radioV4 stores v6.
				if (checkedId == R.id.radioV4)
					AppPreferences.setProtocol(ctx, "v4");
				else
					AppPreferences.setProtocol(ctx, "v6");
				UAHookHelpers.onUserActionEndHook();
			}
		});
		// The fragment itself handles the switch in onCheckedChanged.
		optOut.setOnCheckedChangeListener(this);
		ViewHooks.setUIUpdateTime();
	}

	/**
	 * Set saved Data, to their corresponding views
	 */

	private void setData() {
		// From is filled before To, so the From watcher first sees To empty and marks To wrong.
		// Filling To then runs the To watcher with both fields set and corrects the marks. When
		// both saved values are empty, the empty-field branch runs and clears the range again.
		String startIp = AppPreferences.getStartIp(ctx);
		ViewHooks.setUIUpdateFlag();
		edtFrom.setText(startIp);
		String endIp = AppPreferences.getEndIp(ctx);
		ViewHooks.setUIUpdateFlag();
		edtTo.setText(endIp);
		String community = AppPreferences.getCommunity(ctx);
		ViewHooks.setUIUpdateFlag();
		edtSnmp.setText(community);
		// Values other than v6 fall back to v4, and values other than https fall back to http
		// below, which matches the defaults the restore dialog writes.
		if (AppPreferences.getProtocol(ctx).equals("v6")) {
			ViewHooks.setUIUpdateFlag();
			btnV6.setChecked(true);
		} else {
			ViewHooks.setUIUpdateFlag();
			btnV4.setChecked(true);
		}
		if (AppPreferences.getWebProtocol(ctx).equals("https")) {
			ViewHooks.setUIUpdateFlag();
			btnHttps.setChecked(true);
		} else {
			ViewHooks.setUIUpdateFlag();
			btnHttp.setChecked(true);
		}
		// setChecked calls onCheckedChanged only when the state changes, and that call then writes
		// the reporting flag to match the saved opt value.
		boolean opt = AppPreferences.isOpt(ctx);
		ViewHooks.setUIUpdateFlag();
		optOut.setChecked(opt);
		ViewHooks.setUIUpdateTime();

	}

	@Override
	public void onClick(View v) {
		SimpleUiControlsHooks.onClickHook(this, v);
		// Each info icon opens the shared help dialog under the tag dialog, with a different
		// string resource. The restore row opens the confirmation dialog instead.
		if (v.equals(imgProtocol)) {
			String data = ctx.getResources().getString(R.string.protocol_data);
			ViewHooks.setUIUpdateFlag();
			DialogFragment newFragment = MyDialogFragment.newInstance(ctx, "",
					data, 1);
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		} else if (v.equals(imgRange)) {
			String data = ctx.getResources().getString(R.string.ip_range_data);
			ViewHooks.setUIUpdateFlag();
			DialogFragment newFragment = MyDialogFragment.newInstance(ctx, "",
					data, 1);
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		} else if (v.equals(imgRestore)) {
			String data = ctx.getResources().getString(R.string.restore_data);
			ViewHooks.setUIUpdateFlag();
			DialogFragment newFragment = MyDialogFragment.newInstance(ctx, "",
					data, 1);
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		} else if (v.equals(imgSnmp)) {
			String data = ctx.getResources().getString(R.string.snmp_data);
			ViewHooks.setUIUpdateFlag();
			DialogFragment newFragment = MyDialogFragment.newInstance(ctx, "",
					data, 1);
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		} else if (v.equals(imgWeb)) {
			String data = ctx.getResources().getString(R.string.web_ui_data);
			ViewHooks.setUIUpdateFlag();
			DialogFragment newFragment = MyDialogFragment.newInstance(ctx, "",
					data, 1);
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		} else if (v.equals(imgOpt)) {
			String data = ctx.getResources().getString(R.string.opt_out_data);
			ViewHooks.setUIUpdateFlag();
			DialogFragment newFragment = MyDialogFragment.newInstance(ctx, "",
					data, 1);
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		} else if (v.equals(relRestore)) {
			ViewHooks.setUIUpdateFlag();
			// The confirmation dialog performs the reset itself, so nothing here waits for the
			// answer.
			DialogFragment newFragment = MyDialogFragment1.newInstance(ctx,"Are you sure you want to restore the app to its factory settings?");
			ViewHooks.setUIUpdateFlag();
			newFragment.show(getFragmentManager(), "dialog");
		}
		ViewHooks.setUIUpdateTime();
		UAHookHelpers.onUserActionEndHook();

	}

	public void disableReporting(View aView) {
		// Writes false under the enabled key of the HPUserMonitoring preferences file; commit
		// writes synchronously before returning.
		ctx.getSharedPreferences(
				HP_RUM_API_PREFERENCES_NAME,
				Context.MODE_MULTI_PROCESS)
				.edit().putBoolean(HP_RUM_API_PREFERENCES_ENABLED,
						false).commit();
	}

	/**
	 * Same write as disableReporting, with true.
	 */
	public void enableReporting(View aView) {
		ctx.getSharedPreferences(
				HP_RUM_API_PREFERENCES_NAME,
				Context.MODE_MULTI_PROCESS)
				.edit().putBoolean(HP_RUM_API_PREFERENCES_ENABLED,
						true).commit();
	}

	
	/**
	 * Confirmation dialog for restoring defaults. Its Yes button writes every default and then
	 * tells the settings screen to reload.
	 */
	public static class MyDialogFragment1 extends DialogFragment{
		
		/**
		 * The context is static and is replaced by each newInstance call and by onCreateDialog, so a
		 * dialog that the system recreates writes preferences through its new activity.
		 */
		static Context ctx;

		public MyDialogFragment1() {
			FragmentHooks.onFragmentStartHook(this);
		}

		/**
		 * Creates the dialog asking to confirm restoring default values
		 * 
		 * @param ctxt
		 * @param data
		 */
		
        public static MyDialogFragment1 newInstance(Context ctxt, String data) {
     	    // Sets the shared static context before the fragment exists, so each new dialog
     	    // replaces the context of any earlier one.
     	    ctx = ctxt;
            MyDialogFragment1 frag = new MyDialogFragment1();
            FragmentHooks.onFragmentStartHook(frag);
            Bundle args = new Bundle();
            // The message travels in the arguments bundle, which the framework keeps when it
            // recreates the fragment, so onCreateDialog reads it from there.
            args.putString("message", data);
            ViewHooks.setUIUpdateFlag();
            frag.setArguments(args);
            ViewHooks.setUIUpdateTime();
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            ctx = getActivity();
            return new AlertDialog.Builder(getActivity()).setMessage(message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        	DialogHooks.onDialogClickHook(this, dialog, whichButton);
                        	// Preferences are written before the broadcast, so the receiver's
                        	// setData reads the defaults. isOpt is set to true, but the reporting
                        	// flag is not written here. It follows when setData checks the switch
                        	// and onCheckedChanged runs, if the switch was off.
                        	AppPreferences.setEndIp(ctx,"");
                        	AppPreferences.setStartIp(ctx,"");
                        	AppPreferences.setCommunity(ctx, "public");
                        	AppPreferences.setIsOpt(ctx, true);
                        	AppPreferences.setProtocol(ctx,"v4");
                        	AppPreferences.setWebProtocol(ctx,"http");
                        	AppPreferences.setIsDefault(ctx, true);
                        	AppPreferences.setSortSelected(ctx, "0,2,3,4");
                        	AppPreferences.setSortOrder(ctx, 0);
                        	AppPreferences.setSort(ctx, 0);
							// LocalBroadcastManager delivers only within this process, to the
							// receiver of a SettingFragment whose view is registered. If none is
							// registered, the defaults are stored but no screen reloads.
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(
									new Intent("RESET"));
                        	UAHookHelpers.onUserActionEndHook();
                        }
                    }
                    )
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // No only records the click; the framework dismisses the dialog.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	DialogHooks.onDialogClickHook(this, dialog, whichButton);
                        	UAHookHelpers.onUserActionEndHook();
                        }
                    }
                    )
                    .create();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            FragmentHooks.onFragmentProcessHook(this);
            super.onActivityCreated(savedInstanceState);
            FragmentHooks.onFragmentEndHook(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            FragmentHooks.onFragmentProcessHook(this);
            super.onCreate(savedInstanceState);
            FragmentHooks.onFragmentEndHook(this);
        }

        @Override
        public void onResume() {
            FragmentHooks.onFragmentProcessHook(this);
            super.onResume();
            FragmentHooks.onFragmentResumeEndHook(this);
        }
        
	}
	
	/**
	 * Reloads the views after a restore. It is registered in onCreateView and removed in
	 * onDestroyView, so setData runs only while the views exist.
	 */
	BroadcastReceiver reset = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ThreadHooks.startOnHandleIntent(intent);
			if (intent.getAction().equals("RESET")) {
				ViewHooks.setUIUpdateFlag();
				setData();
				ViewHooks.setUIUpdateTime();
			}
			ThreadHooks.endOnHandleIntent(intent);
		}
	};

	/**
	 * Hide the keyboard and unregister the receiver to avoid any memory leaks
	 */
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewHooks.setUIUpdateFlag();
		// Hides the soft keyboard using edtTo's window token, which belongs to the same window as
		// the other fields.
		hideKeyboard(edtTo);
		// Balances the registration made in onCreateView, so a recreated view registers a fresh
		// receiver rather than a second one.
		if (reset != null)
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(reset);
		ViewHooks.setUIUpdateTime();
	}

	/**
	 * On destroy, show the help button again
	 */
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// relHelp is null if setupView never ran. Otherwise the action bar area hidden there is
		// shown again.
		if (relHelp != null) {
			ViewHooks.setUIUpdateFlag();
			relHelp.setVisibility(View.VISIBLE);
		}
		ViewHooks.setUIUpdateTime();
	}

	/**
	 * On toggling the Switch, enable or disable reporting and save the choice
	 */
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SimpleUiControlsHooks.onCheckedChangedHook(this, buttonView, isChecked);
		// On enables reporting and off disables it. In both cases isOpt stores the switch state,
		// so the stored value always equals isChecked.
		if (isChecked) {
			ViewHooks.setUIUpdateFlag();
			enableReporting(buttonView);
		} else {
			ViewHooks.setUIUpdateFlag();
			disableReporting(buttonView);
		}
		AppPreferences.setIsOpt(ctx, isChecked);
		ViewHooks.setUIUpdateTime();
		UAHookHelpers.onUserActionEndHook();
	}

	// ** This function hides the soft Keyboard
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 requests hiding without extra conditions.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
