/*
 * Drives connecting and disconnecting from the main screen under Robolectric. Rows are tapped or
 * the connect button is pressed, and the VPN permission request is answered as the host would. The
 * queued engine start is then handed to the bound service by hand. Outcomes are read from the
 * state label, the flag, dialogs, the log files and the engine thread. Tests change the shared
 * application object through app().
 */
package com.alviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alviza.openvpn.R;
import com.alviza.openvpn.core.OpenVPN;
import com.alviza.openvpn.core.OpenVpnManagementThread;
import com.alviza.openvpn.core.VPNLaunchHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends ScreenTestCase {

	/**
	 * Pops the started-service queue, discarding intents without a profile UUID, until one with a
	 * UUID turns up, and returns null once the queue is empty. A popped intent is gone, so a later
	 * call can't find it again.
	 */
	static Intent nextEngineStart() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (next.hasExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID))
				return next;
		return null;
	}

	/** The host's part: the VPN permission asked for is answered, and the engine start that follows goes to the bound service. */
	static void answerPermission(MainActivity activity, int result) throws Exception {
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(70, permission.requestCode);
		shadowOf(activity).receiveResult(permission.intent, result, null);
		// A refused permission must lead to no engine start, so there is nothing to pass on.
		if (result != Activity.RESULT_OK)
			return;
		Intent[] start = new Intent[1];
		// start[0] keeps the intent once it is popped, because the wait may go on for mService
		// after that, and a fresh poll would find the queue empty.
		waitFor(() -> (start[0] != null || (start[0] = nextEngineStart()) != null) && activity.mService != null);
		// Robolectric only records startService calls, so onStartCommand is called here with the
		// popped intent to run the engine.
		activity.mService.onStartCommand(start[0], 0, 1);
	}

	static void tap(MainActivity activity, int position) {
		shadowOf((ListView) activity.findViewById(R.id.server_list)).performItemClick(position);
	}

	static AlertDialog dialogSaying(String message) throws Exception {
		// Waits until the newest dialog carries exactly this message; an older dialog with other
		// text keeps the wait going instead of failing it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String errorReports() {
		try {
			// The path is relative to the working directory. A missing file becomes an
			// AssertionError, which waitFor does not catch, so the test fails at once instead of
			// waiting.
			return new String(Files.readAllBytes(Paths.get("stubs/.run/error-reports.log")));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void tapFreeServerConnectsAndDisconnectButtonEndsEngine() throws Exception {
		MainActivity activity = startLoaded();
		// On a free licence row 1 is Netherlands - Amsterdam, the first entry under the Free
		// locations header.
		tap(activity, 1);
		assertEquals("Connecting…", ((TextView) activity.findViewById(R.id.btn_connect)).getText().toString());
		answerPermission(activity, Activity.RESULT_OK);
		waitFor(() -> state(activity).equals("Netherlands - Amsterdam"));
		assertEquals("Current IP\n127.0.0.1", ((TextView) activity.findViewById(R.id.txt_current_ip)).getText().toString());
		ImageView flag = activity.findViewById(R.id.state_icon);
		assertEquals(R.drawable.nl, shadowOf(flag.getDrawable()).getCreatedFromResId());
		// The VPN server's own log must record a successful login for the app's VPN user.
		assertTrue(new String(Files.readAllBytes(Paths.get("stubs/.run/openvpn-server.log")))
				.contains("succeeded for username '" + app().getVpnUser() + "'"));
		// A connected state after a reload that left the selection past the list's end shows the connected server.
		List<Server> servers = app().getServers();
		// Only the header row is left, so the selected index of 1 now points past the list's end.
		app().setServer(new ArrayList<>(servers.subList(0, 1)));
		OpenVPN.updateStateString("CONNECTED", "", R.string.state_connected, OpenVPN.ConnectionStatus.LEVEL_CONNECTED);
		assertEquals("Netherlands - Amsterdam", state(activity));
		app().setServer(servers);

		// Taken before the disconnect so that the thread can be checked afterwards for having
		// ended.
		OpenVpnManagementThread engine = activity.mService.getManagement();
		activity.findViewById(R.id.btn_disconnect).performClick();
		waitFor(() -> state(activity).equals("Disconnected") && !engine.isAlive());
		assertNull(app().getConnectedServer());
	}

	@Test
	public void connectButtonTakesFirstFreeServerAndDisconnectIntentStopsIt() throws Exception {
		ActivityController<MainActivity> controller = startMain(null);
		MainActivity activity = controller.get();
		waitFor(() -> state(activity).equals("Disconnected"));
		// The connect button picks the first free server, row 1 here.
		activity.findViewById(R.id.btn_connect).performClick();
		answerPermission(activity, Activity.RESULT_OK);
		waitFor(() -> state(activity).equals("Netherlands - Amsterdam"));

		// The disconnect action arrives as a new intent between pause and resume, the order an
		// activity brought back to the front goes through.
		controller.pause().newIntent(new Intent("com.alviza.openvpn.DISCONNECT_VPN")).resume();
		waitFor(() -> state(activity).equals("Disconnected"));

		// A destroyed screen stops its reloads.
		controller.pause().stop().destroy();
		Field scheduler = MainActivity.class.getDeclaredField("mScheduler");
		scheduler.setAccessible(true);
		assertTrue(((ExecutorService) scheduler.get(activity)).isShutdown());
	}

	@Test
	public void proServerOnFreeLicenceOffersUpgrade() throws Exception {
		MainActivity activity = startLoaded();
		// Row 5 is France - Paris, the first server under All locations, which a free licence
		// can't use.
		tap(activity, 5);
		AlertDialog offer = dialogSaying(activity.getString(R.string.upgrade_pro_account));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult upgrade = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, upgrade.requestCode);
		assertEquals(UpgradeActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		assertNull(nextEngineStart());
	}

	@Test
	public void refusedConnectionsShowServerNotAvailableAndReportTheError() throws Exception {
		MainActivity activity = startLoaded();
		// The VPN server refuses a wrong password: the engine reports AUTH_FAILED.
		app().setVpnPassword("wrong");
		// Row 2 is Germany - Frankfurt, the name the error report must then carry.
		tap(activity, 2);
		answerPermission(activity, Activity.RESULT_OK);
		dialogSaying(activity.getString(R.string.serverNotAvail)).dismiss();
		waitFor(() -> errorReports().contains("'server': 'Germany - Frankfurt'"));
		assertTrue(errorReports().contains("Verification Failed"));
		waitFor(() -> state(activity).equals("Disconnected"));

		// The API refuses VPNC for a user that isn't the key's.
		app().setVpnUser("someone");
		tap(activity, 1);
		dialogSaying(activity.getString(R.string.serverNotAvail));
		waitFor(() -> errorReports().contains("Error: Unknown VPN user."));
		// After the refusal the connect button is enabled again for another try.
		assertTrue(((TextView) activity.findViewById(R.id.btn_connect)).isEnabled());
	}

	@Test
	public void configWithoutServerShowsConfigErrorAndOkExits() throws Exception {
		MainActivity activity = startLoaded();
		// Row 3 is Japan - Tokyo, whose config lacks a remote line, so the profile check fails
		// before any permission is asked.
		tap(activity, 3);
		AlertDialog error = dialogSaying(activity.getString(R.string.remote_warning));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing OK on the config error ends the whole process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void refusedVpnPermissionStartsNothing() throws Exception {
		MainActivity activity = startLoaded();
		tap(activity, 1);
		answerPermission(activity, Activity.RESULT_CANCELED);
		Thread.sleep(500);
		assertNull(nextEngineStart());
		assertNull(activity.mService.getManagement());
	}

	@Test
	public void invalidSelectionFallsBackToAServerRow() throws Exception {
		MainActivity activity = startLoaded();
		// On a free licence a header row, tapped or long-pressed, means the first free server.
		tap(activity, 4);
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(1, app().getSelectedServer());
		shadowOf(activity).getNextStartedActivityForResult();
		// A value of -1 clears the selection. Then row 0, the Free locations header, is
		// long-pressed through the list's own listener.
		app().setSelectedServer(-1);
		ListView list = activity.findViewById(R.id.server_list);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(1, app().getSelectedServer());

		// Other licences draw a random row, never a header.
		app().setLicenseStatus(2);
		Method random = MainActivity.class.getDeclaredMethod("getRandomPosition");
		random.setAccessible(true);
		List<Server> servers = app().getServers();
		// Fifty draws through the private getRandomPosition, none of which may land on a header.
		for (int i = 0; i < 50; i++)
			assertFalse(servers.get((Integer) random.invoke(activity)).getIsDivider());

		// A pro licence's one-server list: the draw covers every row, so it gives that row.
		app().setLicenseStatus(1);
		// With one row only, Netherlands - Amsterdam, the draw over all rows must give index 0.
		app().setServer(new ArrayList<>(servers.subList(1, 2)));
		assertEquals(0, random.invoke(activity));
	}
}
