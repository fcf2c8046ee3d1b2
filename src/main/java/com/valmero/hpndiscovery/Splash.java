package com.valmero.hpndiscovery;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.hp.rum.mobile.hooks.threading.HandlerHooks;
import com.hp.rum.mobile.hooks.threading.ThreadHooks;
import com.hp.rum.mobile.hooks.uihooks.ActivityHooks;
import com.hp.rum.mobile.hooks.uihooks.ViewHooks;
import com.valmero.hpndiscovery.ui.MyDialogFragment;
import com.valmero.hpndiscovery.util.AppPreferences;

public class Splash extends FragmentActivity implements MyDialogFragment.MyDialogListener {

	private Context ctx;
	private final Handler handler = new Handler();
	private Runnable splashTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHooks.onActivityOnCreateStartHook(this);
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.splashs);

		// Posts the delayed task unless the notice is already there: a recreated activity gets its
		// dialog back from the fragment manager, so it never shows a second one.
		if (getFragmentManager().findFragmentByTag("dialog") == null) {
			showSplashScreen();

		}
		ActivityHooks.onActivityOnCreateEndHook(this);
	}

	private void showSplashScreen() {

		splashTask = new Runnable() {

			@Override
			public void run() {
				ThreadHooks.onBeforeThreadRunHook(this);

				// A stored acceptance skips the notice and goes straight to MainActivity.
				if (AppPreferences.isAceepted(getApplicationContext())) {
					Intent intent = new Intent(Splash.this, MainActivity.class);
					ActivityHooks.onStartActivityHook(intent);
					startActivity(intent);
					ActivityHooks.onActivityOnFinishHook(Splash.this);
					finish();
				} else {
					// The task runs 3 seconds after posting. By then the activity may have saved
					// its state, so the dialog is added allowing state loss; it shows when the
					// activity starts again.
					try {
						ViewHooks.setUIUpdateFlag();
						DialogFragment newFragment = MyDialogFragment
								.newInstance(
										ctx,
										"",
										"To improve product support, HPN Discovery will collect non-personally identifiable data. Data collection button is available via Settings.",
										1);
						FragmentManager fragmentManager = getFragmentManager();
						ViewHooks.setUIUpdateFlag();
						fragmentManager.beginTransaction().add(newFragment, "dialog").commitAllowingStateLoss();
					} catch (Exception ex) {
						// the dialog can no longer be shown; stay on the splash screen
					}
				}

				ViewHooks.setUIUpdateTime();
				ThreadHooks.onAfterThreadRunHook(this);
			}
		};
		ThreadHooks.onRunOnUiThreadHook(handler, splashTask);
		HandlerHooks.onPostDelayed(splashTask);
		// The handler was created on the main thread, so the task runs there after 3000 ms.
		// onDestroy cancels it if the user leaves during the wait.
		handler.postDelayed(splashTask, 3000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Edit", true);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Acceptance is stored before leaving, so later launches skip the dialog.
		AppPreferences.setIsAceepted(ctx, true);
		Intent intent = new Intent(ctx, MainActivity.class);
		ActivityHooks.onStartActivityHook(intent);
		ctx.startActivity(intent);
		// ctx always holds this activity, so the cast holds.
		Activity activity = (Activity) ctx;
		ActivityHooks.onActivityOnFinishHook(activity);
		activity.finish();

	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressedBeginHook(this);
		super.onBackPressed();
		ActivityHooks.onBackPressedEndHook();
	}

	@Override
	protected void onPause() {
		RUMApplicationHook.onActivityPaused(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		RUMApplicationHook.onActivityResumed(this);
		super.onResume();
		ActivityHooks.onActivityResumeEndHook(this);
	}

	@Override
	protected void onStart() {
		ActivityHooks.onActivityOnStartStartHook(this);
		super.onStart();
		ActivityHooks.onActivityOnStartEndHook(this);
	}

	@Override
	protected void onStop() {
		RUMApplicationHook.onActivityStopped(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(splashTask);
		super.onDestroy();
	}
}
