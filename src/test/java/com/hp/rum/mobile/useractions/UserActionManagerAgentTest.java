/*
 * Checks, with a plain Application, that a user action begun and ended on the test thread ends up
 * as a ready message in the service's queue at index 1 from InfraFactory. The test builds
 * RUMMonitorService, registers its binder for bindService and binds through RUMMonitorServiceAPI.
 * It then polls that queue every 50 ms, running the main looper each time, for at most 100 tries
 * (about 5 s).
 */
package com.hp.rum.mobile.useractions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.hp.rum.mobile.msglifecycle.RMMsgLifeCycle;
import com.hp.rum.mobile.rmservice.InfraFactory;
import com.hp.rum.mobile.rmservice.RMSettings;
import com.hp.rum.mobile.rmservice.RUMMonitorService;
import com.hp.rum.mobile.rmservice.RUMMonitorServiceAPI;
import com.hp.rum.mobile.useractions.dataobjects.UserAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserActionManagerAgentTest {

	@Test
	public void pollingHandsAFinishedUserActionOnToTheServiceQueue() throws Throwable {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RUMMonitorService.class);
		RUMMonitorService service = Robolectric.buildService(RUMMonitorService.class, intent).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RUMMonitorService.class), service.onBind(intent));
		RUMMonitorServiceAPI.bindService(app);
		RMMsgLifeCycle userActions = InfraFactory.getMessageQueues(service).get(1);
		// The agent's polling interval is set to 50 ms so that it gets many rounds inside the wait
		// loop below.
		RMSettings.USER_ACTION_MANAGER_AGENT_POLLING_INTERVAL = 50;

		UserAction ua = new UserAction(Thread.currentThread());
		ua.setGestureName("Tap");
		UserActionsManager.getInstance().beginUserAction(ua);
		UserActionsManager.getInstance().endCurrentActiveUserAction();
		for (int i = 0; i < 100 && userActions.readyMessages() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(1, userActions.readyMessages());
	}
}
