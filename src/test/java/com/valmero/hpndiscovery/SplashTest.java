/*
 * Checks the splash screen's one-time notice and its delayed hand-off to MainActivity. The cases
 * covered are acceptance, a second launch, going to the background, rotation and Back. Each test
 * calls AppStart.host() first. It then advances the main looper by fixed amounts with
 * AppStart.idle, so the splash's wait ends at a known point.
 */
package com.valmero.hpndiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void noticeAcceptedOnceThenLaunchGoesStraightToMain() throws Exception {
		AppStart.host();
		Activity splash = AppStart.launch(4000);
		List<View> windows = AppStart.windows();
		assertEquals(2, windows.size());
		// Window 0 is the splash, window 1 the notice; button1 is the dialog's positive button,
		// which accepts and stores the acceptance checked next.
		assertTrue(AppStart.texts(windows.get(1)).get(0).startsWith("To improve product support"));
		windows.get(1).findViewById(android.R.id.button1).performClick();
		AppStart.idle(0);
		assertTrue(AppPreferences.isAceepted(RuntimeEnvironment.getApplication()));
		Activity main = AppStart.follow(splash, 1000);
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(splash.isFinishing());
		assertEquals("Networking", AppStart.title(main));

		// Once accepted, a new launch shows no dialog and goes straight on: it finishes and has
		// started MainActivity.
		Activity again = AppStart.launch(4000);
		assertNull(again.getFragmentManager().findFragmentByTag("dialog"));
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** The notice is due while the app is in the background: it shows when the user comes back. */
	@Test
	public void noticeDueInTheBackgroundShowsOnReturn() throws Exception {
		AppStart.host();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// Pause, save state and stop, in the order the framework uses when the app goes to the
		// background, then the wait runs out while stopped.
		splash.pause().saveInstanceState(new Bundle()).stop();
		AppStart.idle(4000);
		splash.restart().start().resume();
		AppStart.idle(0);
		assertTrue(((DialogFragment) splash.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
	}

	/** Rotated during the wait, the new splash shows the notice once. */
	@Test
	public void rotatedDuringTheWaitShowsTheNotice() throws Exception {
		AppStart.host();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		AppStart.idle(1000);
		// Recreated after 1000 ms of the wait; the new instance still shows the notice once the
		// rest of the wait has passed.
		splash.recreate();
		AppStart.idle(4000);
		assertTrue(((DialogFragment) splash.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
		splash.recreate();
		AppStart.idle(4000);
		// After a second recreation there is still only the splash window and one dialog, so the
		// notice is not shown twice.
		assertEquals(2, AppStart.windows().size());
	}

	/** Back during the wait leaves the app: the main screen doesn't start after all. */
	@Test
	public void backDuringTheWaitStartsNothing() throws Exception {
		AppStart.host();
		AppPreferences.setIsAceepted(RuntimeEnvironment.getApplication(), true);
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		AppStart.idle(1000);
		// Acceptance was preset, so without Back the end of the wait would start MainActivity.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		AppStart.idle(4000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
