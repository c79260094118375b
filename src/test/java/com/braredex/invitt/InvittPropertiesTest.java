/*
 * Tests the settings store against a temporary user home. setUp loads the English messages and
 * then the program folder's invitt.cfg, which a first start copies into the home. The tests cover
 * saving on each set, refusing to work without a home, arrays stored as a Count key plus indexed
 * entries, and a model's round trip through the file, proxies included.
 */
package com.braredex.invitt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

import com.braredex.invitt.model.InvittModelElementImpl;

public class InvittPropertiesTest {
	private File home;
	private InvittProperties props;

	@Before
	public void setUp() throws Exception {
		// Loaded first so that the messages the tests compare are the English ones.
		Messages.loadBundle("en_EN");
		home = Files.createTempDirectory("home").toFile();
		props = new InvittProperties();
		// The working directory serves as the program folder, where invitt.cfg is read.
		assertTrue(props.loadProperties(System.getProperty("user.dir"), home.getPath()));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void aFirstStartCopiesTheProgramFoldersSettings() throws Exception {
		assertEquals(read(new File("invitt.cfg")), read(new File(home, "invitt.cfg")));
		assertEquals("DL", props.getProperty("InvittClientEdition"));
		assertEquals(10100, props.getProperty("InvittServerPort", 0));
		// setProperty writes the file at once, as the read right after it shows.
		props.setProperty("Locale", "no_NO");
		assertTrue(read(new File(home, "invitt.cfg")).contains("Locale=no_NO"));
	}

	@Test
	public void withoutAUserHomeNothingIsLoadedOrSaved() throws Exception {
		InvittProperties none = new InvittProperties();
		// An empty home makes load return false, and a save afterwards fails as well.
		assertFalse(none.loadProperties(Files.createTempDirectory("program").toString(), ""));
		assertFalse(none.saveProperties());
	}

	@Test
	public void arraysAreStoredWithACountAndReadBackWithoutGaps() {
		props.setPropertyArray("EmailMRU", new String[] { "a@b.example", "c@d.example", "e@f.example" });
		assertEquals("3", props.getProperty("EmailMRUCount"));
		// Storing a shorter array drops the old entries past its length, so EmailMRU2 is gone.
		props.setPropertyArray("EmailMRU", new String[] { "x@y.example" });
		assertArrayEquals(new String[] { "x@y.example" }, props.getPropertyArray("EmailMRU"));
		assertNull(props.getProperty("EmailMRU2"));

		// A count larger than the stored entries is accepted; the missing index 1 is skipped
		// rather than returned as null.
		props.setProperty("ProdServersCount", "3");
		props.setProperty("ProdServers0", "one.example");
		props.setProperty("ProdServers2", "three.example");
		assertArrayEquals(new String[] { "one.example", "three.example" }, props.getPropertyArray("ProdServers"));
		// A name with no Count key gives null, not an empty array.
		assertNull(props.getPropertyArray("NeverStored"));
	}

	@Test
	public void theModelRoundTripKeepsTheProxiesAndShortArraysAreRefused() throws Exception {
		InvittModelElementImpl model = new InvittModelElementImpl("invitt");
		ProxyConfig proxy = new ProxyConfig();
		proxy.setHost("proxy.example");
		proxy.setPort(3128);
		proxy.setUser("user");
		proxy.setPassword("pass");
		model.setValue("ProxiesConfiguration", new ProxyConfig[] { proxy });
		model.setValue("EmailMRU", new LinkedList<String>(Arrays.asList("a@b.example")));
		model.setValue("InvittServerIPAddress", "relay.example");
		// Writes the model's values into the properties and so into the file.
		props.derivePropertiesFromModel(model);

		// A fresh instance reads the file back, so the values come from disk and not from memory.
		InvittProperties reloaded = new InvittProperties();
		reloaded.loadProperties(System.getProperty("user.dir"), home.getPath());
		InvittModelElementImpl copy = new InvittModelElementImpl("invitt");
		reloaded.mergePropertiesWithModel(copy);
		ProxyConfig[] proxies = (ProxyConfig[]) copy.getValue("ProxiesConfiguration");
		assertEquals(1, proxies.length);
		assertEquals("proxy.example", proxies[0].getHost());
		assertEquals(3128, proxies[0].getPort());
		assertEquals("pass", proxies[0].getPassword());
		assertEquals("relay.example", copy.getStringValue("InvittServerIPAddress"));
		assertEquals(Arrays.asList("a@b.example"), copy.getValue("EmailMRU"));

		// Claiming two proxies while only one host is stored makes the merge throw.
		reloaded.setProperty("NumberOfProxiesToUse", "2");
		try {
			reloaded.mergePropertiesWithModel(new InvittModelElementImpl("invitt"));
			fail("two proxies with one host were accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("The proxy configuration is invalid.", e.getMessage());
		}
	}
}
