package com.valmero.hpndiscovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.hp.hpndiscovery.R;
import com.hp.rum.mobile.rmservice.RUMMonitorService;
import com.valmero.hpndiscovery.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android would, with Robolectric as the host: Robolectric creates MySingleton from
 * the manifest (DeviceSettings first points RMSettings.CM_URL at -DcmUrl); this class creates
 * RUMMonitorService and hands its binder to the agent's bind, launches the manifest's launcher activity, runs the main
 * looper past the splash delay and writes a PNG of each window under target/, printing the file names
 * and the texts on screen. Run: mvn -q test -Dtest=AppStart [-DcmUrl=http://127.0.0.1:PORT/%s/app/%s]
 * Tests reuse its host part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** The host's part: the agent's service, created and bound as Android would. */
	public static RUMMonitorService host() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, RUMMonitorService.class);
		RUMMonitorService service = Robolectric.buildService(RUMMonitorService.class, intent).create().get();
		ComponentName name = new ComponentName(app, RUMMonitorService.class);
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		// The agent bound before the service existed, which Robolectric answers with no binder;
		// Android connects such a bind once the service is created.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(name);
			connection.onServiceConnected(name, binder);
		}
		return service;
	}

	/** Launches the manifest's launcher activity and runs the main looper for the given time. */
	public static Activity launch(long millis) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launch, millis);
	}

	/** Starts the activity that the given one asked for, as Android would, and runs the looper. */
	public static Activity follow(Activity from, long millis) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (next == null) {
			return null;
		}
		// The activity left behind pauses before the next one shows and stops after it; a finished
		// one is destroyed.
		Instrumentation instrumentation = ReflectionHelpers.getField(from, "mInstrumentation");
		instrumentation.callActivityOnPause(from);
		Activity activity = start(next, millis);
		instrumentation.callActivityOnStop(from);
		if (from.isFinishing()) {
			instrumentation.callActivityOnDestroy(from);
		}
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent, long millis) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		idle(millis);
		return controller.get();
	}

	/** Rotates the device: Android recreates the activity and hands it the state of the old one. */
	public static Activity rotate(Activity activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity).recreate();
		controllers.put(controller.get(), controller);
		idle(100);
		return controller.get();
	}

	/** Launches the app with the notice already accepted and returns MainActivity. */
	public static Activity main() throws Exception {
		host();
		AppPreferences.setIsAceepted(RuntimeEnvironment.getApplication(), true);
		return follow(launch(4000), 1000);
	}

	/** The screen title in the action bar's header. */
	public static String title(Activity activity) {
		return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.txtTitle)).getText().toString();
	}

	/** Runs the main looper for the given time, drawing a frame of each window every 100 ms as a display would. */
	public static void idle(long millis) {
		Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (long t = 0; t <= millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
			for (View root : windows()) {
				root.draw(frame);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, waiting up to 5 s for work on other threads. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(0);
		}
	}

	/** The root views of all windows that show, oldest first, leaving out those of finished activities. */
	public static List<View> windows() {
		List<View> shown = new ArrayList<View>();
		for (View v : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
			View content = v.findViewById(android.R.id.content);
			Context c = content == null ? v.getContext() : content.getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (v.isShown() && !(c instanceof Activity && ((Activity) c).isFinishing())) {
				shown.add(v);
			}
		}
		return shown;
	}

	/** The texts of the TextViews that show in the view tree. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** Writes a PNG of each window that shows as target/NAME-N.png and prints its texts. */
	public static void snapshot(String name) throws Exception {
		int n = 0;
		for (View root : windows()) {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target", name + "-" + (n++) + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println(file + ": " + texts(root));
		}
	}

	@Test
	public void start() throws Exception {
		host();
		Activity splash = launch(4000);
		snapshot("start-1-launch");
		View ok = windows().get(windows().size() - 1).findViewById(android.R.id.button1);
		if (ok != null) {
			ok.performClick();
			idle(1000);
			follow(splash, 3000);
			snapshot("start-2-main");
		}
	}
}
