/*
 * Keeps the saved profiles in a map keyed by UUID string, loaded once on the first getInstance
 * call. addProfile changes only the map. saveProfile writes one profile's serialized file and
 * saveProfileList writes the set of keys, so a new profile needs both saves to come back after a
 * restart. A profile whose file cannot be read is logged and skipped. The last connected profile
 * is kept in the default preferences, not in VPNList.
 */
package com.alviza.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alviza.openvpn.VpnProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The saved profiles: each one in the app's private files as UUID.vp, their list in the
 * "VPNList" preferences, and the connected one under "lastConnectedProfile".
 */
public class ProfileManager {

	private static final String TAG = "ProfileManager";
	private static final String PREFS_NAME = "VPNList";
	private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
	/**
	 * Created by the first getInstance call, whose context is the one the list is loaded from.
	 */
	private static ProfileManager instance;

	private final HashMap<String, VpnProfile> profiles = new HashMap<String, VpnProfile>();

	/**
	 * Synchronized so concurrent first calls create and load only one instance.
	 */
	public synchronized static ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager();
			instance.loadVPNList(context);
		}
		return instance;
	}

	private void loadVPNList(Context context) {
		// A missing set gives an empty one, so a fresh install starts with no profiles.
		Set<String> uuids = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getStringSet("vpnlist", new HashSet<String>());
		for (String uuid : uuids) {
			try {
				ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
				VpnProfile vp = (VpnProfile) in.readObject();
				in.close();
				profiles.put(uuid, vp);
			} catch (Exception e) {
				Log.e(TAG, "Loading profile " + uuid + " failed", e);
			}
		}
	}

	public Collection<VpnProfile> getProfiles() {
		// The map's live values view, so later addProfile calls show up in it.
		return profiles.values();
	}

	public VpnProfile get(String uuid) {
		return profiles.get(uuid);
	}

	public void addProfile(VpnProfile profile) {
		profiles.put(profile.getUUID().toString(), profile);
	}

	public void saveProfile(Context context, VpnProfile profile) {
		try {
			// The file name, UUID plus .vp, is the one loadVPNList opens, and MODE_PRIVATE
			// replaces any earlier file.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID().toString() + ".vp", Context.MODE_PRIVATE));
			out.writeObject(profile);
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "Saving profile " + profile.getName() + " failed", e);
		}
	}

	public void saveProfileList(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// A copy of the current keys, so later map changes do not alter what was stored.
		editor.putStringSet("vpnlist", new HashSet<String>(profiles.keySet()));
		editor.commit();
	}

	public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_CONNECTED_PROFILE, profile.getUUID().toString()).commit();
	}

	public static void setConnectedVpnProfileDisconnected(Context context) {
		// Storing null removes the entry.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_CONNECTED_PROFILE, null).commit();
	}
}
