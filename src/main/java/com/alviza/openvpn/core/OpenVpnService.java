/*
 * A start command looks up a saved profile by the UUID extra and stops any running session. It
 * then writes the profile's config, with a management port, to the cache directory and launches
 * the engine binary on it. The new process and the socket go to a fresh OpenVpnManagementThread.
 * Only the latest session is kept in mManagement, which bound clients reach through getManagement
 * and onDestroy stops. A failure while starting is reported as NOPROCESS with the exception's
 * message.
 */
package com.alviza.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alviza.openvpn.R;
import com.alviza.openvpn.VpnProfile;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Runs the OpenVPN engine on a profile's config and drives it through OpenVpnManagementThread.
 * Bound with START_SERVICE_ACTION it hands out a LocalBinder; bound as a VpnService it is the
 * system's.
 */
public class OpenVpnService extends VpnService {

	private static final String TAG = "OpenVpnService";
	public static final String START_SERVICE_ACTION = "com.alviza.openvpn.START_SERVICE";
	public static final String OPENVPN_BINARY = "/usr/sbin/openvpn";

	private final IBinder mBinder = new LocalBinder();
	private OpenVpnManagementThread mManagement;

	public class LocalBinder extends Binder {
		public OpenVpnService getService() {
			return OpenVpnService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Any other bind intent, including the system's, gets VpnService's own binder.
		if (intent != null && START_SERVICE_ACTION.equals(intent.getAction()))
			return mBinder;
		return super.onBind(intent);
	}

	public OpenVpnManagementThread getManagement() {
		return mManagement;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VpnProfile profile = intent == null ? null
				: ProfileManager.getInstance(this).get(intent.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID));
		// A null intent, or a UUID no saved profile has, starts nothing.
		if (profile == null)
			return START_NOT_STICKY;
		// The old session is asked to stop before the new one replaces it in mManagement.
		if (mManagement != null)
			mManagement.stopVPN();
		try {
			// Port 0 picks a free port, bound to loopback with a backlog of 1; that port goes into
			// the config's management line.
			ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			File config = new File(getCacheDir(), profile.getUUID() + ".conf");
			FileWriter out = new FileWriter(config);
			out.write(profile.getConfigFile(socket.getLocalPort()));
			out.close();
			// The engine's output and errors go together into one log file in the cache directory.
			Process process = new ProcessBuilder(OPENVPN_BINARY, "--config", config.getAbsolutePath())
					.redirectErrorStream(true).redirectOutput(new File(getCacheDir(), "openvpn.log")).start();
			mManagement = new OpenVpnManagementThread(profile, socket, process);
			mManagement.start();
		} catch (Exception e) {
			Log.e(TAG, "Starting OpenVPN failed", e);
			OpenVPN.updateStateString("NOPROCESS", e.getMessage(), R.string.state_noprocess,
					OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mManagement != null)
			mManagement.stopVPN();
		super.onDestroy();
	}
}
