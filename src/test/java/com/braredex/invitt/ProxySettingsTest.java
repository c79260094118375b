/*
 * Tests proxy reading against a registry file. registry() writes a properties file holding
 * ProxyEnable and ProxyServer under the Internet Settings key and points the registry library at
 * it through a system property, which tearDown clears. The tests cover parsing host:port strings,
 * whether single or per scheme, the enable flag, reading the configuration, and storing it as the
 * one proxy in the settings.
 */
package com.braredex.invitt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.evlaro.jndi.registry.demo.simple.WindowsRegistry;

public class ProxySettingsTest {
	private static final String KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

	private static void registry(String proxyServer) throws Exception {
		// The one-argument form writes a proxy that is switched on.
		registry("1", proxyServer);
	}

	private static void registry(String enable, String proxyServer) throws Exception {
		File file = File.createTempFile("registry", ".properties");
		Files.write(file.toPath(), (KEY + "\\ProxyEnable=" + enable + "\n" + KEY + "\\ProxyServer=" + proxyServer + "\n").getBytes("UTF-8"));
		System.setProperty("com.evlaro.jndi.registry.file", file.getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("com.evlaro.jndi.registry.file");
	}

	@Test
	public void proxyStringsGiveHostAndPortPerType() {
		assertEquals("proxy.example", ReadIEProxySettings.getProxyHost("proxy.example:3128"));
		assertEquals(3128, ReadIEProxySettings.getProxyPort("proxy.example:3128", 8080));
		String perType = "http=web.example:81;https=secure.example:443;socks=socks.example:1080";
		// In a per-type string the entries are split on ';' and picked by the name before '='.
		assertEquals("web.example:81", ReadIEProxySettings.getProxyHostAndPort(perType, "http"));
		assertEquals("secure.example", ReadIEProxySettings.getProxyHost(perType, "https"));
		assertEquals(1080, ReadIEProxySettings.getProxyPort(perType, "socks", 8080));
		// A type that is absent from the string gives null.
		assertNull(ReadIEProxySettings.getProxyHost("http=web.example:81", "socks"));
		assertEquals(1080, ExternalConfigExplorer.getProxyPort(perType, "socks", 8080));

		// A missing, non-numeric or empty port gives back the default passed in.
		assertEquals(8080, ReadIEProxySettings.getProxyPort("proxy.example", 8080));
		assertEquals(8080, ReadIEProxySettings.getProxyPort("proxy.example:abc", 8080));
		assertEquals(8080, ExternalConfigExplorer.getProxyPort("proxy.example:", 8080));

		// Only a Long 1 counts as enabled; an Integer 1, a String 1 or null do not.
		assertTrue(ReadIEProxySettings.usesProxy(Long.valueOf(1)));
		assertFalse(ReadIEProxySettings.usesProxy(Long.valueOf(0)));
		assertFalse(ReadIEProxySettings.usesProxy(Integer.valueOf(1)));
		assertFalse(ExternalConfigExplorer.usesProxy("1"));
		assertFalse(ExternalConfigExplorer.usesProxy(null));
	}

	@Test
	public void theProxyIsReadFromTheRegistry() throws Exception {
		registry("http=web.example:81;socks=socks.example:1080");
		// The library returns ProxyEnable as a Long, the type usesProxy accepts, and an absent
		// value as null.
		assertEquals(Long.valueOf(1), WindowsRegistry.lookup(KEY, "ProxyEnable"));
		assertNull(WindowsRegistry.lookup(KEY, "AutoConfigURL"));
		// The http entry is chosen from the per-type string, and the user comes back empty rather
		// than null.
		ProxyConfig config = new ReadIEProxySettings().getProxyConfiguration();
		assertEquals("web.example", config.getHost());
		assertEquals(81, config.getPort());
		assertEquals("", config.getUser());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The library's main prints both values in order; the output is captured and its line
			// endings normalized before the compare.
			WindowsRegistry.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1\nhttp=web.example:81;socks=socks.example:1080\n", printed.toString().replace("\r", ""));

		// a proxy switched off in the settings is not used
		registry("0", "web.example:81");
		// With ProxyEnable 0 a configuration still comes back, but it has no host.
		assertNull(new ReadIEProxySettings().getProxyConfiguration().getHost());
	}

	@Test
	public void registrySettingsAreStoredAsTheOneProxy() throws Exception {
		Messages.loadBundle("en_EN");
		// A plain host without a port takes port 8080.
		registry("proxy.example");
		File home = Files.createTempDirectory("home").toFile();
		InvittProperties props = new InvittProperties();
		props.loadProperties(System.getProperty("user.dir"), home.getPath());
		new ReadIEProxySettings().getIEProxyProperties(props);
		// The settings get a proxy count of one and one-element arrays for host, port and an empty
		// password.
		assertEquals("1", props.getProperty("NumberOfProxiesToUse"));
		assertArrayEquals(new String[] { "proxy.example" }, props.getPropertyArray("ProxyHosts"));
		assertArrayEquals(new String[] { "8080" }, props.getPropertyArray("ProxyPorts"));
		assertArrayEquals(new String[] { "" }, props.getPropertyArray("ProxyPasswords"));
	}
}
