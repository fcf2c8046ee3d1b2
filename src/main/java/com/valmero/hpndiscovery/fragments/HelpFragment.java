/*
 * Shows either a help page or an app-info page, each in its own WebView loaded from local HTML
 * assets, and switches between them with two checkable tabs. The host passes "POS" (4 selects
 * Help, any other value selects App info) and an optional "ITEM" in the arguments; onCreate reads
 * them before onCreateView builds the views through setupView. The action bar's right-hand button,
 * shared with other fragments, opens the settings screen here. A feedback tab opens the store
 * listing, and both WebViewClients show a progress bar while a link loads and hide it when the
 * page finishes.
 */
package com.valmero.hpndiscovery.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.uihooks.ActivityHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.ui.CheckableRelativeLayout;

public class HelpFragment extends Fragment implements OnClickListener{

	/**
	 * Host activity, set in onAttach and cast to MainActivity throughout, so any other host would
	 * throw ClassCastException.
	 */
	private Context ctx;
	/**
	 * Action bar view with id relRight; HomeFragment uses the same view to open Help, but here it
	 * opens settings.
	 */
	private RelativeLayout relSetting;
	private WebView list_help = null;
	private WebView app_info_data = null;
	private CheckedTextView chkHelp, chkApp, chkFeedback;
	private ProgressBar pgBar;
	/**
	 * pos picks the visible tab (4 for Help, else App info) and is saved across recreation; item,
	 * from 0 to 3, picks a help-page anchor and accordion panel.
	 */
	private int pos,item;
	private CheckableRelativeLayout help_layout, app_info_layout,feedback_layout;

	public HelpFragment() {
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
		// Requires an arguments bundle: without one getArguments() returns null and this line
		// throws. A missing "POS" key reads as 0, which shows App info; a missing "ITEM" also
		// defaults to 0, the plain help page.
		pos = getArguments().getInt("POS");
		item = getArguments().getInt("ITEM",0);
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		View view = inflater.inflate(R.layout.info_layout, container, false);
		ViewHooks.setUIUpdateFlag();
		setRetainInstance(true);
		ViewHooks.setUIUpdateFlag();
		setHasOptionsMenu(true);
		// A restored pos overrides the argument, so the tab chosen by a click before recreation
		// comes back instead of the one first requested.
		if(savedInstanceState != null)
			pos = savedInstanceState.getInt("POS");

		// The title and pos passed to MainActivity must agree with the tab setupView selects,
		// which follows the same pos == 4 test.
		if(pos == 4)
			((MainActivity) ctx).onSectionAttached("Help", false,pos);
		else
			((MainActivity) ctx).onSectionAttached("App info", false,pos);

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
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public void onResume() {
		FragmentHooks.onFragmentProcessHook(this);
		super.onResume();
		FragmentHooks.onFragmentResumeEndHook(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("POS",pos);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupView(View view) {

		// Reads the activity's custom action bar view, so an action bar with a custom view must be
		// set before this fragment shows.
		View v=getActivity().getActionBar().getCustomView();
		relSetting=(RelativeLayout)v.findViewById(R.id.relRight);

		ImageView imgHelp=(ImageView)v.findViewById(R.id.imgHelp);
		ViewHooks.setUIUpdateFlag();
		imgHelp.setVisibility(View.GONE);
		ImageView imgIcon=(ImageView)v.findViewById(R.id.imgIcon);
		ViewHooks.setUIUpdateFlag();
		imgIcon.setVisibility(View.GONE);

		chkHelp= (CheckedTextView)view.findViewById(R.id.help);
		chkApp= (CheckedTextView)view.findViewById(R.id.app_info);
		chkFeedback = (CheckedTextView)view.findViewById(R.id.feedback);

		list_help=(WebView)view.findViewById(R.id.list_help);
		list_help.getSettings().setJavaScriptEnabled(true);
		list_help.setWebViewClient(new HelpWebViewClient());

		// Each item value jumps to an anchor in the same asset page; onPageFinished then opens the
		// matching accordion panel for items 1 to 3.
		if(item == 3)
			list_help.loadUrl("file:///android_asset/helpText.html#webui");
		else if(item == 2)
			list_help.loadUrl("file:///android_asset/helpText.html#locatedevice");
		else if(item == 1)
			list_help.loadUrl("file:///android_asset/helpText.html#discoverresult");
		else
			list_help.loadUrl("file:///android_asset/helpText.html");
		
		app_info_data=(WebView)view.findViewById(R.id.app_info_data);
		app_info_data.getSettings().setJavaScriptEnabled(true);
		app_info_data.setWebViewClient(new AppInfoWebViewClient());
		app_info_data.loadUrl("file:///android_asset/appInfo.html");
		ViewHooks.setUIUpdateFlag();
		list_help.setLongClickable(false);
		ViewHooks.setUIUpdateFlag();
		app_info_data.setLongClickable(false);

		pgBar= (ProgressBar)view.findViewById(R.id.progress1);

		help_layout = (CheckableRelativeLayout)view.findViewById(R.id.help_layout);
		app_info_layout = (CheckableRelativeLayout)view.findViewById(R.id.info_layout);
		feedback_layout = (CheckableRelativeLayout)view.findViewById(R.id.feedback_layout);


		// Initially select a list
		ViewHooks.setUIUpdateFlag();
		chkHelp.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf"));
		ViewHooks.setUIUpdateFlag();
		chkApp.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf"));
		ViewHooks.setUIUpdateFlag();
		chkFeedback.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "fonts/hp.ttf"));
		// Same rule as in onCreateView: only pos 4 starts on Help, so 0, 5 or any other value
		// starts on App info.
		if(pos == 4)
		{
			ViewHooks.setUIUpdateFlag();
			help_layout.setChecked(true);
			ViewHooks.setUIUpdateFlag();
			app_info_layout.setChecked(false);
			ViewHooks.setUIUpdateFlag();
			list_help.setVisibility(View.VISIBLE);
			ViewHooks.setUIUpdateFlag();
			app_info_data.setVisibility(View.GONE);
		}
		else
		{
			ViewHooks.setUIUpdateFlag();
			help_layout.setChecked(false);
			ViewHooks.setUIUpdateFlag();
			app_info_layout.setChecked(true);
			ViewHooks.setUIUpdateFlag();
			list_help.setVisibility(View.GONE);
			ViewHooks.setUIUpdateFlag();
			app_info_data.setVisibility(View.VISIBLE);
		}
		help_layout.setOnClickListener(this);
		app_info_layout.setOnClickListener(this);
		feedback_layout.setOnClickListener(this);
		relSetting.setOnClickListener(this);
		ViewHooks.setUIUpdateTime();
	}

	@Override
	public void onClick(View v) {
		SimpleUiControlsHooks.onClickHook(this, v);

		// The two tab branches mirror setupView's initial selection and also update pos, so
		// onSaveInstanceState keeps the tab the user picked.
		if(v.equals(help_layout))
		{
			ViewHooks.setUIUpdateFlag();
			help_layout.setChecked(true);
			ViewHooks.setUIUpdateFlag();
			app_info_layout.setChecked(false);
			ViewHooks.setUIUpdateFlag();
			list_help.setVisibility(View.VISIBLE);
			ViewHooks.setUIUpdateFlag();
			app_info_data.setVisibility(View.GONE);
			pos = 4;
			((MainActivity) ctx).onSectionAttached("Help", false,pos);
		}
		else if(v.equals(app_info_layout))
		{
			ViewHooks.setUIUpdateFlag();
			help_layout.setChecked(false);
			ViewHooks.setUIUpdateFlag();
			app_info_layout.setChecked(true);
			ViewHooks.setUIUpdateFlag();
			list_help.setVisibility(View.GONE);
			ViewHooks.setUIUpdateFlag();
			app_info_data.setVisibility(View.VISIBLE);
			pos = 5;
			((MainActivity) ctx).onSectionAttached("App info", false,pos);
		}
		else if(v.equals(feedback_layout))
		{
			// Tries the store app first through a market: URI; with no app to handle it,
			// startActivity throws and the catch opens the web store page instead.
			Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				ViewHooks.setUIUpdateFlag();
				ActivityHooks.onStartActivityHook(goToMarket);
				startActivity(goToMarket);
			} 
			catch (ActivityNotFoundException e) 
			{
				// No store app installed, open the store page in a browser instead
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
				ViewHooks.setUIUpdateFlag();
				ActivityHooks.onStartActivityHook(intent);
				startActivity(intent);
			}
		}
		else if(v.equals(relSetting))
		{
			// Unlike the transactions in HomeFragment, this replace is not added to the back
			// stack, so Back does not return to this screen.
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			SettingFragment settingFragment = new SettingFragment();
			FragmentHooks.onFragmentStartHook(settingFragment);
			FragmentHooks.onFragmentStartHook(settingFragment);
			transaction.replace(R.id.container, settingFragment,"Setting").commit();
		}
		ViewHooks.setUIUpdateTime();
		UAHookHelpers.onUserActionEndHook();
	}


	/**
	 * Keeps every link inside the help WebView instead of handing it to a browser, and shows the
	 * progress bar until the page finishes.
	 */
	private class HelpWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true after loading the URL here marks the navigation as handled by the
			// app.
			view.loadUrl(url);
			ViewHooks.setUIUpdateFlag();
			pgBar.setVisibility(View.VISIBLE);
			ViewHooks.setUIUpdateTime();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Expand the accordion section for the requested help item
			if(item == 3)
				view.loadUrl("javascript:$(function() {$('#accordion' ).accordion({heightStyle: 'content',collapsible: true,active: 10});});");
			else if(item == 2)
				view.loadUrl("javascript:$(function() {$('#accordion' ).accordion({heightStyle: 'content',collapsible: true,active: 9});});");
			else if(item == 1)
				view.loadUrl("javascript:$(function() {$('#accordion' ).accordion({heightStyle: 'content',collapsible: true,active: 2});});");
			ViewHooks.setUIUpdateFlag();
			pgBar.setVisibility(View.GONE);
			ViewHooks.setUIUpdateTime();
		}
	}

	/**
	 * Same in-view navigation and progress handling as HelpWebViewClient, without any script once
	 * the page loads.
	 */
	private class AppInfoWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			ViewHooks.setUIUpdateFlag();
			pgBar.setVisibility(View.VISIBLE);
			ViewHooks.setUIUpdateTime();
			return true;	
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			ViewHooks.setUIUpdateFlag();
			pgBar.setVisibility(View.GONE);
			ViewHooks.setUIUpdateTime();
		}
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
}
