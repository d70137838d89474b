/*
 * Runs one engine session from launch to exit. It waits up to 30 s for the engine to connect to
 * the loopback server socket, then turns on state reports, releases the hold, and reads the
 * management output line by line. >STATE lines become OpenVPN state updates, the password query is
 * answered from the profile, and a verification failure becomes AUTH_FAILED. When the stream ends
 * it waits for the process and reports CONNERROR only if the session never connected, reported no
 * auth failure and was not stopped. NOPROCESS always follows. All writes go through the
 * synchronized managementCommand, so stopVPN can send commands from another thread.
 */
package com.alviza.openvpn.core;

import android.util.Log;

import com.alviza.openvpn.R;
import com.alviza.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Talks to one engine process over its management interface: releases its hold, answers its
 * password query with the profile's user and password, and turns what it reports into OpenVPN
 * states until the process ends.
 */
public class OpenVpnManagementThread extends Thread {

	private static final String TAG = "OpenVPNManagement";

	private final VpnProfile mProfile;
	private final ServerSocket mServerSocket;
	private final Process mProcess;
	private OutputStream mOut;
	/**
	 * Set once CONNECTED is seen, so a later exit is not reported as a connection error.
	 */
	private boolean mConnected;
	/**
	 * Set on a verification failure so the exit that follows is not also reported as CONNERROR.
	 */
	private boolean mErrorReported;
	/**
	 * Volatile because stopVPN sets it on another thread and run reads it at the end.
	 */
	private volatile boolean mStopped;

	public OpenVpnManagementThread(VpnProfile profile, ServerSocket serverSocket, Process process) {
		mProfile = profile;
		mServerSocket = serverSocket;
		mProcess = process;
	}

	@Override
	public void run() {
		OpenVPN.updateStateString("CONNECTING", "", R.string.state_connecting,
				OpenVPN.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
		// An engine that ends before it connects to the management interface ends the wait too.
		new Thread() {
			public void run() {
				try {
					mProcess.waitFor();
					// Closing the socket makes a pending accept throw, so run moves on to waitFor
					// instead of sitting out the 30 s timeout.
					mServerSocket.close();
				} catch (Exception e) {
					Log.e(TAG, "Waiting for OpenVPN failed", e);
				}
			}
		}.start();
		try {
			// If no connection arrives within 30 s, accept throws SocketTimeoutException, an
			// IOException, and the thread goes on to wait for the process.
			mServerSocket.setSoTimeout(30000);
			Socket socket = mServerSocket.accept();
			// Only one management client is expected, so the listening socket is closed at once.
			mServerSocket.close();
			// mOut is set under the same lock managementCommand uses, so a command from stopVPN
			// sees either null or a ready stream.
			synchronized (this) {
				mOut = socket.getOutputStream();
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// "state on" makes the engine send >STATE lines, and "hold release" lets it start,
			// since the generated config tells it to hold.
			managementCommand("state on\n");
			managementCommand("hold release\n");
			String line;
			while ((line = in.readLine()) != null)
				processLine(line);
		} catch (IOException e) {
			Log.e(TAG, "Management connection ended", e);
		}
		try {
			// Blocks until the engine exits so that its exit code can go into the report.
			mProcess.waitFor();
		} catch (InterruptedException e) {
			mProcess.destroy();
		}
		if (!mConnected && !mErrorReported && !mStopped)
			OpenVPN.updateStateString("CONNERROR", "OpenVPN exited with " + mProcess.exitValue(), R.string.state_conn_error,
					OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED);
		// NOPROCESS is always the last state this thread reports.
		OpenVPN.updateStateString("NOPROCESS", "", R.string.state_noprocess, OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED);
	}

	void processLine(String line) {
		Log.v(TAG, line);
		if (line.startsWith(">STATE:")) {
			// >STATE:time,NAME,description,…
			String[] parts = line.substring(7).split(",", 4);
			if (parts.length > 2)
				processState(parts[1], parts[2]);
		} else if (line.startsWith(">PASSWORD:Verification Failed")) {
			mErrorReported = true;
			OpenVPN.updateStateString("AUTH_FAILED", line, R.string.state_auth_failed, OpenVPN.ConnectionStatus.LEVEL_AUTH_FAILED);
		} else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
			// Both values are quoted and escaped, and a null username or password is sent as an
			// empty string.
			managementCommand("username 'Auth' " + quote(mProfile.mUsername) + "\n");
			managementCommand("password 'Auth' " + quote(mProfile.mPassword) + "\n");
		}
	}

	private void processState(String state, String message) {
		if (state.equals("CONNECTED"))
			mConnected = true;
		OpenVPN.updateStateString(state, message, getLocalizedState(state), getLevel(state));
	}

	/**
	 * Any state name not listed falls back to unknown_state.
	 */
	static int getLocalizedState(String state) {
		if (state.equals("CONNECTING"))
			return R.string.state_connecting;
		else if (state.equals("WAIT"))
			return R.string.state_wait;
		else if (state.equals("AUTH"))
			return R.string.state_auth;
		else if (state.equals("GET_CONFIG"))
			return R.string.state_get_config;
		else if (state.equals("ASSIGN_IP"))
			return R.string.state_assign_ip;
		else if (state.equals("ADD_ROUTES"))
			return R.string.state_add_routes;
		else if (state.equals("CONNECTED"))
			return R.string.state_connected;
		else if (state.equals("DISCONNECTED"))
			return R.string.state_disconnected;
		else if (state.equals("RECONNECTING"))
			return R.string.state_reconnecting;
		else if (state.equals("EXITING"))
			return R.string.state_exiting;
		else if (state.equals("RESOLVE"))
			return R.string.state_resolve;
		else if (state.equals("TCP_CONNECT"))
			return R.string.state_tcp_connect;
		return R.string.unknown_state;
	}

	private static OpenVPN.ConnectionStatus getLevel(String state) {
		if (state.equals("CONNECTED"))
			return OpenVPN.ConnectionStatus.LEVEL_CONNECTED;
		if (state.equals("EXITING") || state.equals("DISCONNECTED"))
			return OpenVPN.ConnectionStatus.LEVEL_NOTCONNECTED;
		if (state.equals("CONNECTING") || state.equals("WAIT") || state.equals("RESOLVE") || state.equals("TCP_CONNECT")
				|| state.equals("RECONNECTING"))
			return OpenVPN.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
		// Any other name, such as AUTH, GET_CONFIG, ASSIGN_IP or ADD_ROUTES, is treated as the
		// server having replied.
		return OpenVPN.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
	}

	private static String quote(String value) {
		return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
	}

	/**
	 * Returns false before the management connection exists or when the write fails.
	 */
	private synchronized boolean managementCommand(String cmd) {
		if (mOut == null)
			return false;
		try {
			mOut.write(cmd.getBytes(StandardCharsets.UTF_8));
			mOut.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Management command failed", e);
			return false;
		}
	}

	/** Asks the engine to end the connection; the thread reports the end, as no error. */
	public boolean stopVPN() {
		// Set before the signal so the exit that follows is not reported as an error.
		mStopped = true;
		boolean sent = managementCommand("signal SIGINT\n");
		// With no management connection yet, the process is killed instead of signalled.
		if (!sent)
			mProcess.destroy();
		return sent;
	}
}

