/*
 * Checkout reads the trimmed e-mail and the checked radio button, maps the button to a plan SKU,
 * and hands both to PlayBilling, whose listener alone decides whether the screen closes.
 */
package com.alviza;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alviza.billing.PlayBilling;
import com.alviza.openvpn.R;
import com.alviza.utils.CommonUtils;

/**
 * Buys a pro plan through Google Play: the plan, the buyer's e-mail, and Checkout. A paid
 * purchase finishes the screen with RESULT_OK; otherwise the payment message shows.
 */
public class InAppBillingActivity extends Activity {

	public static final String TAG = InAppBillingActivity.class.getSimpleName();

	private final PlayBilling mBilling = new PlayBilling();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inappbilling_activity);
		findViewById(R.id.buttonCheckout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				checkout();
			}
		});
	}

	private void checkout() {
		EditText editEmail = findViewById(R.id.editEmail);
		String email = editEmail.getText().toString().trim();
		// Nothing is bought when CommonUtils.checkEmail rejects the trimmed address; the method
		// just returns.
		if (!CommonUtils.checkEmail(editEmail, email))
			return;
		String sku;
		switch (((RadioGroup) findViewById(R.id.radioGroupPaymentMethod)).getCheckedRadioButtonId()) {
		case R.id.radioThreeMonths:
			sku = "pro_three_months";
			break;
		case R.id.radioOneDay:
			sku = "pro_one_day";
			break;
		// Any other id falls back to the one-year plan, including -1, which RadioGroup returns
		// when no button is checked.
		default:
			sku = "pro_one_year";
		}
		// The listener runs when PlayBilling reports back; only paid == true closes the screen, so
		// any unpaid result leaves the form open for another try.
		mBilling.purchase(sku, email, new PlayBilling.PurchaseListener() {
			public void onPurchaseFinished(boolean paid, String sku) {
				Log.v(TAG, "Purchase of " + sku + " paid : " + paid);
				if (paid) {
					setResult(RESULT_OK);
					finish();
				} else {
					CommonUtils.showDialog(InAppBillingActivity.this, getString(R.string.payment_problem), getString(R.string.payment_error), 0);
				}
			}
		});
	}
}
