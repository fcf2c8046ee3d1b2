/*
 * Hosts a navigation drawer and swaps one fragment into a single container for each drawer
 * position, surrounding lifecycle, back and menu handling with monitoring hook calls. Every drawer
 * selection first pops the whole fragment back stack, then commits the chosen fragment. Lifecycle
 * overrides call a start hook, then the framework method directly or through an HP_WRAP_ method,
 * then an end hook. Pause and stop report to the application hook before calling super.
 * Drawer-dependent methods rely on onCreate having found the drawer fragment.
 */
package com.valmero.hpndiscovery;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.UAHookHelpers;
import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.hooks.threading.FragmentHooks;
import com.hp.rum.mobile.hooks.uihooks.ActivityHooks;
import com.hp.rum.mobile.hooks.uihooks.MenuHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.fragments.DiscoveryFragment;
import com.valmero.hpndiscovery.fragments.HelpFragment;
import com.valmero.hpndiscovery.fragments.HomeFragment;
import com.valmero.hpndiscovery.fragments.LocateFragment;
import com.valmero.hpndiscovery.fragments.NavigationDrawerFragment;
import com.valmero.hpndiscovery.fragments.SettingFragment;
import com.valmero.hpndiscovery.ui.MyDialogFragment;
import com.valmero.hpndiscovery.util.AppUtils;

public class MainActivity extends Activity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, MyDialogFragment.MyDialogListener{

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	/**
	 * Last position passed to onSectionAttached, forwarded to the drawer's setBackEnabled.
	 */
	private int pos;

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getFragmentManager();

		//Home Fragment
		if (position == 0){

			// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
			// entry. Home is then committed without addToBackStack, so onBackPressed never pops
			// Home itself.
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			HomeFragment currentFragment = new HomeFragment();
			FragmentHooks.onFragmentStartHook(currentFragment);
			FragmentHooks.onFragmentStartHook(currentFragment);

			fragmentTransaction.replace(R.id.container, currentFragment, "Home").commit();

		}

		//Discovery Fragment
		else if (position == 1){
			// Discovery opens only with a network connection; otherwise a dialog is shown and the
			// current screen stays in place.
			boolean isInternetConnected = AppUtils.checkInternetConnection(this);
			if(isInternetConnected){

				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				Bundle bundle = new Bundle();
				bundle.putInt("POS", 1);
				bundle.putBoolean("ISSCAN", false);

				DiscoveryFragment currentFragment = new DiscoveryFragment();
				FragmentHooks.onFragmentStartHook(currentFragment);
				ViewHooks.setUIUpdateFlag();

				currentFragment.setArguments(bundle);

				FragmentTransaction fragmentTransaction =
						getFragmentManager().beginTransaction();

				FragmentHooks.onFragmentStartHook(currentFragment);
				fragmentTransaction.replace(R.id.container,
						currentFragment, "Discovery").addToBackStack("Discovery").commit();
			}

			else{
				AppUtils.noInternetDialog(this);
			}
		}

		//Locate Fragment
		else if (position == 2){
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			LocateFragment currentFragment = new LocateFragment();
			FragmentHooks.onFragmentStartHook(currentFragment);
			FragmentHooks.onFragmentStartHook(currentFragment);

			// Locate, Setting, Discovery and Help are each added to the back stack after it was
			// emptied, so one back press pops them.
			fragmentTransaction.replace(R.id.container, currentFragment, "Locate").addToBackStack("Locate").commit();
		}

		//Setting Fragment
		else if (position == 3){

			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			SettingFragment currentFragment = new SettingFragment();
			FragmentHooks.onFragmentStartHook(currentFragment);
			FragmentHooks.onFragmentStartHook(currentFragment);
			fragmentTransaction.replace(R.id.container, currentFragment, "Setting").addToBackStack("Setting").commit();

		}

		//Help Fragment
		else if (position == 4) {

			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			// Positions 4 and 5 both open HelpFragment and differ only in the POS argument, 4 or
			// 5.
			Bundle bundle = new Bundle();
			bundle.putInt("POS", 4);

			HelpFragment currentFragment = new HelpFragment();
			FragmentHooks.onFragmentStartHook(currentFragment);
			ViewHooks.setUIUpdateFlag();

			currentFragment.setArguments(bundle);

			FragmentTransaction fragmentTransaction =
					fragmentManager.beginTransaction();

			FragmentHooks.onFragmentStartHook(currentFragment);
			fragmentTransaction.replace(R.id.container,
					currentFragment, "Help").addToBackStack("Help").commit();
		}

		//Help Fragment
		else if (position == 5) {

			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}

			Bundle bundle = new Bundle();
			bundle.putInt("POS", 5);

			HelpFragment currentFragment = new HelpFragment();
			FragmentHooks.onFragmentStartHook(currentFragment);
			ViewHooks.setUIUpdateFlag();

			currentFragment.setArguments(bundle);

			FragmentTransaction fragmentTransaction =
					fragmentManager.beginTransaction();

			FragmentHooks.onFragmentStartHook(currentFragment);
			fragmentTransaction.replace(R.id.container,
					currentFragment,"Help").addToBackStack("Help").commit();
		}

		// Runs for every position, including positions outside 0 to 5, which change nothing, and
		// the case where Discovery is refused.
		ViewHooks.setUIUpdateTime();
	}


	/**
	 * Records the title and position and passes both, with the back-arrow flag, to the drawer
	 * fragment. Each drawer call is preceded by setUIUpdateFlag, and the pair is followed by one
	 * setUIUpdateTime.
	 */
	public void onSectionAttached(String title, Boolean isHomeBackEnabled, int position) {

		this.pos = position;
		mTitle=title;
		ViewHooks.setUIUpdateFlag();
		mNavigationDrawerFragment.setTitle(title);
		ViewHooks.setUIUpdateFlag();
		mNavigationDrawerFragment.setBackEnabled(isHomeBackEnabled, pos);
		ViewHooks.setUIUpdateTime();

	}

	public void restoreActionBar() {
		ViewHooks.setUIUpdateFlag();
		// The cast requires mTitle to hold a String, whether it came from onSectionAttached or
		// from getTitle in onCreate.
		mNavigationDrawerFragment.setTitle((String) mTitle);
		ViewHooks.setUIUpdateTime();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the drawer closed, the title is restored and true is returned without adding any
		// menu items; with the drawer open, the framework default decides.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.


			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean HP_RET;
		MenuHooks.onOptionsItemSelectedHook(this, item);
		// The framework result is held so that the user-action end hook runs after handling but
		// before returning.
		HP_RET = super.onOptionsItemSelected(item);

		UAHookHelpers.onUserActionEndHook();
		return HP_RET;
	}


	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; otherwise it pops one fragment transaction
		// synchronously. Only with an empty back stack does it fall through to the default, which
		// finishes the activity. The end hooks run in every case.
		ActivityHooks.onBackPressedBeginHook(this);

		if (mNavigationDrawerFragment.isDrawerOpen()) {
			ViewHooks.setUIUpdateFlag();
			this.mNavigationDrawerFragment.closeDrawer();
		}

		else if ( getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStackImmediate();
		}

		else{
            super.onBackPressed();
        }

		ViewHooks.setUIUpdateTime();
        ActivityHooks.onBackPressedEndHook();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	public boolean isOpen(){
		return mNavigationDrawerFragment.isDrawerOpen();
	}

    private void HP_WRAP_onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the drawer fragment can be found by id.
		// mNavigationDrawerFragment must be non-null for the drawer, menu, title and back methods
		// to work.
		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.

		DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ViewHooks.setUIUpdateFlag();
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, layout);
    }

    private void HP_WRAP_onResume() {
        super.onResume();

    }

    private void HP_WRAP_onStart() {
				super.onStart();

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order is start hook, framework onCreate plus drawer setup, UI update time, then end
        // hook; onStart follows the same start, wrap, end pattern.
        ActivityHooks.onActivityOnCreateStartHook(this);
        HP_WRAP_onCreate(savedInstanceState);
        ViewHooks.setUIUpdateTime();
        ActivityHooks.onActivityOnCreateEndHook(this);
    }

    @Override
    protected void onPause() {
			// Pause is reported to the application hook before the framework method runs, as is
			// stop.
			RUMApplicationHook.onActivityPaused(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
			// The application hook is told of the resume before super.onResume runs, and the end
			// hook after it.
			RUMApplicationHook.onActivityResumed(this);
            HP_WRAP_onResume();
		ActivityHooks.onActivityResumeEndHook(this);
    }

    @Override
    protected void onStart() {
        ActivityHooks.onActivityOnStartStartHook(this);
        HP_WRAP_onStart();
		ActivityHooks.onActivityOnStartEndHook(this);

    }

    @Override
    protected void onStop() {
			RUMApplicationHook.onActivityStopped(this);
        super.onStop();
    }

}
