/*
 * Decides reachability in two steps: an active, connected network, then any HTTP answer from the
 * given URL. Checks queue on one shared background thread, and each result is posted back to the
 * UI thread of the activity that asked. handleInternetConnection opens this waiting screen after a
 * failed check. The screen then rechecks every three seconds and finishes with RESULT_OK once the
 * URL answers. The static sWaiting flag is set when the screen is launched and cleared in finish,
 * so a second waiting screen cannot open while one is up.
 */
package com.alviza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.alviza.openvpn.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The internet check, and the screen that waits for the internet to come back. The check runs off
 * the UI thread, one at a time, and calls back on the UI thread in the order it was asked.
 */
public class NetworkConnectivity extends Activity {

	public static final String TAG = NetworkConnectivity.class.getSimpleName();
	public static final String EXTRA_CHECK_URL = "com.alviza.checkUrl";
	/** Request code of this screen, as MainActivity's onActivityResult expects it. */
	public static final int REQUEST_WAIT_FOR_CONNECTION = 2;
	private static final int RECHECK_DELAY_MS = 3000;

	/**
	 * One thread serves every caller, so concurrent requests wait their turn instead of running
	 * side by side.
	 */
	private static final ExecutorService sChecker = Executors.newSingleThreadExecutor();
	/**
	 * Read and written only in UI-thread callbacks and in finish.
	 */
	private static boolean sWaiting = false;

	public interface ConnectivityCallBack {
		void connectivityCheckFinished(boolean hasInternet);
	}

	/**
	 * Main-looper handler that schedules the delayed rechecks.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mUrl;

	/**
	 * Calls back with the result; without internet it first opens this screen for
	 * REQUEST_WAIT_FOR_CONNECTION, unless it is already open.
	 */
	public static void handleInternetConnection(final Activity activity, final String url, final ConnectivityCallBack callBack) {
		checkInternetConnection(activity, url, new ConnectivityCallBack() {
			@Override
			public void connectivityCheckFinished(boolean hasInternet) {
				if (!hasInternet && !sWaiting) {
					sWaiting = true;
					Intent intent = new Intent(activity, NetworkConnectivity.class);
					intent.putExtra(EXTRA_CHECK_URL, url);
					activity.startActivityForResult(intent, REQUEST_WAIT_FOR_CONNECTION);
				}
				// The caller is told the result even when the waiting screen was just opened, so
				// it learns of the failure at once.
				callBack.connectivityCheckFinished(hasInternet);
			}
		});
	}

	private static void checkInternetConnection(final Activity activity, final String url, final ConnectivityCallBack callBack) {
		sChecker.execute(new Runnable() {
			public void run() {
				final boolean hasInternet = hasInternet(activity, url);
				// The result goes to the UI thread of the activity passed in, so callbacks may
				// touch its views.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						callBack.connectivityCheckFinished(hasInternet);
					}
				});
			}
		});
	}

	/** True when the device has an active network and the URL answers at all. */
	private static boolean hasInternet(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, or one not yet connected, the check fails at once without any
		// HTTP request.
		if (info == null || !info.isConnected())
			return false;
		HttpParams httpParameters = new BasicHttpParams();
		// A single check can take up to 5 s to connect plus 5 s waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		try {
			// Any HTTP response, even an error status, counts as internet; only an exception
			// counts as none.
			httpclient.execute(new HttpGet(url));
			return true;
		} catch (Exception e) {
			Log.v(TAG, "No answer from " + url + " : " + e.getMessage());
			return false;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_connectivity);
		// The URL comes from the intent that handleInternetConnection built.
		mUrl = getIntent().getStringExtra(EXTRA_CHECK_URL);
		findViewById(R.id.btnOpenNetworkSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		recheck();
	}

	private void recheck() {
		checkInternetConnection(this, mUrl, new ConnectivityCallBack() {
			@Override
			public void connectivityCheckFinished(boolean hasInternet) {
				// A result that arrives while the screen is finishing is dropped, which also ends
				// the recheck loop.
				if (isFinishing())
					return;
				if (hasInternet) {
					setResult(RESULT_OK);
					finish();
				} else {
					// The next check is scheduled 3 s after this one returned, so without a
					// network a round takes 3 s plus the check's own time.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							recheck();
						}
					}, RECHECK_DELAY_MS);
				}
			}
		});
	}

	@Override
	public void finish() {
		// Cleared on every way out, success or the user leaving, so the next failed check can open
		// the screen again.
		sWaiting = false;
		super.finish();
	}
}
