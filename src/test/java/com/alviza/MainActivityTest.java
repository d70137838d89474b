package com.alviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alviza.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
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
	static ActivityController<MainActivity> startMain() throws Exception {
		java.lang.reflect.Field checker = NetworkConnectivity.class.getDeclaredField("sChecker");
		checker.setAccessible(true);
		java.util.concurrent.CountDownLatch visible = new java.util.concurrent.CountDownLatch(1);
		((java.util.concurrent.Executor) checker.get(null)).execute(() -> {
			try {
				visible.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		visible.countDown();
		return controller;
	}

	@Test
	public void startLoadsServerList() throws Exception {
		ActivityController<MainActivity> controller = startMain();
		MainActivity activity = controller.get();
		TextView state = activity.findViewById(R.id.txt_state);
		waitFor(() -> !state.getText().toString().equals(activity.getString(R.string.loading)));
		assertEquals("Disconnected", state.getText().toString());
		ListView list = activity.findViewById(R.id.server_list);
		System.out.println(list.getAdapter().getCount());
		System.out.println(((TextView) activity.findViewById(R.id.txt_current_ip)).getText());
	}
}
