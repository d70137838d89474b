/*
 * Turns OpenVPN config text into a VpnProfile in two steps, so parseConfig must run before
 * convertProfile. parseConfig tokenizes each line and records it both in file order and grouped by
 * directive name. convertProfile then takes the known directives from the groups into profile
 * fields and writes every other line back as text. An inline block is read whole and kept as a
 * single argument starting with VpnProfile.INLINE_TAG, a form that VpnProfile and convertProfile
 * both recognise. Bad quoting, a missing closing tag or a missing argument raises
 * ConfigParseError.
 */
package com.alviza.openvpn.core;

import com.alviza.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads an OpenVPN config: one directive a line with its arguments (double quotes group an
 * argument, a backslash escapes the next character), comments after # or ;, and inline files as
 * {@code <ca>...</ca>} blocks.
 */
public class ConfigParser {

	public static class ConfigParseError extends Exception {
		private static final long serialVersionUID = 1L;

		public ConfigParseError(String msg) {
			super(msg);
		}
	}

	/** Directive name to each line's arguments, the name first, in the order they came. */
	private final HashMap<String, Vector<Vector<String>>> options = new HashMap<String, Vector<Vector<String>>>();
	/**
	 * Every parsed line in file order; convertProfile walks it to keep the other directives in
	 * their original order.
	 */
	private final Vector<Vector<String>> lines = new Vector<Vector<String>>();

	public void parseConfig(Reader reader) throws IOException, ConfigParseError {
		BufferedReader br = new BufferedReader(reader);
		String line;
		while ((line = br.readLine()) != null) {
			Vector<String> args = parseLine(line);
			if (args.isEmpty())
				continue;
			String name = args.get(0);
			// A leading "--" is dropped, so the command-line form "--remote" is stored under
			// "remote".
			if (name.startsWith("--"))
				args.set(0, name = name.substring(2));
			// A lone token such as "<ca>" opens an inline block and becomes ["ca", INLINE_TAG +
			// content], the same shape as "ca file".
			if (name.startsWith("<") && name.endsWith(">") && args.size() == 1) {
				name = name.substring(1, name.length() - 1);
				args.set(0, name);
				args.add(VpnProfile.INLINE_TAG + readInline(br, name));
			}
			lines.add(args);
			// The same argument vector goes into both structures, grouped here by name so first()
			// can find a directive's first occurrence.
			if (!options.containsKey(name))
				options.put(name, new Vector<Vector<String>>());
			options.get(name).add(args);
		}
	}

	private String readInline(BufferedReader br, String name) throws IOException, ConfigParseError {
		StringBuilder data = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// The closing tag matches after trimming, so it may be indented; lines inside keep
			// their whitespace and each gets a newline, so lines A and B give "A\nB\n".
			if (line.trim().equals("</" + name + ">"))
				return data.toString();
			data.append(line).append('\n');
		}
		throw new ConfigParseError("No closing tag </" + name + "> found");
	}

	private Vector<String> parseLine(String line) throws ConfigParseError {
		Vector<String> args = new Vector<String>();
		StringBuilder arg = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A backslash takes the next character literally, even a quote, space or #; a
			// backslash that ends the line falls through to the last branch and is kept as an
			// ordinary character.
			if (c == '\\' && i + 1 < line.length()) {
				if (arg == null)
					arg = new StringBuilder();
				arg.append(line.charAt(++i));
			} else if (c == '"') {
				// A quote starts an argument even when nothing follows, so "" yields an empty
				// argument.
				if (arg == null)
					arg = new StringBuilder();
				quoted = !quoted;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (arg != null)
					args.add(arg.toString());
				arg = null;
			} else if (!quoted && (c == '#' || c == ';') && arg == null) {
				break;
			} else {
				if (arg == null)
					arg = new StringBuilder();
				arg.append(c);
			}
		}
		if (quoted)
			throw new ConfigParseError("Unterminated quote in: " + line);
		if (arg != null)
			args.add(arg.toString());
		return args;
	}

	/**
	 * The profile: the first remote with its port and protocol, the certificate and key files,
	 * auth-user-pass, and every other directive as a line of its own. Management directives are
	 * left out, since the engine's service sets its own.
	 */
	public VpnProfile convertProfile() throws ConfigParseError {
		VpnProfile np = new VpnProfile("converted Profile");
		// Only the first remote is read, and the loop below skips every remote line, so later
		// remotes are dropped.
		Vector<String> remote = first("remote");
		if (remote != null) {
			if (remote.size() < 2)
				throw new ConfigParseError("remote needs a host");
			np.mServerName = remote.get(1);
			if (remote.size() > 2)
				np.mServerPort = remote.get(2);
			if (remote.size() > 3)
				np.mProto = remote.get(3);
		}
		np.mCaFilename = file("ca");
		np.mClientCertFilename = file("cert");
		np.mClientKeyFilename = file("key");
		np.mTLSAuthFilename = file("tls-auth");
		// The third argument of tls-auth is the key direction: "tls-auth ta.key 1" gives file
		// ta.key and direction 1.
		Vector<String> tlsAuth = first("tls-auth");
		if (tlsAuth != null && tlsAuth.size() > 2)
			np.mTLSAuthDirection = tlsAuth.get(2);
		np.mPKCS12Filename = file("pkcs12");
		np.mAuthUserPass = options.containsKey("auth-user-pass");
		for (Vector<String> args : lines) {
			String name = args.get(0);
			// Lines already held in profile fields, and every management directive, are skipped so
			// getConfigFile does not write them twice.
			if (name.equals("remote") || name.equals("ca") || name.equals("cert") || name.equals("key")
					|| name.equals("tls-auth") || name.equals("pkcs12") || name.equals("auth-user-pass")
					|| name.startsWith("management"))
				continue;
			if (args.size() == 2 && args.get(1).startsWith(VpnProfile.INLINE_TAG)) {
				// Other inline blocks, such as <extra-certs>, are rebuilt as blocks; readInline
				// already ended the content with a newline, so "A\n" gives
				// "<extra-certs>\nA\n</extra-certs>".
				np.mCustomLines.add("<" + name + ">\n" + args.get(1).substring(VpnProfile.INLINE_TAG.length()) + "</" + name + ">");
				continue;
			}
			StringBuilder line = new StringBuilder();
			for (String arg : args) {
				if (line.length() > 0)
					line.append(' ');
				// Arguments are re-quoted so the written line parses back into the same tokens.
				line.append(quote(arg));
			}
			np.mCustomLines.add(line.toString());
		}
		return np;
	}

	private Vector<String> first(String name) {
		// Null when the directive never appeared; otherwise the tokens of its first occurrence,
		// name included.
		return options.containsKey(name) ? options.get(name).get(0) : null;
	}

	private String file(String name) throws ConfigParseError {
		Vector<String> args = first(name);
		if (args == null)
			return null;
		// A directive that appears with no file, such as a bare "ca", is an error rather than a
		// null file.
		if (args.size() < 2)
			throw new ConfigParseError(name + " needs a file");
		return args.get(1);
	}

	private static String quote(String arg) {
		// A token with no whitespace, quotes, backslashes, # or ; stays bare; any other, such as
		// my file, is wrapped in quotes with \ and " escaped, and an empty token becomes "".
		if (!arg.isEmpty() && arg.matches("[^\\s\"\\\\#;]+"))
			return arg;
		return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
