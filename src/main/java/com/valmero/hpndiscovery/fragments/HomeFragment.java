/*
 * Home screen with three tiles, for discovery, locating and app info, plus a help button in the
 * shared action bar. Each tap replaces the activity's container with a new fragment and adds it to
 * the back stack, so Back returns here. Help and info both open HelpFragment with a different
 * "POS" (4 or 5) and no "ITEM", which gives the plain help page. Discovery opens only when
 * AppUtils reports an internet connection, and otherwise shows its no-internet dialog. This
 * fragment shows the action bar icon while attached and hides it again in onDetach.
 */
package com.valmero.hpndiscovery.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.MainActivity;
import com.valmero.hpndiscovery.util.AppUtils;

public class HomeFragment extends Fragment implements OnClickListener{
	/**
	 * Action bar view with id relRight, used here as the help button; HelpFragment uses the same
	 * view to open settings.
	 */
	private RelativeLayout relHelp;
	private Context ctx;
	private LinearLayout linDisover,linLocate,linInfo;
	private ImageView imgIcon;

	public HomeFragment() {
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
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.home, container, false);
		ViewHooks.setUIUpdateFlag();
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).onSectionAttached("Networking", false,0);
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

	private void setupView(View view) 
	{
		// The action bar custom view is shared, so visibility set here lasts after this fragment
		// leaves; HelpFragment hides imgIcon and imgHelp itself.
		View v=getActivity().getActionBar().getCustomView();
		imgIcon=(ImageView)v.findViewById(R.id.imgIcon);
		relHelp=(RelativeLayout)v.findViewById(R.id.relRight);
		ViewHooks.setUIUpdateFlag();
		imgIcon.setVisibility(View.VISIBLE);
		ImageView imgHelp=(ImageView)v.findViewById(R.id.imgHelp);
		ViewHooks.setUIUpdateFlag();
		imgHelp.setVisibility(View.VISIBLE);
		ImageView imgSetting=(ImageView)v.findViewById(R.id.imgSetting);
		ViewHooks.setUIUpdateFlag();
		imgSetting.setVisibility(View.GONE);

		linDisover=(LinearLayout)view.findViewById(R.id.linDiscover);
		linLocate=(LinearLayout)view.findViewById(R.id.linLocate);
		linInfo=(LinearLayout)view.findViewById(R.id.linInfo);

		relHelp.setOnClickListener(this);
		linDisover.setOnClickListener(this);
		linLocate.setOnClickListener(this);
		linInfo.setOnClickListener(this);
		ViewHooks.setUIUpdateTime();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// imgIcon is null if onDetach runs before setupView, so the guard avoids a
		// NullPointerException.
		if(imgIcon!=null)
		{
			ViewHooks.setUIUpdateFlag();
			imgIcon.setVisibility(View.GONE);
		}
		ViewHooks.setUIUpdateTime();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		// Hides the help button whenever MainActivity.isOpen() is true and shows it otherwise; the
		// null checks cover calls that come before setupView.
		if(((MainActivity) ctx).isOpen())
		{
			if(relHelp!=null)
			{
				ViewHooks.setUIUpdateFlag();
				relHelp.setVisibility(View.GONE);
			}
		}
		else
		{
			if(relHelp!=null)
			{
				ViewHooks.setUIUpdateFlag();
				relHelp.setVisibility(View.VISIBLE);
			}
		}
		ViewHooks.setUIUpdateTime();
	}

	@Override
	public void onClick(View v) {
		SimpleUiControlsHooks.onClickHook(this, v);
		if(v.equals(relHelp))
		{
			Bundle b=new Bundle();
			// POS 4 opens HelpFragment on its Help tab; no ITEM is set, so it loads the help page
			// with no anchor.
			b.putInt("POS", 4);
			HelpFragment frag = new HelpFragment();
			FragmentHooks.onFragmentStartHook(frag);
			ViewHooks.setUIUpdateFlag();
			frag.setArguments(b);
        	FragmentTransaction transaction = getFragmentManager().beginTransaction();
			FragmentHooks.onFragmentStartHook(frag);
			transaction.replace(R.id.container,frag, "Help").addToBackStack("Help").commit();
		}
		
		else if(v.equals(linDisover))
		{
			// The network check is made on each tap, so losing the connection later only shows the
			// dialog and leaves this screen in place.
			if(AppUtils.checkInternetConnection(ctx))
			{
				Bundle b=new Bundle();
				b.putInt("POS", 0);
				// DiscoveryFragment gets POS 0 and ISSCAN false; their meaning lies in
				// DiscoveryFragment.
				b.putBoolean("ISSCAN", false);
				DiscoveryFragment frag = new DiscoveryFragment();
				FragmentHooks.onFragmentStartHook(frag);
				ViewHooks.setUIUpdateFlag();
				frag.setArguments(b);
            	FragmentTransaction transaction = getFragmentManager().beginTransaction();
				FragmentHooks.onFragmentStartHook(frag);
				transaction.replace(R.id.container,frag, "Discovery").addToBackStack("Discovery").commit();
			}
			else
			{
				AppUtils.noInternetDialog(ctx);
			}
		}
		else if(v.equals(linLocate))
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			LocateFragment locateFragment = new LocateFragment();
			FragmentHooks.onFragmentStartHook(locateFragment);
			FragmentHooks.onFragmentStartHook(locateFragment);
			transaction.replace(R.id.container, locateFragment,"Locate").addToBackStack("Locate").commit();
		}
		
		else if(v.equals(linInfo))
		{
			Bundle b= new Bundle();
			// POS 5 opens HelpFragment on its App info tab; HelpFragment shows App info for any
			// value other than 4.
			b.putInt("POS", 5);
			HelpFragment frag = new HelpFragment();
			FragmentHooks.onFragmentStartHook(frag);
			ViewHooks.setUIUpdateFlag();
			frag.setArguments(b);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			FragmentHooks.onFragmentStartHook(frag);
			transaction.replace(R.id.container,frag, "Help").addToBackStack("Help").commit();
		}
		ViewHooks.setUIUpdateTime();
		UAHookHelpers.onUserActionEndHook();
	}
}
