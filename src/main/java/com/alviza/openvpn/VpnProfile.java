package com.alviza.openvpn;

import android.content.Context;

import java.io.Serializable;
import java.util.UUID;
import java.util.Vector;

/**
 * One VPN connection as the engine runs it. Certificate and key fields hold either a file path or,
 * after CommonUtils.embedFile, the file's content behind INLINE_TAG.
 */
public class VpnProfile implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String INLINE_TAG = "[[INLINE]]";
	public static final String BASE64_TAG = "[[BASE64]]";

	private UUID mUuid = UUID.randomUUID();
	public String mName;
	public String mServerName;
	public String mServerPort = "1194";
	public String mProto;
	public String mCaFilename;
	public String mClientCertFilename;
	public String mClientKeyFilename;
	public String mTLSAuthFilename;
	public String mTLSAuthDirection;
	public String mPKCS12Filename;
	public boolean mAuthUserPass;
	public String mUsername;
	public String mPassword;
	/** The config's other directives, one per line, passed to the engine as they are. */
	public Vector<String> mCustomLines = new Vector<String>();

	public VpnProfile(String name) {
		mName = name;
	}

	public UUID getUUID() {
		return mUuid;
	}

	public String getName() {
		return mName;
	}

	/**
	 * @return R.string.no_error_found when the engine can run this profile, else the error's string.
	 */
	public int checkProfile(Context context) {
		if (mServerName == null || mServerName.isEmpty())
			return R.string.remote_warning;
		if (mCaFilename == null && mPKCS12Filename == null)
			return R.string.no_certificate;
		return R.string.no_error_found;
	}

	/**
	 * The engine's config: the profile's directives with every file inline and a management
	 * interface that connects to 127.0.0.1 on the given port.
	 */
	public String getConfigFile(int managementPort) {
		StringBuilder cfg = new StringBuilder();
		for (String line : mCustomLines)
			cfg.append(line).append('\n');
		cfg.append("remote ").append(mServerName).append(' ').append(mServerPort);
		if (mProto != null)
			cfg.append(' ').append(mProto);
		cfg.append('\n');
		appendFile(cfg, "ca", mCaFilename);
		appendFile(cfg, "cert", mClientCertFilename);
		appendFile(cfg, "key", mClientKeyFilename);
		appendFile(cfg, "tls-auth", mTLSAuthFilename);
		if (mTLSAuthFilename != null && mTLSAuthDirection != null)
			cfg.append("key-direction ").append(mTLSAuthDirection).append('\n');
		appendFile(cfg, "pkcs12", mPKCS12Filename);
		if (mAuthUserPass)
			cfg.append("auth-user-pass\n");
		cfg.append("management 127.0.0.1 ").append(managementPort).append('\n');
		cfg.append("management-client\nmanagement-query-passwords\nmanagement-hold\n");
		return cfg.toString();
	}

	private static void appendFile(StringBuilder cfg, String directive, String file) {
		if (file == null)
			return;
		if (file.startsWith(INLINE_TAG)) {
			String data = file.substring(INLINE_TAG.length());
			if (data.startsWith(BASE64_TAG))
				data = data.substring(BASE64_TAG.length());
			cfg.append('<').append(directive).append(">\n").append(data);
			if (!data.endsWith("\n"))
				cfg.append('\n');
			cfg.append("</").append(directive).append(">\n");
		} else {
			cfg.append(directive).append(' ').append(file).append('\n');
		}
	}
}
