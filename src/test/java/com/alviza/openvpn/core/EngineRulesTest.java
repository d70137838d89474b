/*
 * Tests the VPN engine's rules without the app's screens. Config text is parsed into a profile and
 * written back with a given management port, and broken configs must throw. The profile check must
 * name the first thing missing, files are inlined, and saved names are made unique. The management
 * thread turns a process exit and management lines into states heard by listeners.
 */
package com.alviza.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alviza.openvpn.R;
import com.alviza.openvpn.VpnProfile;
import com.alviza.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

	/**
	 * Parses the text, then converts the result; a profile needs both steps.
	 */
	static VpnProfile parse(String config) throws Exception {
		ConfigParser cp = new ConfigParser();
		cp.parseConfig(new StringReader(config));
		return cp.convertProfile();
	}

	@Test
	public void parserReadsInlineBlocksQuotesAndComments() throws Exception {
		// The # line, the -- prefix, the text after ; and the second remote are all dropped. The
		// first remote gives the server, port and protocol.
		VpnProfile vp = parse("client\n# a comment\n--dev null ; trailing\nremote vpn.example 1195 udp\nremote other.example\n"
				+ "auth-user-pass\nverify-x509-name \"CN=a b\" name\nsetenv X a\\\"b\nmanagement 127.0.0.1 7505\n"
				+ "<ca>\nCA LINE 1\nCA LINE 2\n</ca>\n<tls-crypt>\nTC\n</tls-crypt>\n");
		assertEquals("vpn.example", vp.mServerName);
		assertEquals("1195", vp.mServerPort);
		assertEquals("udp", vp.mProto);
		assertTrue(vp.mAuthUserPass);
		assertEquals(VpnProfile.INLINE_TAG + "CA LINE 1\nCA LINE 2\n", vp.mCaFilename);
		// Options the parser doesn't map are kept as custom lines. The setenv value is quoted with
		// its quote escaped, and the tls-crypt block is kept whole.
		assertEquals(List.of("client", "dev null", "verify-x509-name \"CN=a b\" name", "setenv X \"a\\\"b\"", "<tls-crypt>\nTC\n</tls-crypt>"),
				new ArrayList<String>(vp.mCustomLines));
		String config = vp.getConfigFile(4000);
		assertTrue(config.contains("remote vpn.example 1195 udp\n<ca>\nCA LINE 1\nCA LINE 2\n</ca>\nauth-user-pass\n"));
		// The config's own management line is replaced: the 4000 passed to getConfigFile goes in
		// its place, followed by three more management options.
		assertTrue(config.endsWith("management 127.0.0.1 4000\nmanagement-client\nmanagement-query-passwords\nmanagement-hold\n"));
		assertFalse(config.contains("7505"));
	}

	@Test
	public void brokenConfigsThrowParseErrors() {
		// In order: an unclosed quote, an unclosed inline block, remote with no host, and ca with
		// no file.
		assertThrows(ConfigParser.ConfigParseError.class, () -> parse("remote \"vpn.example 1194\n"));
		assertThrows(ConfigParser.ConfigParseError.class, () -> parse("<ca>\nCA LINE\n"));
		assertThrows(ConfigParser.ConfigParseError.class, () -> parse("remote\n"));
		assertThrows(ConfigParser.ConfigParseError.class, () -> parse("ca\n"));
	}

	@Test
	public void checkProfileNamesWhatTheEngineLacks() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// A missing remote is reported even with a CA present. With a remote, either pkcs12 or ca
		// is enough to pass.
		assertEquals(R.string.remote_warning, parse("client\n<ca>\nX\n</ca>\n").checkProfile(context));
		assertEquals(R.string.no_certificate, parse("remote vpn.example\n").checkProfile(context));
		assertEquals(R.string.no_error_found, parse("remote vpn.example\npkcs12 id.p12\n").checkProfile(context));
		assertEquals(R.string.no_error_found, parse("remote vpn.example\nca ca.crt\n").checkProfile(context));
	}

	@Test
	public void embedFileInlinesTextAndBase64ForBinary() throws Exception {
		File file = File.createTempFile("client", ".p12");
		Files.write(file.toPath(), new byte[] { 'C', 'A', 0, (byte) 0xff });
		assertNull(CommonUtils.embedFile(null));
		assertEquals(VpnProfile.INLINE_TAG + "X", CommonUtils.embedFile(VpnProfile.INLINE_TAG + "X"));
		// The four bytes written above come back base64 encoded, with the newline that
		// Base64.DEFAULT adds.
		assertEquals(VpnProfile.INLINE_TAG + VpnProfile.BASE64_TAG + "Q0EA/w==\n", CommonUtils.embedFile(file.getPath(), true));
		VpnProfile vp = parse("remote vpn.example\n");
		vp.mPKCS12Filename = CommonUtils.embedFile(file.getPath(), true);
		// In the config, the body goes inside a pkcs12 block without the tags.
		assertTrue(vp.getConfigFile(1).contains("<pkcs12>\nQ0EA/w==\n</pkcs12>\n"));
	}

	@Test
	public void savedProfilesGetUniqueNames() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		ProfileManager pm = ProfileManager.getInstance(context);
		// Both parsed profiles start with the same name, so the second one, named after the first
		// is saved, gets (2).
		VpnProfile first = parse("remote a\n");
		CommonUtils.setUniqueProfileName(context, pm, first);
		pm.addProfile(first);
		VpnProfile second = parse("remote b\n");
		CommonUtils.setUniqueProfileName(context, pm, second);
		assertEquals(first.getName() + " (2)", second.getName());
	}

	@Test
	public void engineThatEndsUnconnectedIsAConnectionError() throws Exception {
		List<String> states = new ArrayList<String>();
		OpenVPN.StateListener listener = (state, msg, resid, level) -> states.add(state);
		OpenVPN.addStateListener(listener);
		try {
			// Port 0 lets the system pick a free port. The false command exits at once, so the
			// thread ends without a connection.
			java.net.ServerSocket socket = new java.net.ServerSocket(0);
			OpenVpnManagementThread management = new OpenVpnManagementThread(parse("remote a\n"), socket,
					new ProcessBuilder("false").start());
			management.start();
			management.join(10000);
			assertFalse(management.isAlive());
		} finally {
			OpenVPN.removeStateListener(listener);
		}
		// After the skipped first entry come CONNECTING, then CONNERROR as the process ended
		// unconnected, then NOPROCESS.
		assertEquals(List.of("CONNECTING", "CONNERROR", "NOPROCESS"), states.subList(1, states.size()));
	}

	@Test
	public void managementLinesBecomeStates() throws Exception {
		List<String> states = new ArrayList<String>();
		List<Integer> resids = new ArrayList<Integer>();
		OpenVPN.StateListener listener = (state, msg, resid, level) -> {
			states.add(state);
			resids.add(resid);
		};
		OpenVPN.addStateListener(listener);
		try {
			VpnProfile vp = parse("remote a\n");
			Process process = new ProcessBuilder("true").start();
			// The thread is never started; lines are fed straight to processLine.
			OpenVpnManagementThread management = new OpenVpnManagementThread(vp, new java.net.ServerSocket(), process);
			management.processLine(">STATE:1,CONNECTED,SUCCESS,10.0.0.2,127.0.0.1");
			management.processLine(">STATE:1,RECONNECTING,ping-restart");
			// An unknown state name passes through with unknown_state as its text resource. The
			// PASSWORD verification failure becomes AUTH_FAILED, and the LOG line adds no state.
			management.processLine(">STATE:1,FOO,");
			management.processLine(">PASSWORD:Verification Failed: 'Auth'");
			management.processLine(">LOG:ignored");
		} finally {
			OpenVPN.removeStateListener(listener);
		}
		// The first state is the current one, which a new listener hears at once.
		assertEquals(List.of("CONNECTED", "RECONNECTING", "FOO", "AUTH_FAILED"), states.subList(1, states.size()));
		assertEquals(List.of(R.string.state_connected, R.string.state_reconnecting, R.string.unknown_state, R.string.state_auth_failed),
				resids.subList(1, resids.size()));
	}
}
