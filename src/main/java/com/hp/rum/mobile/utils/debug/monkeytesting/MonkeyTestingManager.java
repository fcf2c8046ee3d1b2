package com.hp.rum.mobile.utils.debug.monkeytesting;

import android.view.View;

import com.hp.rum.mobile.utils.RLog;
import com.hp.rum.mobile.utils.configuration.ConfigurationManager;
import com.hp.rum.mobile.utils.configuration.beans.MonkeyTestingConfigurationBean;
import com.hp.rum.mobile.utils.screen.ScreenLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs monkey tests: rounds of walking the current screen with a MonkeyAction and tapping the views
 * it picks, with the number of rounds and the pause between them taken from the monkey testing
 * configuration.
 */
public class MonkeyTestingManager {

	private static MonkeyTestingManager instance = new MonkeyTestingManager();

	public static MonkeyTestingManager getInstance() {
		return instance;
	}

	/**
	 * Starts a test on its own thread and returns at once.
	 */
	public void startTest() {
		Thread testThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runTest();
			}
		}, "MonkeyTest");
		testThread.start();
	}

	private void runTest() {
		MonkeyTestingConfigurationBean monkeyConfig = ConfigurationManager.getConfig().getMonkeyTestingConfig();
		int rounds = monkeyConfig.getNumberOfActions();
		RLog.log('i', "Monkey test started: %s rounds", rounds);
		try {
			for (int round = 0; round < rounds; round++) {
				ScreenLayoutManager screenLayoutManager = ScreenLayoutManager.getInstance();
				// The result list is reused by the next traversal, so it is copied first.
				List<Object> picks = new ArrayList<Object>(screenLayoutManager.traverseScreenLayout(new MonkeyAction()));
				int taps = 0;
				for (Object pick : picks) {
					if (pick instanceof View) {
						screenLayoutManager.performTap(pick.hashCode());
						taps++;
					}
				}
				RLog.log('d', "Monkey test round %s: %s taps", round + 1, taps);
				Thread.sleep(monkeyConfig.getDelayBetweenActions());
			}
			RLog.log('i', "Monkey test finished");
		} catch (InterruptedException e) {
			RLog.log('i', "Monkey test interrupted");
		} catch (Exception e) {
			RLog.logErrorWithException("Monkey test failed", e);
		}
	}
}
