package com.alviza;

import static com.alviza.MainActivityTest.startMain;
import static com.alviza.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alviza.openvpn.R;
import com.alviza.openvpn.core.VPNLaunchHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/** The host's part: the engine start that the app asked for goes to the bound service. */
	static void handEngineStartToService(MainActivity activity) throws Exception {
		Intent[] start = new Intent[1];
		waitFor(() -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				if (next.hasExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID))
					start[0] = next;
			return start[0] != null && activity.mService != null;
		});
		activity.mService.onStartCommand(start[0], 0, 1);
	}

	static void approveVpnPermission(MainActivity activity) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(70, permission.requestCode);
		shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void tapFreeServerConnectsAndDisconnectButtonEndsEngine() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = startMain(null);
		MainActivity activity = controller.get();
		TextView state = activity.findViewById(R.id.txt_state);
		waitFor(() -> state.getText().toString().equals("Disconnected"));
		ListView list = activity.findViewById(R.id.server_list);
		shadowOf(list).performItemClick(1);
		approveVpnPermission(activity);
		handEngineStartToService(activity);
		waitFor(() -> state.getText().toString().equals("Netherlands - Amsterdam"));
		System.out.println(((TextView) activity.findViewById(R.id.txt_current_ip)).getText());
		activity.findViewById(R.id.btn_disconnect).performClick();
		waitFor(() -> state.getText().toString().equals("Disconnected"));
	}
}
