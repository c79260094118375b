/*
 * Stand-in for the Windows-registry JNDI provider, which needs Windows. Its registry is a text file
 * named by the system property com.evlaro.jndi.registry.file (by default registry.properties in the
 * user's home) with one value a line, written as it stands, backslashes included:
 *
 *   HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings\ProxyServer=proxy.example:3128
 *
 * A lookup of a value name under the key given in com.evlaro.jndi.registry.initialKey returns its
 * data, numbers as Long like DWORDs.
 */
package com.evlaro.jndi.registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class RegistryInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new RegistryContext((String) environment.get("com.evlaro.jndi.registry.initialKey"));
	}

	private static class RegistryContext extends InitialContext {
		private final String key;

		RegistryContext(String key) throws NamingException {
			super(true);
			this.key = key;
		}

		public Object lookup(String name) throws NamingException {
			File file = new File(System.getProperty("com.evlaro.jndi.registry.file",
					new File(System.getProperty("user.home"), "registry.properties").getPath()));
			String wanted = key + "\\" + name + "=";
			try {
				if (file.exists()) {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						if (line.startsWith(wanted)) {
							String data = line.substring(wanted.length()).trim();
							try {
								return Long.valueOf(data);
							} catch (NumberFormatException e) {
								return data;
							}
						}
					}
				}
			} catch (IOException e) {
				throw new NamingException(e.getMessage());
			}
			throw new NameNotFoundException(name);
		}
	}
}
