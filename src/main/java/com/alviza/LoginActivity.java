/*
 * Validates the password and e-mail on the UI thread, then posts them with the app's stored key to
 * the login endpoint from a background AsyncTask. The reply is split on "<br />" and searched for
 * a "Key: " field. When no key is found, the status view shows either the text after "Error: " or
 * a no-connection message. The sign-in button stays disabled from submit until the reply arrives,
 * so this screen runs one request at a time.
 */
package com.alviza;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alviza.openvpn.R;
import com.alviza.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Pro sign-in. A "Key: …" answer stores the key and finishes with RESULT_OK, so the main screen
 * reloads with the pro licence; an "Error: …" answer shows on the form.
 */
public class LoginActivity extends Activity {

	public static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * The application object supplies the key sent with each login and stores the new key a
	 * successful reply carries.
	 */
	private AlviZaApp alviZaApp;
	private EditText mEmailView;
	private EditText mPasswordView;
	private TextView mStatusView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		alviZaApp = (AlviZaApp) getApplicationContext();
		mEmailView = findViewById(R.id.email);
		mPasswordView = findViewById(R.id.password);
		mStatusView = findViewById(R.id.login_status_message);
		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				attemptLogin();
			}
		});
	}

	private void attemptLogin() {
		// Errors from an earlier attempt are cleared first so only this attempt's problems show.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		String email = mEmailView.getText().toString().trim();
		// The password is not trimmed, so leading and trailing spaces count toward its length and
		// are sent as typed.
		String password = mPasswordView.getText().toString();

		// The password is checked before the e-mail: it must be non-empty and then at least 4
		// characters, so "abc" fails the second check.
		if (password.isEmpty()) {
			mPasswordView.setError(getString(R.string.error_field_required));
			return;
		}
		if (password.length() < 4) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			return;
		}
		if (!CommonUtils.checkEmail(mEmailView, email))
			return;
		mStatusView.setText(R.string.login_progress_signing_in);
		// The button stays disabled until onPostExecute re-enables it, so a second tap cannot
		// start a parallel sign-in.
		findViewById(R.id.sign_in_button).setEnabled(false);
		new SignIn().execute(email, password);
	}

	/**
	 * credentials[0] is the e-mail and credentials[1] the password, in the order attemptLogin
	 * passes them to execute.
	 */
	private class SignIn extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... credentials) {
			HttpParams httpParameters = new BasicHttpParams();
			// Connect timeout 3 s, read timeout 30 s.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			try {
				HttpPost httppost = new HttpPost("https://api.vendor.example/?cmd=LOGIN&ver=" + AlviZaApp.APP_VERSION + "&device=1&systamp=Android,anduser,mobilebox");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("email", credentials[0]));
				nameValuePairs.add(new BasicNameValuePair("password", credentials[1]));
				nameValuePairs.add(new BasicNameValuePair("key", alviZaApp.getKey()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// The whole response body is returned as text; an HTTP error status does not throw
				// here, so its body is returned too.
				return EntityUtils.toString(httpclient.execute(httppost).getEntity());
			} catch (Exception e) {
				Log.e(TAG, "Error in sign-in : " + e.getMessage());
				// A failure is turned into the same "Error: " form the server uses, so
				// onPostExecute shows the exception message to the user.
				return "Error: " + e.getMessage();
			} finally {
				// Runs on both paths so this one-off client's connections are released.
				httpclient.getConnectionManager().shutdown();
			}
		}

		protected void onPostExecute(String ret) {
			findViewById(R.id.sign_in_button).setEnabled(true);
			// For example, "Status: ok<br />Key: abc123" splits into two fields, and the second
			// stores the key "abc123".
			for (String field : ret.split("<br />")) {
				if (field.startsWith("Key: ")) {
					alviZaApp.setKey(field.substring("Key: ".length()));
					setResult(RESULT_OK);
					finish();
					return;
				}
			}
			// The "Error: " prefix is tested on the whole reply, not per field; any other reply
			// without a key counts as no connection.
			mStatusView.setText(ret.startsWith("Error: ") ? ret.substring("Error: ".length()) : getString(R.string.no_connection));
		}
	}
}
