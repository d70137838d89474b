/*
 * Keeps the last reported VPN state in static fields and sends each update to the registered
 * listeners. Registration, removal and updates are all synchronized on the class, so each listener
 * gets the stored state once and then every later update in order. Callbacks run on the thread
 * that makes the update, while it holds the class lock.
 */
package com.alviza.openvpn.core;

import android.util.Log;

import com.alviza.openvpn.R;

import java.util.Vector;

/**
 * Process-wide VPN state. Every state update goes to each listener; a listener added later hears
 * the current state at once.
 */
public class OpenVPN {

	private static final String TAG = "OpenVPN";

	public enum ConnectionStatus {
		LEVEL_CONNECTED,
		LEVEL_VPNPAUSED,
		LEVEL_CONNECTING_SERVER_REPLIED,
		LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_NONETWORK,
		LEVEL_NOTCONNECTED,
		LEVEL_AUTH_FAILED,
		LEVEL_WAITING_FOR_USER_INPUT,
		UNKNOWN_LEVEL
	}

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
	}

	private static final Vector<StateListener> stateListener = new Vector<StateListener>();
	/**
	 * The starting state before any engine runs: no process, not connected.
	 */
	private static String mLaststate = "NOPROCESS";
	private static String mLaststatemsg = "";
	private static int mLastStateresid = R.string.state_noprocess;
	private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

	public synchronized static void addStateListener(StateListener sl) {
		// Adding a listener that is already registered does nothing, not even a replay.
		if (!stateListener.contains(sl)) {
			stateListener.add(sl);
			sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
		}
	}

	public synchronized static void removeStateListener(StateListener sl) {
		stateListener.remove(sl);
	}

	public synchronized static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
		mLaststate = state;
		mLaststatemsg = msg;
		mLastStateresid = resid;
		mLastLevel = level;
		// The loop runs over a copy, so a listener may remove itself during its callback without
		// disturbing the loop.
		for (StateListener sl : new Vector<StateListener>(stateListener))
			sl.updateState(state, msg, resid, level);
	}

	public static void logError(int resourceId) {
		Log.e(TAG, "error resource " + resourceId);
	}
}
