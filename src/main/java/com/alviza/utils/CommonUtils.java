package com.alviza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Patterns;
import android.widget.EditText;

import com.alviza.openvpn.R;
import com.alviza.openvpn.VpnProfile;
import com.alviza.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CommonUtils {

	/** The app's private directory for the downloaded VPN config, with a trailing "/". */
	public static String getConfigDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/** Appends " (2)", " (3)" … to the profile's name until no saved profile has it. */
	public static void setUniqueProfileName(Context context, ProfileManager pm, VpnProfile vp) {
		String base = vp.getName();
		String name = base;
		for (int i = 2; nameTaken(pm, vp, name); i++)
			name = base + " (" + i + ")";
		vp.mName = name;
	}

	private static boolean nameTaken(ProfileManager pm, VpnProfile vp, String name) {
		for (VpnProfile other : pm.getProfiles())
			if (other != vp && name.equals(other.getName()))
				return true;
		return false;
	}

	public static void showDialog(Context context, String title, String message, int icon) {
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle(title);
		d.setMessage(message);
		d.setIcon(icon);
		d.setPositiveButton(android.R.string.ok, null);
		d.show();
	}

	/** False, with the reason as the field's error, when the e-mail is empty or not an address. */
	public static boolean checkEmail(EditText field, String email) {
		if (email.isEmpty())
			field.setError(field.getContext().getString(R.string.error_field_required));
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			field.setError(field.getContext().getString(R.string.error_invalid_email));
		else
			return true;
		return false;
	}

	public static String embedFile(String filename) throws IOException {
		return embedFile(filename, false);
	}

	/**
	 * The file's content behind VpnProfile.INLINE_TAG, base64 when binary. Null and content that
	 * is already inline come back as they are.
	 */
	public static String embedFile(String filename, boolean binary) throws IOException {
		if (filename == null || filename.startsWith(VpnProfile.INLINE_TAG))
			return filename;
		InputStream in = new FileInputStream(new File(filename));
		byte[] data;
		try {
			data = in.readAllBytes();
		} finally {
			in.close();
		}
		if (binary)
			return VpnProfile.INLINE_TAG + VpnProfile.BASE64_TAG + Base64.encodeToString(data, Base64.DEFAULT);
		return VpnProfile.INLINE_TAG + new String(data, StandardCharsets.UTF_8);
	}
}
