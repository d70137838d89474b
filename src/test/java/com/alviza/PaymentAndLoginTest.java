/*
 * Tests the upgrade, billing and pro-login screens, each built either from the intent the main
 * screen started or on its own. It covers the payment options and the e-mail and password checks
 * that run before any request. It also covers the unpaid and paid billing answers and the refused
 * and accepted login answers. The paid answer is switched on through PlayBilling's test hook for
 * one click only.
 */
package com.alviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alviza.billing.PlayBilling;
import com.alviza.openvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PaymentAndLoginTest extends ScreenTestCase {

	/**
	 * startActivityForResult also shows up as the next started activity, so both queues must hold
	 * the same intent. The screen is then built from that intent.
	 */
	static <T extends Activity> T open(MainActivity main, int button, Class<T> screen, int requestCode) {
		main.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(started.intent, shadowOf(main).getNextStartedActivity());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/**
	 * Null when the field shows no error.
	 */
	static String error(Activity activity, int field) {
		CharSequence error = ((EditText) activity.findViewById(field)).getError();
		return error == null ? null : error.toString();
	}

	@Test
	public void upgradeOptionsOpenBillingOrTheBrowser() throws Exception {
		UpgradeActivity upgrade = open(startLoaded(), R.id.btnUpgradeNow, UpgradeActivity.class, 3);
		upgrade.findViewById(R.id.buttonContinuePayment).performClick();
		// With no option checked, Continue starts nothing.
		assertNull(shadowOf(upgrade).getNextStartedActivity());

		int[] options = { R.id.radioCreditCard, R.id.radioPhoneSMS, R.id.radioOtherPayment };
		String[] urls = { "http://www.vpnservice.example/upgrade-android-cc", "http://www.vpnservice.example/upgrade-android-phone",
				"http://www.vpnservice.example/upgrade-android" };
		// Each of the three browser options opens its own page through a view intent.
		for (int i = 0; i < options.length; i++) {
			((RadioButton) upgrade.findViewById(options[i])).setChecked(true);
			upgrade.findViewById(R.id.buttonContinuePayment).performClick();
			Intent browser = shadowOf(upgrade).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[i], browser.getDataString());
		}
		((RadioButton) upgrade.findViewById(R.id.radioGooglePlay)).setChecked(true);
		upgrade.findViewById(R.id.buttonContinuePayment).performClick();
		Intent billing = shadowOf(upgrade).getNextStartedActivity();
		assertEquals(InAppBillingActivity.class.getName(), billing.getComponent().getClassName());
		// The billing screen answers MainActivity's request 3 itself.
		assertTrue((billing.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
	}

	@Test
	public void checkoutChecksTheEmailAndShowsTheUnpaidAnswer() {
		InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
		EditText email = billing.findViewById(R.id.editEmail);
		// An empty e-mail is caught first. Then buyer@, which has no domain, fails the address
		// pattern.
		billing.findViewById(R.id.buttonCheckout).performClick();
		assertEquals(billing.getString(R.string.error_field_required), error(billing, R.id.editEmail));
		email.setText("buyer@");
		billing.findViewById(R.id.buttonCheckout).performClick();
		assertEquals(billing.getString(R.string.error_invalid_email), error(billing, R.id.editEmail));
		// Failed checks show no dialog, so no checkout was tried.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		email.setText("buyer@mail.example");
		((RadioButton) billing.findViewById(R.id.radioThreeMonths)).setChecked(true);
		billing.findViewById(R.id.buttonCheckout).performClick();
		// The unpaid answer gives an error dialog, and the screen stays open.
		assertEquals(billing.getString(R.string.payment_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(!billing.isFinishing());

		// The finally block turns the hook off even if the click throws, so later tests get the
		// unpaid answer.
		PlayBilling.answerPaidForTest(true);
		try {
			billing.findViewById(R.id.buttonCheckout).performClick();
		} finally {
			PlayBilling.answerPaidForTest(false);
		}
		assertTrue(billing.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
	}

	@Test
	public void proLoginChecksTheFormAndShowsTheRefusal() throws Exception {
		LoginActivity login = open(startLoaded(), R.id.btnProLogin, LoginActivity.class, 1);
		EditText email = login.findViewById(R.id.email);
		EditText password = login.findViewById(R.id.password);
		// The password is checked before the e-mail: first empty, then abc as invalid. Only once
		// secret is in place do the e-mail errors show.
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
		password.setText("abc");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_invalid_password), error(login, R.id.password));
		password.setText("secret");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));
		email.setText("pro.example");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.email));

		email.setText("pro@mail.example");
		login.findViewById(R.id.sign_in_button).performClick();
		TextView status = login.findViewById(R.id.login_status_message);
		// A well-formed login reaches the server, whose refusal text appears in the status line
		// while the screen stays open.
		waitFor(() -> status.getText().toString().equals("Wrong e-mail or password."));
		assertTrue(!login.isFinishing());
	}

	@Test
	public void keyAnswerStoresTheKeyAndFinishes() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// SignIn is an inner class reached by reflection. Its constructor takes the enclosing
		// LoginActivity, and onPostExecute is called by hand with an answer holding a key.
		Class<?> signIn = Class.forName(LoginActivity.class.getName() + "$SignIn");
		Constructor<?> constructor = signIn.getDeclaredConstructor(LoginActivity.class);
		constructor.setAccessible(true);
		Method onPostExecute = signIn.getDeclaredMethod("onPostExecute", String.class);
		onPostExecute.setAccessible(true);
		onPostExecute.invoke(constructor.newInstance(login), "ClientIP: 1.2.3.4<br />Key: prokey<br />LicenseStatus: 1");
		// The key from the answer is stored, and the screen ends with OK.
		assertEquals("prokey", app().getKey());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}
}
