package com.valmero.hpndiscovery.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.threading.ThreadHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.asynctask.pingAsyncTask;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.db.DBHelper;
import com.valmero.hpndiscovery.db.DbManager;
import com.valmero.hpndiscovery.util.AppPreferences;
import com.valmero.hpndiscovery.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Scans an address range page by page and shows the progress. When done it stores every host
 * that answered and opens the device list, or, for a MAC scanned on the Locate screen, that
 * device's details.
 */
public class DiscoveryFragment extends Fragment implements pingAsyncTask.PublishProgress,
		View.OnClickListener {

	/**
	 * Addresses handed to one pingAsyncTask.
	 */
	private static final int PAGE_SIZE = 256;

	/**
	 * The description must name the vendor and a network product.
	 */
	private static final Pattern VENDOR = Pattern
			.compile("\\b(hp|hpe|hewlett[- ]packard|procurve)\\b");
	private static final Pattern NETWORK = Pattern
			.compile("switch|router|procurve|comware|networking|access point|wireless|firewall");
	/**
	 * A model number such as 2510G-48, 1910-24G or 2650.
	 */
	private static final Pattern SERIES = Pattern.compile("\\d{4}[A-Za-z0-9-]*");

	private Context ctx;
	private int pos;
	private boolean isScan;
	private String scanMac;
	private ProgressBar pgBar;
	private Button btnCancel;
	private RelativeLayout relHelp;
	private Handler handler;
	private List<HostInfo> hosts;
	private ArrayList<HostInfo> foundList;
	private HostInfo foundDevice;
	private int totalPage;
	private pingAsyncTask task;
	/**
	 * Each address is worth 2 units: an unreachable one reports 2 at once, a reachable one 1
	 * after the ping and 1 after the SNMP query.
	 */
	private AtomicInteger progress = new AtomicInteger();
	private boolean isStarted = false;
	private boolean isCanceled = false;
	private boolean isResultPending = false;

	public DiscoveryFragment() {
		FragmentHooks.onFragmentStartHook(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
		// The instance is retained, so a running task reports to it again after the activity is
		// recreated.
		if (task != null) {
			task.setListener(this, activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		pos = getArguments().getInt("POS");
		isScan = getArguments().getBoolean("ISSCAN", false);
		scanMac = getArguments().getString("MAC");
		handler = new Handler();
		foundList = new ArrayList<HostInfo>();
		hosts = getHostList();
		// An empty range still runs one page, which completes at once with no hosts.
		totalPage = Math.max(1, (hosts.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.discovery, container, false);
		ViewHooks.setUIUpdateFlag();
		((MainActivity) getActivity()).onSectionAttached("Device Discovery", false, pos);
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
		// The retained instance starts its scan only once.
		if (!isStarted) {
			isStarted = true;
			startPage(1);
		}
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public void onResume() {
		FragmentHooks.onFragmentProcessHook(this);
		super.onResume();
		// A scan that ended while this screen was in the background opens its result now.
		if (isResultPending) {
			isResultPending = false;
			showResult();
		}
		FragmentHooks.onFragmentResumeEndHook(this);
	}

	private void setupView(View view) {
		// The header's help button has nothing to offer while scanning; onDestroy shows it again.
		View v = getActivity().getActionBar().getCustomView();
		relHelp = (RelativeLayout) v.findViewById(R.id.relRight);
		ViewHooks.setUIUpdateFlag();
		relHelp.setVisibility(View.GONE);
		ViewHooks.setUIUpdateFlag();
		v.findViewById(R.id.imgIcon).setVisibility(View.GONE);

		pgBar = (ProgressBar) view.findViewById(R.id.pgBar);
		btnCancel = (Button) view.findViewById(R.id.btnCancel);
		ViewHooks.setUIUpdateFlag();
		pgBar.setMax(hosts.size() * 2);
		ViewHooks.setUIUpdateFlag();
		pgBar.setProgress(progress.get());
		btnCancel.setOnClickListener(this);
		ViewHooks.setUIUpdateTime();
	}

	/**
	 * Every address of the range set in the settings, or of the device's own subnet while no
	 * range is set. An invalid range gives an empty list.
	 */
	private List<HostInfo> getHostList() {
		List<HostInfo> list = new ArrayList<HostInfo>();
		long start;
		long end;
		if (AppPreferences.isDefault(ctx)) {
			WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
			if (dhcp == null || dhcp.ipAddress == 0) {
				return list;
			}
			long ip = toUnsignedLong(dhcp.ipAddress);
			long mask = toUnsignedLong(dhcp.netmask);
			// Some devices report no netmask; a /24 is assumed then.
			if (mask == 0) {
				mask = 0xFFFFFF00L;
			}
			long network = ip & mask;
			long broadcast = network | (~mask & 0xFFFFFFFFL);
			start = network + 1;
			end = broadcast - 1;
		} else {
			start = AppUtils.getUnsignedLongFromIp(AppPreferences.getStartIp(ctx));
			end = AppUtils.getUnsignedLongFromIp(AppPreferences.getEndIp(ctx));
			if (start == -1 || end == -1) {
				return list;
			}
		}
		for (long i = start; i <= end; i++) {
			HostInfo host = new HostInfo();
			host.setIp(toIp(i));
			list.add(host);
		}
		return list;
	}

	/**
	 * DhcpInfo holds the first octet in the lowest byte.
	 */
	private long toUnsignedLong(int address) {
		return ((long) (address & 0xFF) << 24) | ((long) ((address >> 8) & 0xFF) << 16)
				| ((long) ((address >> 16) & 0xFF) << 8) | ((long) ((address >> 24) & 0xFF));
	}

	private String toIp(long address) {
		return ((address >> 24) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
				+ ((address >> 8) & 0xFF) + "." + (address & 0xFF);
	}

	/**
	 * Pages are numbered from 1.
	 */
	private void startPage(int page) {
		int from = (page - 1) * PAGE_SIZE;
		int to = Math.min(from + PAGE_SIZE, hosts.size());
		task = new pingAsyncTask(ctx, new ArrayList<HostInfo>(hosts.subList(from, to)), this,
				page, totalPage);
		ThreadHooks.onThreadConstructorHook(task);
		task.execute();
	}

	/**
	 * Called on the main thread, where the scan's worker threads publish their progress.
	 */
	@Override
	public void onUpdate(int value) {
		progress.addAndGet(value);
		ThreadHooks.onRunOnUiThreadHook(handler, updateProgress);
		handler.post(updateProgress);
	}

	private Runnable updateProgress = new Runnable() {

		@Override
		public void run() {
			ThreadHooks.onBeforeThreadRunHook(this);
			if (pgBar != null) {
				ViewHooks.setUIUpdateFlag();
				pgBar.setProgress(progress.get());
				ViewHooks.setUIUpdateTime();
			}
			ThreadHooks.onAfterThreadRunHook(this);
		}
	};

	@Override
	public void onComplete(List<HostInfo> info, int cPage, int totalPage) {
		if (isCanceled) {
			return;
		}
		foundList.addAll(info);
		if (cPage < totalPage) {
			startPage(cPage + 1);
		} else {
			saveHosts();
			if (isResumed()) {
				showResult();
			} else {
				isResultPending = true;
			}
		}
	}

	/**
	 * Decides isHpn and the series of each host and stores it: a MAC already known gets its
	 * discovery count raised by one, a new one is stored with a count of 1. A MAC scanned on the
	 * Locate screen that was found is also recorded in the scan history.
	 */
	private void saveHosts() {
		DbManager db = DbManager.getInstance();
		try {
			db.openDatabase();
			for (HostInfo host : foundList) {
				boolean isHpn = isHpnDevice(host.getDesc());
				host.setIsHpn(isHpn);
				host.setSeries(isHpn ? getSeries(host.getDesc()) : "");

				ContentValues cv = new ContentValues();
				cv.put(DBHelper.SNMP_IP, host.getIp());
				cv.put(DBHelper.SNMP_NAME, host.getName());
				cv.put(DBHelper.SNMP_MAC, host.getMac());
				cv.put(DBHelper.SNMP_HPNDEVICE, isHpn);
				cv.put(DBHelper.SNMP_UPTIME, host.getUpTime());
				cv.put(DBHelper.SNMP_CONTACT, host.getContact());
				cv.put(DBHelper.SNMP_LOCATION, host.getLocation());
				cv.put(DBHelper.SNMP_DESC, host.getDesc());

				Cursor curs = db.checkForMac(host.getMac());
				try {
					if (curs != null && curs.moveToFirst()) {
						int times = curs.getInt(curs.getColumnIndex(DBHelper.SNMP_TIMEDISCOVER)) + 1;
						cv.put(DBHelper.SNMP_TIMEDISCOVER, times);
						db.update(DBHelper.TBL_SNMP, cv,
								curs.getString(curs.getColumnIndex(DBHelper.SNMP_ID)));
						host.setTimeDiscover(times);
					} else {
						cv.put(DBHelper.SNMP_TIMEDISCOVER, 1);
						db.insert(DBHelper.TBL_SNMP, cv);
						host.setTimeDiscover(1);
					}
				} finally {
					if (curs != null) {
						curs.close();
					}
				}

				if (isScan && foundDevice == null && scanMac != null
						&& scanMac.equalsIgnoreCase(host.getMac())) {
					foundDevice = host;
				}
			}

			if (foundDevice != null) {
				ContentValues cv = new ContentValues();
				cv.put(DBHelper.SCAN_IP, foundDevice.getIp());
				cv.put(DBHelper.SCAN_MAC, foundDevice.getMac());
				// Stored in seconds, like the Locate screen does.
				cv.put(DBHelper.SCAN_TIME, System.currentTimeMillis() / 1000);
				db.insert(DBHelper.TBL_SCAN_HISTORY, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.closeDatabase();
		}
	}

	/**
	 * A missing description, or the text "null" of a missing SNMP value, is no device of ours.
	 */
	private boolean isHpnDevice(String desc) {
		if (desc == null) {
			return false;
		}
		String text = desc.toLowerCase(Locale.US);
		return VENDOR.matcher(text).find() && NETWORK.matcher(text).find();
	}

	/**
	 * The first word of the description that is a model number, e.g. "2510G-48" from
	 * "HP J9280A Switch 2510G-48, revision Y.11.16"; "" when there is none.
	 */
	private String getSeries(String desc) {
		for (String word : desc.split("[\\s,;()]+")) {
			if (SERIES.matcher(word).matches()) {
				return word;
			}
		}
		return "";
	}

	/**
	 * This screen leaves the back stack first, so Back from the result returns to the screen that
	 * started the discovery.
	 */
	private void showResult() {
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null) {
			return;
		}
		ViewHooks.setUIUpdateFlag();
		fragmentManager.popBackStack();
		if (isScan) {
			if (foundDevice != null) {
				Bundle b = new Bundle();
				b.putInt("POS", 2);
				b.putSerializable("DAO", foundDevice);
				Fragment frag = new DeviceInfoFragment();
				frag.setArguments(b);
				fragmentManager.beginTransaction().replace(R.id.container, frag, "Device info")
						.addToBackStack("Device info").commit();
			} else {
				// OK discovers again for the same MAC; Cancel restarts the Locate camera.
				DialogFragment dialog = LocateFragment.MyDialogFragment.newInstance(ctx, ctx
						.getResources().getString(R.string.scan_not_found));
				dialog.show(fragmentManager, "dialog");
			}
		} else {
			Bundle b = new Bundle();
			b.putInt("POS", pos);
			b.putSerializable("DAO", new ArrayList<HostInfo>(foundList));
			Fragment frag = new DeviceListFragment();
			frag.setArguments(b);
			fragmentManager.beginTransaction().replace(R.id.container, frag, "Devices")
					.addToBackStack("Devices").commit();
		}
		ViewHooks.setUIUpdateTime();
	}

	private void cancelScan() {
		isCanceled = true;
		if (task != null) {
			task.cancel(true);
		}
		handler.removeCallbacks(updateProgress);
	}

	@Override
	public void onClick(View v) {
		SimpleUiControlsHooks.onClickHook(this, v);
		if (v.equals(btnCancel)) {
			cancelScan();
			ViewHooks.setUIUpdateFlag();
			getFragmentManager().popBackStack();
		}
		ViewHooks.setUIUpdateTime();
		UAHookHelpers.onUserActionEndHook();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pgBar = null;
	}

	/**
	 * Leaving the screen stops the scan, and the header's help button is shown again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelScan();
		if (relHelp != null) {
			ViewHooks.setUIUpdateFlag();
			relHelp.setVisibility(View.VISIBLE);
		}
		ViewHooks.setUIUpdateTime();
	}
}
