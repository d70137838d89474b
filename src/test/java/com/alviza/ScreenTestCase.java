package com.alviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alviza.openvpn.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** Starts the main screen as the app's host would, against the running stand-ins. */
public abstract class ScreenTestCase {

	private static final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * A device adds the window and draws its first frame, options menu included, in the message
	 * that resumes the activity, before any background result; Robolectric draws it only in
	 * visible(), so the connectivity checks are held until then.
	 */
	static ActivityController<MainActivity> startMain(Intent intent) throws Exception {
		Field checker = NetworkConnectivity.class.getDeclaredField("sChecker");
		checker.setAccessible(true);
		CountDownLatch visible = new CountDownLatch(1);
		((Executor) checker.get(null)).execute(() -> {
			try {
				visible.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		visible.countDown();
		started.add(controller);
		return controller;
	}

	/** Each test is a process of its own: its screens end with it, and stop listening to the engine. */
	@After
	public void endScreens() {
		for (ActivityController<MainActivity> controller : started)
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		started.clear();
	}

	static MainActivity startLoaded() throws Exception {
		MainActivity activity = startMain(null).get();
		waitFor(() -> state(activity).equals("Disconnected"));
		return activity;
	}

	static String state(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.txt_state)).getText().toString();
	}

	static List<String> rows(MainActivity activity) {
		ListView list = activity.findViewById(R.id.server_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((Server) list.getAdapter().getItem(i)).getServerTitle());
		return rows;
	}

	static AlviZaApp app() {
		return (AlviZaApp) RuntimeEnvironment.getApplication();
	}
}
