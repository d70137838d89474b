/*
 * Starts OpenVpnService for one profile: the service intent carries the profile's UUID as a string
 * under EXTRA_PROFILE_UUID, and ProfileManager records the profile as the connected one before the
 * start.
 */
package com.alviza.openvpn.core;

import android.content.Context;
import android.content.Intent;

import com.alviza.openvpn.VpnProfile;

public class VPNLaunchHelper {

	public static final String EXTRA_PROFILE_UUID = "com.alviza.openvpn.profileUUID";

	/** Starts OpenVpnService on the profile, which ProfileManager must hold. */
	public static void startOpenVpn(VpnProfile profile, Context context) {
		Intent intent = new Intent(context, OpenVpnService.class);
		intent.putExtra(EXTRA_PROFILE_UUID, profile.getUUID().toString());
		ProfileManager.setConnectedVpnProfile(context, profile);
		context.startService(intent);
	}
}
