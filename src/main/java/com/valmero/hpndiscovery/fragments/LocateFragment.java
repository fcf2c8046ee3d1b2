/*
 * Lets the user either scan a barcode with the camera or browse recently scanned devices, switched
 * by two checked tabs. Scan mode fills the preview frame with a ZBarScannerView whose results
 * reach handleResult, which checks the text with AppUtils.validateMAC and looks the MAC up in the
 * SNMP table. A match records a scan-history row and opens DeviceInfoFragment; no match opens
 * DiscoveryFragment when a connection is available. Recent mode joins scan history with device
 * rows to fill the list. isScan and isPause carry the mode across view rebuilds and pause/resume,
 * and a local "RESCAN" broadcast, sent by the nested dialog's cancel button, restarts the scanner.
 */
package com.valmero.hpndiscovery.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.adapter.DeviceListAdapter;
import com.valmero.hpndiscovery.core.Result;
import com.valmero.hpndiscovery.core.ViewFinderView;
import com.valmero.hpndiscovery.core.ZBarScannerView;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.db.DBHelper;
import com.valmero.hpndiscovery.db.DbManager;
import com.valmero.hpndiscovery.ui.CustomTextView;
import com.valmero.hpndiscovery.util.AppPreferences;
import com.valmero.hpndiscovery.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the click listener for the tabs and help button, the item listener for the recent list
 * and the result handler for the scanner.
 */
public class LocateFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		ZBarScannerView.ResultHandler {

	private ListView list;
	/**
	 * Column choices split from the sort preference and handed to the adapter.
	 */
	private ArrayList<String> numSaved;
	private DeviceListAdapter adapter;
	private CheckedTextView chkScan;
	private CheckedTextView chkRecent;
	/**
	 * Tab to restore when the view is rebuilt without saved state, such as on return through the
	 * back stack; onItemClick records it before navigating away.
	 */
	private Boolean isScan;
	/**
	 * Set by onPause only while the scan tab is active, so onResume restarts the camera just in
	 * that case.
	 */
	private Boolean isPause;
	private Context ctx;
	private FrameLayout preview;
	private ZBarScannerView mScannerView;
	/**
	 * Static so the nested MyDialogFragment can read the last validated MAC.
	 */
	static String mac = null;
	private RelativeLayout relHelp;
	private String BarcodeData;
	/**
	 * Same instance handed to the adapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private ArrayList<HostInfo> infoList;
	private CustomTextView txtTitle;

	public LocateFragment() {
		isScan = true;
		isPause = false;
	}

	/**
	 * to get context of main activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate, so ctx is set by the time onCreate registers the receiver
		// and opens the database.
		ctx = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure to open is only printed, and later queries still go through DbManager.
		try {
			DbManager.getInstance().openDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		infoList = new ArrayList<HostInfo>();
		// Registered for the fragment's whole life, not just while its view exists; onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(rec, new IntentFilter("RESCAN"));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.qrcode_scanner, container, false);
		setHasOptionsMenu(true);
		((MainActivity) ctx).onSectionAttached("Locate Device",false,2);
		setupView(view);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// chkRecent is null if no view was ever created; only the recent flag is saved, and false
		// means scan mode.
		if (chkRecent != null)
			outState.putBoolean("ISRECENT", chkRecent.isChecked());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A preference such as "1,3" splits into ["1","3"]; the capacity of 4 is only initial, and
		// more entries grow the list.
		List<String> number = Arrays.asList(TextUtils.split(AppPreferences.getSortSelected(ctx), ","));
		numSaved = new ArrayList<String>(4);
		for (String s : number)
			numSaved.add(s);

		// Saved state wins over isScan and sets both tabs explicitly.
		if (savedInstanceState != null) {

			if (savedInstanceState.getBoolean("ISRECENT")) {
				chkRecent.setChecked(true);
				chkScan.setChecked(false);
				isScan = false;
			} else {
				isScan = true;
				chkRecent.setChecked(false);
				chkScan.setChecked(true);
			}
		} else {
			// Without saved state only a false isScan changes the tabs; otherwise they keep the
			// checked states the layout inflated.
			if (!isScan) {
				chkRecent.setChecked(true);
				chkScan.setChecked(false);
			}
		}
		// The chosen view depends solely on chkScan as set above.
		if (chkScan.isChecked()) {
			startCamera();
		} else {

			showRecent();
		}
	}

	/**
	 * Stops the camera before hiding the preview, then reloads the list from the database on every
	 * switch.
	 */
	private void showRecent() {
		txtTitle.setText(ctx.getResources().getString(R.string.recent));
		if (mScannerView != null)
			mScannerView.stopCamera();
		list.setVisibility(View.VISIBLE);
		preview.setVisibility(View.GONE);
		setAdapter();
	}

	/**
	 * Clearing the preview first keeps repeated calls (tab click, resume, RESCAN, bad barcode)
	 * from stacking scanner views; a new ZBarScannerView is built each time.
	 */
	private void startCamera() {
		isScan = true;
		txtTitle.setText(ctx.getResources().getString(R.string.scan));
		list.setVisibility(View.GONE);
		preview.setVisibility(View.VISIBLE);
		preview.removeAllViews();
		boolean isCameraAvailable = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (isCameraAvailable) {
			mScannerView = new ZBarScannerView(ctx, preview);
			preview.addView(mScannerView);
			// Added after the scanner so the FrameLayout draws the finder on top of the camera
			// view.
			ViewFinderView fd = new ViewFinderView(ctx, preview);
			preview.addView(fd);
			// The handler is set before the camera starts so no result arrives without a receiver.
			mScannerView.setResultHandler(this);
			mScannerView.startCamera(ctx); // Start camera
		} else {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			TextView noCameraText = new TextView(ctx);
			noCameraText.setText("No rear-facing camera was detected.");
			preview.addView(noCameraText, params);
		}
	}

	@Override
	public void onResume() {
		// The first resume after creation does not start the camera here; onActivityCreated
		// already did.
		if (isPause) {
			startCamera();
		}
		isPause = false;
		super.onResume();
	}

	/**
	 * to initialize and setup view
	 * 
	 * @param view
	 */
	private void setupView(View view) {
		// The action bar's custom view belongs to the activity, so these visibility changes stay
		// after this fragment leaves.
		View v = ((MainActivity) ctx).getActionBar().getCustomView();
		relHelp = (RelativeLayout) v.findViewById(R.id.relRight);
		v.findViewById(R.id.imgHelp).setVisibility(View.VISIBLE);
		v.findViewById(R.id.imgSetting).setVisibility(View.GONE);
		v.findViewById(R.id.imgIcon).setVisibility(View.GONE);
		preview = (FrameLayout) view.findViewById(R.id.cameraPreview);
		chkScan = (CheckedTextView) view.findViewById(R.id.txtScan);
		chkRecent = (CheckedTextView) view.findViewById(R.id.txtRecent);
		txtTitle = (CustomTextView) view.findViewById(R.id.txtTitle);
		list = (ListView) view.findViewById(R.id.list);
		TextView txtEmpty = (TextView) view.findViewById(android.R.id.empty);
		list.setEmptyView(txtEmpty);
		chkScan.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf"));
		chkRecent.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf"));
		relHelp.setOnClickListener(this);
		chkRecent.setOnClickListener(this);
		chkScan.setOnClickListener(this);
		list.setOnItemClickListener(this);
	}

	/**
	 * to set adapter with list
	 */
	private void setAdapter() {
		// Clearing first keeps each reload from appending duplicates.
		infoList.clear();
		Cursor curs = null;
		String query;
		try {
			// Takes the ten latest history rows, each joined to the device with the same IP and
			// MAC ignoring case; for history rows with no device the d columns are NULL, the !=
			// tests yield NULL, and those rows are dropped before the limit applies.
			query = "SELECT d.*,b.lastscantime FROM BarCodeScanHistory b LEFT JOIN SNMPDiscovery d ON b.ipaddress=d.ipaddress COLLATE NOCASE and b.macaddress=d.macaddress COLLATE NOCASE where d.id!='NULL' and d.ipaddress!='NULL' order by b.lastscantime DESC limit 10";
			curs = DbManager.getInstance().getDetails(query);
			if ((curs != null) && curs.moveToFirst()) {
				do {
					HostInfo infos = new HostInfo();
					infos.setId(curs.getString(curs.getColumnIndex(DBHelper.SNMP_ID)));
					infos.setIp(curs.getString(curs.getColumnIndex(DBHelper.SNMP_IP)));
					infos.setTimeDiscover(curs.getInt(curs.getColumnIndex(DBHelper.SNMP_TIMEDISCOVER)));
					infos.setContact(curs.getString(curs.getColumnIndex(DBHelper.SNMP_CONTACT)));
					infos.setDesc(curs.getString(curs.getColumnIndex(DBHelper.SNMP_DESC)));
					infos.setLocation(curs.getString(curs.getColumnIndex(DBHelper.SNMP_LOCATION)));
					infos.setMac(curs.getString(curs.getColumnIndex(DBHelper.SNMP_MAC)));
					infos.setName(curs.getString(curs.getColumnIndex(DBHelper.SNMP_NAME)));
					infos.setUpTime(curs.getString(curs.getColumnIndex(DBHelper.SNMP_UPTIME)));
					// Any nonzero value marks the device as HPN.
					int isHpn = curs.getInt(curs.getColumnIndex(DBHelper.SNMP_HPNDEVICE));
					if (isHpn == 0) {
						infos.setIsHpn(false);
					} else {
						infos.setIsHpn(true);
					}
					infoList.add(infos);
				} while (curs.moveToNext());
			}
		} catch (Exception e) {
			// Rows added before a failure stay in the list and are still shown.
			e.printStackTrace();
		} finally {
			if (curs != null) {
				curs.close();
			}
		}
		// The adapter is built once; a rebuilt view has a new ListView with no adapter, so the
		// existing adapter is reattached, and notifyDataSetChanged is needed because infoList
		// changed in place.
		if (adapter == null) {
			adapter = new DeviceListAdapter(ctx, R.layout.devicerow, infoList, numSaved, AppPreferences.getSort(ctx),
					"");
			list.setAdapter(adapter);
		} else {
			if (list != null && list.getAdapter()==null)
				list.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Hides the help button while MainActivity reports isOpen and shows it otherwise.
		if (((MainActivity) ctx).isOpen()) {
			if (relHelp != null)
				relHelp.setVisibility(View.GONE);
		} else {
			if (relHelp != null)
				relHelp.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Help opens with POS 4 and ITEM 2 and goes on the back stack so Back returns here.
		if (v.equals(relHelp)) {
			Bundle b = new Bundle();
			b.putInt("POS", 4);
			b.putInt("ITEM", 2);
			/**
			 * to open help fragment
			 */
			Fragment frag = new HelpFragment();
			frag.setArguments(b);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, frag, "Help").addToBackStack("Help").commit();
		} else if (v.equals(chkScan)) {
			// A click on the tab that is already checked does nothing, so the camera is not
			// restarted and the list is not reloaded twice.
			if (!chkScan.isChecked()) {
				chkScan.setChecked(true);
				chkRecent.setChecked(false);
				startCamera();
			}
		} else if (v.equals(chkRecent)) {
			if (!chkRecent.isChecked()) {
				chkScan.setChecked(false);
				chkRecent.setChecked(true);
				showRecent();
			}
		}
	}

	@Override
	public void onPause() {
		// The camera is stopped whichever tab is active; only scan mode is remembered for resume.
		if (chkScan.isChecked()) {
			isPause = true;
		}
		if (mScannerView != null)
			mScannerView.stopCamera();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		DbManager.getInstance().closeDatabase();
		if (rec != null) {
			LocalBroadcastManager.getInstance(ctx).unregisterReceiver(rec);
		}
	}

	@Override
	public void onDestroyView() {
		// Cleared so a rebuilt view starts the camera only through onActivityCreated; a leftover
		// true would make onResume start a second scanner.
		isPause = false;
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Recorded so returning through the back stack restores the same tab.
		isScan = chkScan.isChecked();
		HostInfo info = (HostInfo) parent.getItemAtPosition(position);
		Bundle b = new Bundle();
		b.putInt("POS", 2);
		b.putSerializable("DAO", info);
		Fragment frag = new DeviceInfoFragment();
		frag.setArguments(b);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, frag, "Device info").addToBackStack(getTag()).commit();
	}

	/**
	 * Any "RESCAN" local broadcast, such as the dialog's cancel, restarts the scanner.
	 */
	BroadcastReceiver rec = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("RESCAN")) {
				startCamera();
			}
		}
	};

	@Override
	public void handleResult(Result rawResult) {
		// Reset first so a failed validation leaves mac null for the dialog.
		mac = null;
		BarcodeData = rawResult.getContents();
		if (BarcodeData != null) {
			// A null return is treated as an invalid MAC barcode.
			mac = AppUtils.validateMAC(BarcodeData);
			if (mac != null) {
				Cursor curs = null;
				String query = null;
				try {
					// escape quotes so the scanned text cannot alter the query
					query = "SELECT * FROM " + DBHelper.TBL_SNMP + " where " + DBHelper.SNMP_MAC + " = '"
							+ mac.replace("'", "''") + "' COLLATE NOCASE";
					curs = DbManager.getInstance().getDetails(query);

					// Only the first matching row is used if several devices share the MAC.
					if ((curs != null) && curs.moveToFirst()) {
						HostInfo infos = new HostInfo();
						infos.setId(curs.getString(curs.getColumnIndex(DBHelper.SNMP_ID)));
						infos.setIp(curs.getString(curs.getColumnIndex(DBHelper.SNMP_IP)));
						infos.setTimeDiscover(curs.getInt(curs.getColumnIndex(DBHelper.SNMP_TIMEDISCOVER)));
						infos.setContact(curs.getString(curs.getColumnIndex(DBHelper.SNMP_CONTACT)));
						infos.setDesc(curs.getString(curs.getColumnIndex(DBHelper.SNMP_DESC)));
						infos.setLocation(curs.getString(curs.getColumnIndex(DBHelper.SNMP_LOCATION)));
						infos.setMac(curs.getString(curs.getColumnIndex(DBHelper.SNMP_MAC)));
						infos.setName(curs.getString(curs.getColumnIndex(DBHelper.SNMP_NAME)));
						infos.setUpTime(curs.getString(curs.getColumnIndex(DBHelper.SNMP_UPTIME)));
						int isHpn = curs.getInt(curs.getColumnIndex(DBHelper.SNMP_HPNDEVICE));
						if (isHpn == 0) {
							infos.setIsHpn(false);
						} else {
							infos.setIsHpn(true);
						}
						ContentValues cv = new ContentValues();
						cv.put(DBHelper.SCAN_IP, infos.getIp());
						cv.put(DBHelper.SCAN_MAC, infos.getMac());
						// Stored in seconds since the epoch; the recent list sorts by this column.
						cv.put(DBHelper.SCAN_TIME, System.currentTimeMillis() / 1000);
						DbManager.getInstance().insert(DBHelper.TBL_SCAN_HISTORY, cv);
						FragmentManager fragmentManager = getFragmentManager();
						// If the fragment has no manager when the result arrives, the history row
						// is still written but nothing opens.
						if (fragmentManager != null) {
							Bundle b = new Bundle();
							b.putInt("POS", 2);
							b.putSerializable("DAO", infos);
							Fragment frag = new DeviceInfoFragment();
							frag.setArguments(b);

							FragmentTransaction transaction = fragmentManager.beginTransaction();
							transaction.replace(R.id.container, frag, "Device info").addToBackStack(getTag()).commit();
						}
					} else {
						// An unknown MAC is passed to DiscoveryFragment with ISSCAN set; when
						// offline the dialog is shown and the scanner restarts so scanning can go
						// on.
						if (AppUtils.checkInternetConnection(ctx)) {
							Bundle b = new Bundle();
							b.putInt("POS", 0);
							b.putBoolean("ISSCAN", true);
							b.putString("MAC", mac);
							Fragment frag = new DiscoveryFragment();
							frag.setArguments(b);
							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction transaction = fragmentManager.beginTransaction();
							transaction.replace(R.id.container, frag, "Discovery").addToBackStack("Discovery").commit();
						} else {
							AppUtils.noInternetDialog(ctx);
							startCamera();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (curs != null)
						curs.close();
				}
			} else {
				// Restarts scanning before reporting the unreadable code.
				startCamera();
				Toast.makeText(ctx, "Invalid MAC address barcode", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * newInstance keeps the context in a static field and the message in the arguments; OK repeats
	 * the discovery navigation with the outer static mac, and cancel broadcasts RESCAN to the
	 * outer receiver.
	 */
	public static class MyDialogFragment extends DialogFragment {
		static Context ctx;

		public static MyDialogFragment newInstance(Context mContext, String title) {
			ctx = mContext;
			MyDialogFragment frag = new MyDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", title);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The message comes only from arguments set in newInstance, so the dialog must be made
			// through it.
			String message = getArguments().getString("message");
			
			return new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Checks the connection on each press, not when the dialog is built.
							if (AppUtils.checkInternetConnection(ctx)) {
								Bundle b = new Bundle();
								b.putInt("POS", 0);
								b.putBoolean("ISSCAN", true);
								b.putString("MAC", mac);
								Fragment frag = new DiscoveryFragment();
								frag.setArguments(b);
								FragmentManager fragmentManager = getFragmentManager();
								FragmentTransaction transaction = fragmentManager.beginTransaction();
								transaction.replace(R.id.container, frag, "Discovery").addToBackStack("Discovery")
										.commit();
							} else {
								AppUtils.noInternetDialog(ctx);
							}
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The LocateFragment receiver, while registered, restarts the camera
							// on this broadcast.
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("RESCAN"));
						}
					}).create();
		}
	}
}
