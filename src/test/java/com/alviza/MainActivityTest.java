/*
 * Tests the main screen's loading and menus, and the parsing of answer text. It covers the loaded
 * list and menu on a free licence, the no-network waiting screen and both of its exits, and
 * logout, verify IP, back and exit. It also covers an error answer and raw answers fed straight
 * into the private refresh method. Flags are looked up on the application object.
 */
package com.alviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.TextView;

import com.alviza.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ScreenTestCase {

	@Test
	public void startShowsFreeThenAllLocationsWithCurrentIpAndFreeMenu() throws Exception {
		MainActivity activity = startLoaded();
		// Each header row is followed by its servers: the free ones first, then all the rest.
		assertEquals(List.of("Free locations", "Netherlands - Amsterdam", "Germany - Frankfurt", "Japan - Tokyo",
				"All locations", "France - Paris", "Singapore", "United States - New York"), rows(activity));
		assertEquals("Current IP\n127.0.0.1", ((TextView) activity.findViewById(R.id.txt_current_ip)).getText().toString());
		// current_menu is private and read by reflection. On a free licence, upgrade and pro login
		// are shown and logout is hidden.
		Field currentMenu = MainActivity.class.getDeclaredField("current_menu");
		currentMenu.setAccessible(true);
		Menu menu = (Menu) currentMenu.get(activity);
		assertTrue(menu.findItem(R.id.action_upgrade).isVisible());
		assertTrue(menu.findItem(R.id.action_pro_login).isVisible());
		assertFalse(menu.findItem(R.id.action_logout).isVisible());
		assertTrue(activity.findViewById(R.id.layAction).isShown());
	}

	@Test
	public void withoutNetworkTheWaitingScreenShowsUntilTheCheckPassesAgain() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be given back later, which lets the waiting screen's check pass.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = startMain(null).get();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult waiting = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, waiting.requestCode);
		assertEquals(NetworkConnectivity.class.getName(), waiting.intent.getComponent().getClassName());

		// The waiting screen is built from the same intent the main screen started.
		NetworkConnectivity screen = Robolectric.buildActivity(NetworkConnectivity.class, waiting.intent).setup().get();
		screen.findViewById(R.id.btnOpenNetworkSettings).performClick();
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Each pass moves the main looper's clock on by three seconds, so the screen's delayed
		// work runs until it finishes.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
			return screen.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// Robolectric doesn't pass results between activities here, so the OK is handed to the
		// main screen by hand.
		shadowOf(activity).receiveResult(waiting.intent, Activity.RESULT_OK, null);
		waitFor(() -> state(activity).equals("Disconnected"));
		// Eight rows: two headers and six servers, as in the first test.
		assertEquals(8, rows(activity).size());
	}

	@Test
	public void backOnTheWaitingScreenLeavesTheApp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = startMain(null).get();
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent waiting = shadowOf(activity).getNextStartedActivityForResult().intent;
		NetworkConnectivity screen = Robolectric.buildActivity(NetworkConnectivity.class, waiting).setup().get();
		// Back on the waiting screen sets a cancelled result, and handing that result to the main
		// screen ends the process.
		screen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadowOf(activity).receiveResult(waiting, shadowOf(screen).getResultCode(), null);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void menuLogoutVerifyIpExitAndBack() throws Exception {
		MainActivity activity = startLoaded();
		String key = app().getKey();
		shadowOf(activity).clickMenuItem(R.id.action_logout);
		// Logout brings a new, non-empty key and a reloaded list of eight rows.
		waitFor(() -> !app().getKey().isEmpty() && !app().getKey().equals(key) && rows(activity).size() == 8);

		shadowOf(activity).clickMenuItem(R.id.action_verify_ip);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ip.vendor.example", browser.getDataString());

		// Back sends the user to the home screen without finishing the activity.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void unknownKeyShowsTheStandInsError() throws Exception {
		app().setKey("0000");
		MainActivity activity = startMain(null).get();
		// The dialog's message must be this exact error text. The state label keeps the loading
		// string, since no list was shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Error: Unknown key.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(activity.getString(R.string.loading), state(activity));
	}

	private static void refresh(MainActivity activity, String answer) throws Exception {
		// refreshAlviZaApp is private. It is invoked by reflection with raw answer text whose
		// fields are split by <br /> tags.
		Method refresh = MainActivity.class.getDeclaredMethod("refreshAlviZaApp", String.class);
		refresh.setAccessible(true);
		refresh.invoke(activity, answer);
	}

	@Test
	public void answerFieldsServerLinesAndHeaderRows() throws Exception {
		MainActivity activity = startLoaded();
		String free = "Server: 4,Oslo,Oslo,NO,Norway,1,0,0,1,443,1194,0,10.9.9.9,10.9.9.8|";
		// Server lines are comma fields ending in a bar. This pro line sets the ports 8443 and
		// 1195 and the streaming and mass-mail flags.
		String pro = "Server: 5,Rome,Lazio,IT,Italy,0,1,1,0,8443,1195,1,10.9.9.7|";

		// The pro server comes first in the answer yet lands last: header, Norway - Oslo, the All
		// locations header, then Rome, four rows in all.
		refresh(activity, "ClientIP: 1.2.3.4<br />Key: k1<br />LicenseStatus: 0<br />LicenseExpires: 2027-01-01<br />VPNUser: first<br />VPNPass: p1<br />" + pro + "<br />" + free);
		List<Server> servers = app().getServers();
		assertEquals(3 + 1, servers.size());
		assertTrue(servers.get(0).getIsDivider());
		assertEquals("Norway - Oslo", servers.get(1).getServerTitle());
		assertEquals("10.9.9.9", servers.get(1).getDesiredIp());
		assertEquals("All locations", servers.get(2).getServerTitle());
		Server rome = servers.get(3);
		assertEquals(8443, rome.getSsl_port());
		assertEquals(1195, rome.getNon_ssl_port());
		assertTrue(rome.isOptimized_streaming() && rome.isOptimized_massmail() && !rome.isOptimized_anonymous());
		assertEquals("1.2.3.4", app().getClientIP());
		assertEquals("k1", app().getKey());
		assertEquals("2027-01-01", app().getLicenseExpires());

		// A VPN user already stored for the key is kept; the password is replaced.
		refresh(activity, "ClientIP: 1.2.3.4<br />Key: k1<br />VPNUser: second<br />VPNPass: p2");
		assertEquals("first", app().getVpnUser());
		assertEquals("p2", app().getVpnPassword());

		// No headers when the first server is not free, nor on a pro licence.
		refresh(activity, "ClientIP: 1.2.3.4<br />Key: k1<br />" + pro);
		assertFalse(app().getServers().get(0).getIsDivider());
		// On licence status 1 there are no headers, just two rows, and the free server still
		// leads.
		refresh(activity, "ClientIP: 1.2.3.4<br />Key: k1<br />LicenseStatus: 1<br />" + free + "<br />" + pro);
		assertEquals(2, app().getServers().size());
		assertEquals("Norway - Oslo", app().getServers().get(0).getServerTitle());
	}

	@Test
	public void flagsFallBackForUnknownOrLowerCaseCodes() {
		AlviZaApp app = app();
		assertEquals(R.drawable.de, app.getCountryFlag("DE"));
		assertEquals(R.drawable.header, app.getCountryFlag("HEADER"));
		// Lookup is exact: a lower-case code and null both give none_flag.
		assertEquals(R.drawable.none_flag, app.getCountryFlag("de"));
		assertEquals(R.drawable.none_flag, app.getCountryFlag(null));
		assertNotEquals(app.getCountryFlag("NL"), app.getCountryFlag("DE"));
	}
}
