/*
 * Shows the details of one discovered device passed in its arguments, and lets the user go on to a
 * help page or to the device's web interface. onCreate reads the device and a position from the
 * arguments, and onCreateView inflates the layout and fills it through setupView. onClick swaps
 * the shared container for a help or web fragment and adds it to the back stack. The host activity
 * must be MainActivity, since the code casts to it to report the section and to call isOpen().
 */
package com.valmero.hpndiscovery.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.dao.HostInfo;
import com.valmero.hpndiscovery.util.AppUtils;

public class DeviceInfoFragment extends Fragment implements View.OnClickListener {
	private Context ctx;
	private TextView txtIp, txtMac, txtUptime, txtName, txtContact, txtLocation, txtTimes, txtDesc, txtNameh, txtSeries;
	private RelativeLayout relHelp;
	private Button btnWeb;
	private HostInfo info;
	/**
	 * Position read from POS; it is reported to MainActivity and forwarded to the web fragment.
	 */
	private int pos = 0;
	private LinearLayout linName;

	public DeviceInfoFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the MainActivity cast in onPrepareOptionsMenu and for the connectivity checks
		// in onClick.
		ctx = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry an int under POS and a serialized HostInfo under DAO; if no
		// arguments were set, getArguments returns null and this line throws.
		pos = getArguments().getInt("POS");
		info = (HostInfo) getArguments().getSerializable("DAO");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		/*Get root view from inflater */
		View rootView = inflater.inflate(R.layout.device_info, container, false);

		// Needed so that the framework calls onPrepareOptionsMenu, which shows or hides the help
		// button.
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).onSectionAttached("Device Info", false, pos);

		/* Setup UI. */
		setupView(rootView);

		return rootView;
	}

	private void setupView(View v) {

		// The help, settings and icon views belong to the activity's action-bar custom view, not
		// to this fragment's layout.
		View cv = getActivity().getActionBar().getCustomView();
		relHelp = (RelativeLayout) cv.findViewById(R.id.relRight);
		ImageView imgHelp = (ImageView) cv.findViewById(R.id.imgHelp);
		imgHelp.setVisibility(View.VISIBLE);

		/* Hide setting Image on this page */
		ImageView imgSetting = (ImageView) cv.findViewById(R.id.imgSetting);
		imgSetting.setVisibility(View.GONE);
		ImageView imgIcon = (ImageView) cv.findViewById(R.id.imgIcon);
		imgIcon.setVisibility(View.GONE);

		txtIp = (TextView) v.findViewById(R.id.txtIp);
		txtMac = (TextView) v.findViewById(R.id.txtMac);
		txtUptime = (TextView) v.findViewById(R.id.txtUpTime);
		txtName = (TextView) v.findViewById(R.id.txtName);
		txtContact = (TextView) v.findViewById(R.id.txtContact);
		txtLocation = (TextView) v.findViewById(R.id.txtLoc);
		txtTimes = (TextView) v.findViewById(R.id.txtDisc);
		txtDesc = (TextView) v.findViewById(R.id.txtDesc);
		txtNameh = (TextView) v.findViewById(R.id.txtNameh);
		txtSeries = (TextView) v.findViewById(R.id.txtSeries);
		linName = (LinearLayout) v.findViewById(R.id.linName);
		btnWeb = (Button) v.findViewById(R.id.btnWeb);

		// Each field is set only when it is non-null and non-empty; otherwise the text from the
		// layout stays in place.
		if (info.getIp() != null && !info.getIp().equals("")) {
			txtIp.setText(info.getIp());
		}
		if (info.getMac() != null && !info.getMac().equals("")) {
			txtMac.setText(info.getMac());
		}
		if (info.getUpTime() != null && !info.getUpTime().equals("")) {
			txtUptime.setText(info.getUpTime());
		}
		// The whole name row is hidden when there is no name.
		if (info.getName() != null && !info.getName().equals("")) {
			txtName.setText(info.getName());
			txtNameh.setText(info.getName());
			linName.setVisibility(View.VISIBLE);
		} else {
			linName.setVisibility(View.GONE);
		}
		if (info.getContact() != null && !info.getContact().equals("")) {
			txtContact.setText(info.getContact());
		}
		if (info.getLocation() != null && !info.getLocation().equals("")) {
			txtLocation.setText(info.getLocation());
		}
		if (info.getDesc() != null && !info.getDesc().equals("")) {
			txtDesc.setText(info.getDesc());
		}
		if (info.getSeries() != null && !info.getSeries().equals("")) {
			txtSeries.setText(info.getSeries());
		}
		// Always set; concatenating with the empty string turns the discovery count into text.
		txtTimes.setText("" + info.getTimeDiscover());

		relHelp.setOnClickListener(this);
		btnWeb.setOnClickListener(this);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The help button is hidden while MainActivity.isOpen() is true and shown otherwise. The
		// null checks cover a call that comes before setupView has run.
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
		if (v.equals(relHelp)) {
			Bundle arguments = new Bundle();
			// The help page receives the fixed position 4 rather than this page's pos.
			arguments.putInt("POS", 4);
			Fragment helpFragment = new HelpFragment();
			helpFragment.setArguments(arguments);

			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// Adding the transaction to the back stack lets Back return to this device page.
			transaction.replace(R.id.container, helpFragment, "Help").addToBackStack("Help").commit();
		} else if (v.equals(btnWeb)) {
			// The web page opens only when there is a connection; otherwise a dialog is shown and
			// no navigation happens.
			if (AppUtils.checkInternetConnection(ctx)) {
				Fragment webUi = new WebUiFragment();
				Bundle b = new Bundle();
				// The IP is read back from the text view, so when the device had no IP the
				// layout's own text is sent.
				b.putString("ip", txtIp.getText().toString());
				b.putInt("POS", pos);

				webUi.setArguments(b);

				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.container, webUi).addToBackStack("webui").commit();
			} else {
				AppUtils.noInternetDialog(ctx);
			}
		}
	}
}
