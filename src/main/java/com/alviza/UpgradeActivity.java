/*
 * Shows the upgrade screen and, when the continue button is tapped, acts on the checked payment
 * option. Google Play opens the in-app billing activity, and the other three options open a web
 * page through an ACTION_VIEW intent, which usually shows in the browser.
 */
package com.alviza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.alviza.openvpn.R;

public class UpgradeActivity extends Activity {

	public static final String TAG = UpgradeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upgrade_activity);


		// The layout must contain this button, because findViewById returns null for a missing id
		// and the call would throw NullPointerException.
		findViewById(R.id.buttonContinuePayment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				continuePayment();
			}
		});
	}

	private void continuePayment() {
        Intent i;        
		RadioGroup radioGroup = findViewById(R.id.radioGroupPaymentOption);
		// Returns -1 when no option is checked; that matches no case, so the tap does nothing.
		int id = radioGroup.getCheckedRadioButtonId();
		switch(id) {
		case R.id.radioGooglePlay:
			i = new Intent(this, InAppBillingActivity.class);
			// FORWARD_RESULT sends the billing activity's result to whichever activity started
			// this one with startActivityForResult, not to this activity.
			i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			
			startActivity(i);
			break;

		case R.id.radioCreditCard:
	        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vpnservice.example/upgrade-android-cc"));  
	        startActivity(i);
			break;
		case R.id.radioPhoneSMS:
	        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vpnservice.example/upgrade-android-phone"));  
	        startActivity(i);
			break;
		case R.id.radioOtherPayment:
	        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vpnservice.example/upgrade-android"));  
	        startActivity(i);
			break;
		}
	}


}
