package com.valmero.hpndiscovery.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.uihooks.SimpleUiControlsHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.adapter.DrawerListAdapter;
import com.valmero.hpndiscovery.ui.IpDialogFragment;

/**
 * The drawer menu, and the action bar header that every screen shares. Choosing a row is passed
 * to the activity through NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment implements DrawerListAdapter.onclick {

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private int mCurrentSelectedPosition = 0;
	private TextView txtTitle;
	private RelativeLayout relMenu, relBack;

	public NavigationDrawerFragment() {
		FragmentHooks.onFragmentStartHook(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		super.onCreate(savedInstanceState);
		// Home is shown at first start; a recreated activity gets its screens back from the
		// fragment manager.
		if (savedInstanceState != null) {
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
		} else {
			selectItem(0);
		}
		FragmentHooks.onFragmentEndHook(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentHooks.onFragmentProcessHook(this);
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SimpleUiControlsHooks.onItemClickStartHook(this, parent, view, position);
				selectItem(position);
				UAHookHelpers.onUserActionEndHook();
			}
		});
		ViewHooks.setUIUpdateFlag();
		mDrawerListView.setAdapter(new DrawerListAdapter(getActivity(), R.layout.drawerrow,
				getResources().getStringArray(R.array.list_item), this));
		ViewHooks.setUIUpdateFlag();
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		ViewHooks.setUIUpdateTime();
		FragmentHooks.onFragmentEndHook(this);
		return mDrawerListView;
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

	/**
	 * The saved position also tells onCreate that the activity is being recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 * It also installs R.layout.header as the action bar's custom view, which every screen reads
	 * through getActionBar().getCustomView().
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.header);
		View header = actionBar.getCustomView();
		txtTitle = (TextView) header.findViewById(R.id.txtTitle);
		relMenu = (RelativeLayout) header.findViewById(R.id.relMenu);
		relBack = (RelativeLayout) header.findViewById(R.id.relBack);
		relMenu.setOnClickListener(headerClick);
		relBack.setOnClickListener(headerClick);

		// The screens hide their header buttons while the drawer is open, in
		// onPrepareOptionsMenu.
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
		});
	}

	/**
	 * Marks the row, closes the drawer and asks the activity to show that screen.
	 */
	public void selectItem(int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	public void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	public void setTitle(String title) {
		if (txtTitle != null) {
			txtTitle.setText(title);
		}
	}

	/**
	 * Shows the back button instead of the menu button when enabled, and marks the drawer row of
	 * the screen at the given position.
	 */
	public void setBackEnabled(Boolean isBackEnabled, int position) {
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (relMenu != null && relBack != null) {
			if (isBackEnabled) {
				relMenu.setVisibility(View.GONE);
				relBack.setVisibility(View.VISIBLE);
			} else {
				relMenu.setVisibility(View.VISIBLE);
				relBack.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The settings icon on the discovery row opens the IP range dialog. The click hooks run in
	 * DrawerListAdapter.
	 */
	@Override
	public void onClick(View v) {
		IpDialogFragment dialog = new IpDialogFragment(this);
		FragmentHooks.onFragmentStartHook(dialog);
		ViewHooks.setUIUpdateFlag();
		dialog.show(getFragmentManager(), "dialog");
		ViewHooks.setUIUpdateTime();
	}

	/**
	 * The header's menu button opens or closes the drawer; its back button acts as Back.
	 */
	private View.OnClickListener headerClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SimpleUiControlsHooks.onClickHook(this, v);
			if (v.equals(relMenu)) {
				ViewHooks.setUIUpdateFlag();
				if (isDrawerOpen()) {
					mDrawerLayout.closeDrawer(mFragmentContainerView);
				} else {
					mDrawerLayout.openDrawer(mFragmentContainerView);
				}
			} else if (v.equals(relBack)) {
				getActivity().onBackPressed();
			}
			ViewHooks.setUIUpdateTime();
			UAHookHelpers.onUserActionEndHook();
		}
	};
}
