package com.valmero.hpndiscovery.fragments;

import android.annotation.SuppressLint;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.hp.hpndiscovery.R;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.util.AppPreferences;

/**
 * Shows the web UI of one device, at AppPreferences.getWebProtocol() + "://" + ip. Back and
 * forward walk the WebView's history.
 */
public class WebUiFragment extends Fragment implements View.OnClickListener {
	private Context ctx;
	private String ip;
	private int pos = 0;
	private WebView webView;
	private View back, forward;
	private RelativeLayout relHelp;

	public WebUiFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ctx = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires "ip" and "POS" in the arguments (set by DeviceInfoFragment).
		ip = getArguments().getString("ip");
		pos = getArguments().getInt("POS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.web_layout, container, false);

		// Needed so onPrepareOptionsMenu runs, which toggles the help button.
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).onSectionAttached("Web UI", false, pos);

		setupView(rootView);
		return rootView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupView(View v) {
		// The action bar custom view is shared with other pages: help shown, settings and icon
		// hidden.
		View cv = getActivity().getActionBar().getCustomView();
		relHelp = (RelativeLayout) cv.findViewById(R.id.relRight);
		cv.findViewById(R.id.imgHelp).setVisibility(View.VISIBLE);
		cv.findViewById(R.id.imgSetting).setVisibility(View.GONE);
		cv.findViewById(R.id.imgIcon).setVisibility(View.GONE);

		webView = (WebView) v.findViewById(R.id.web_view);
		back = v.findViewById(R.id.back);
		forward = v.findViewById(R.id.forward);

		webView.getSettings().setJavaScriptEnabled(true);
		// Pages open inside this WebView, so they go into its history.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(AppPreferences.getWebProtocol(ctx) + "://" + ip);

		relHelp.setOnClickListener(this);
		back.setOnClickListener(this);
		forward.setOnClickListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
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
			Bundle b = new Bundle();
			b.putInt("POS", 4);
			// Item 3 opens the web UI section of the help page.
			b.putInt("ITEM", 3);
			Fragment frag = new HelpFragment();
			frag.setArguments(b);
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.container, frag, "Help").addToBackStack("Help").commit();
		} else if (v.equals(back)) {
			if (webView.canGoBack())
				webView.goBack();
		} else if (v.equals(forward)) {
			if (webView.canGoForward())
				webView.goForward();
		}
	}
}
