package com.valmero.hpndiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void noticeAcceptedOnceThenLaunchGoesStraightToMain() throws Exception {
		AppStart.host();
		Activity splash = AppStart.launch(4000);
		List<View> windows = AppStart.windows();
		assertEquals(2, windows.size());
		assertTrue(AppStart.texts(windows.get(1)).get(0).startsWith("To improve product support"));
		windows.get(1).findViewById(android.R.id.button1).performClick();
		AppStart.idle(0);
		assertTrue(AppPreferences.isAceepted(RuntimeEnvironment.getApplication()));
		Activity main = AppStart.follow(splash, 1000);
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(splash.isFinishing());
		assertEquals("Networking", AppStart.title(main));

		Activity again = AppStart.launch(4000);
		assertNull(again.getFragmentManager().findFragmentByTag("dialog"));
		assertTrue(again.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
