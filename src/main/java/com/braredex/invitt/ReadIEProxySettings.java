package com.braredex.invitt;

import com.braredex.invitt.portforward.Util;
import com.evlaro.jndi.registry.demo.simple.WindowsRegistry;

public class ReadIEProxySettings {
	/**
	 * result is string of the format: 1) a) http="address and port for
	 * httpProxy";
	 * 
	 * b) https="address and port for httpsProxy" (optional); c)
	 * socks="address and port for socksProxy"(optional);
	 * 
	 * 2) "address and port for ProxyServer";
	 * 
	 * NOTE: "=" signifies a set of different proxy settings. If "=" does not
	 * occur, we have same proxy settings for all three.
	 **/
	private String result = null;

	public String getResult() {
		return result;
	}

	/**
	 * Creates an instance.
	 */
	public ReadIEProxySettings() {
	}

	/**
	 * This sets proxy related properties, based on a window user's IE settings
	 * from the registry. The http proxy host and port are used; only one proxy
	 * is configured, with empty user name and password.
	 */
	public void getIEProxyProperties(InvittProperties props) {
		readIEProxyProperties();
		String winInetHttpProxy = null;
		String winInetHttpsProxy = null;
		String winInetSocksProxy = null;

		// Without "=" the registry value is one host:port shared by every protocol; with "=" each
		// protocol is looked up by its own prefix.
		boolean isIeProxySettingSame = usesSameProxySettings(result);

		String proxyServer = null;

		if (isIeProxySettingSame) {
			winInetHttpProxy = proxyServer = result;
			winInetHttpsProxy = proxyServer;
			winInetSocksProxy = proxyServer;
		} else {
			winInetHttpProxy = getProxyHostAndPort(result, "http");
			winInetHttpsProxy = getProxyHostAndPort(result, "https");
			winInetSocksProxy = getProxyHostAndPort(result, "socks");
		}

		// Only the http entry feeds the properties; a null result (no registry value, or no
		// "http=" entry) leaves the properties untouched.
		if (winInetHttpProxy != null) {
			props.setProperty("NumberOfProxiesToUse", 1);

			props.setPropertyArray("ProxyHosts", scalarToArray(getProxyHost(winInetHttpProxy)));
			// Falls back to 8080 when the entry has no port or its port does not parse as an
			// integer, e.g. "proxy:abc" gives 8080.
			props.setPropertyArray("ProxyPorts", scalarToArray(getProxyPort(winInetHttpProxy, 8080) + ""));
			props.setPropertyArray("ProxyUsers", scalarToArray(""));
			props.setPropertyArray("ProxyPasswords", scalarToArray(""));

		}
	}

	/**
	 * Builds a proxy configuration based on a window user's IE settings from
	 * the registry. The http proxy host and port are used.
	 */
	public ProxyConfig getProxyConfiguration() {

		// Returned even when no http proxy is found, so callers get an empty config rather than
		// null.
		ProxyConfig proxyConfig = new ProxyConfig();

		readIEProxyProperties();
		String winInetHttpProxy = null;
		String winInetHttpsProxy = null;
		String winInetSocksProxy = null;

		boolean isIeProxySettingSame = usesSameProxySettings(result);

		String proxyServer = null;

		if (isIeProxySettingSame) {
			winInetHttpProxy = proxyServer = result;
			winInetHttpsProxy = proxyServer;
			winInetSocksProxy = proxyServer;
		} else {
			winInetHttpProxy = getProxyHostAndPort(result, "http");
			winInetHttpsProxy = getProxyHostAndPort(result, "https");
			winInetSocksProxy = getProxyHostAndPort(result, "socks");
		}

		if (winInetHttpProxy != null) {

			proxyConfig.setHost(getProxyHost(winInetHttpProxy));
			proxyConfig.setPort(getProxyPort(winInetHttpProxy, 8080));
			// getProxyHost("") yields the part of "" before ":", which stands for an empty user
			// and password.
			proxyConfig.setUser(getProxyHost(""));
			proxyConfig.setPassword(getProxyHost(""));
		}

		return proxyConfig;
	}

	private void readIEProxyProperties() {

		// The registry is read at most once per instance; later calls reuse the first value, so a
		// change in the registry is not seen.
		if (result != null) // note that we don't overwrite the result
			return;

		Object resultObj = WindowsRegistry.lookup(
				"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");

		// A ProxyServer value is taken only while proxies are enabled.
		if (!usesProxy(resultObj))
			return;

		resultObj = WindowsRegistry.lookup(
				"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");

		// Any non-string registry value, including a missing one, leaves result null.
		if (resultObj instanceof String) {
			result = (String) resultObj;
		}

	}

	private static String[] scalarToArray(String value) {
		String[] array = new String[1];
		array[0] = value;
		return array;
	}

	/**
	 * Checks whether the same proxy setting is used for http, https and socks.
	 * 
	 * @param proxyServer -
	 *            expected format for proxyServer is either "host:port" or
	 *            "http=host:port;https=host:port;socks=host:port"
	 * @return true if it does not contain "=", else false (also for null).
	 */
	private static boolean usesSameProxySettings(String proxyServer) {
		// A null string counts as not shared, which sends callers down the per-protocol path where
		// every lookup returns null.
		if (proxyServer != null) {
			if (proxyServer.indexOf("=") == -1)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * Looks for the port of the requested proxy. If the requested proxy is not
	 * found then the default is returned.
	 * 
	 * @param winProxyString
	 *            the value of the registry entry for "ProxyServer"
	 * @param proxyType
	 *            the proxy type. One of "http", "https" or "socks"
	 * @param defaultProxyPort
	 *            the port number to use if the requested proxy setting is not
	 *            found in the registry.
	 * @return a port number
	 */
	public static int getProxyPort(String winProxyString, String proxyType, int defaultProxyPort) {
		int port = defaultProxyPort;
		String hostAndPort = getProxyHostAndPort(winProxyString, proxyType);

		if (hostAndPort != null) {
			port = getProxyPort(hostAndPort, defaultProxyPort);
		}

		return port;
	}

	/**
	 * Looks for the host of the requested proxy. If the requested proxy is not
	 * found then we return null.
	 * 
	 * @param winProxyString
	 *            the value of the registry entry for "ProxyServer"
	 * @param proxyType
	 *            the proxy type. One of "http", "https" or "socks"
	 * @return a host name, or null if a value is not set
	 */
	public static String getProxyHost(String winProxyString, String proxyType) {
		String host = null;
		String hostAndPort = getProxyHostAndPort(winProxyString, proxyType);

		if (hostAndPort != null) {
			host = getProxyHost(hostAndPort);
		}

		return host;
	}

	/**
	 * Look for the host and port information for the specified proxy type and
	 * return it.
	 * 
	 * @param proxyServers
	 *            - the value of the registry entry for "ProxyServer"
	 * @param proxyType
	 *            -the proxy type. One of "http", "https" or "socks"
	 * @return the string containing host and port for the given proxyType,
	 *         otherwise null if no such value could be found
	 */
	public static String getProxyHostAndPort(String proxyServers, String proxyType) {
		return getAddressForProxy(proxyType + "=", proxyServers);
	}

	// Returns true if the user enabled proxies
	public static boolean usesProxy(Object result) {
		// Only a Long greater than zero counts as enabled; any other type or null returns false.
		if (result instanceof Long) {
			if (((Long) result).longValue() > 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * @param hostAndPort
	 *            the string containing a colon separated host and port
	 * @param defaultProxyPort
	 *            the port number to use if it could not be found
	 * @return the port number contained in the given string, otherwise
	 *         defaultProxyPort
	 */
	public static int getProxyPort(String hostAndPort, int defaultProxyPort) {
		int port = defaultProxyPort;

		if (hostAndPort != null) {
			String[] arr = Util.split(hostAndPort, ":");
			// Without a ":" there is no port part and the default is kept; a bad number is ignored
			// the same way.
			if (arr.length > 1) {
				try {
					port = Integer.parseInt(arr[1]);
				} catch (NumberFormatException nfe) {
				}
			}
		}
		return port;
	}

	/**
	 * @param hostAndPort
	 *            the string containing a colon separated host and port
	 * @return the host name contained in the given string, otherwise null if a
	 *         host name could not be found
	 */
	public static String getProxyHost(String hostAndPort) {
		String host = null;

		if (hostAndPort != null) {
			String[] arr = Util.split(hostAndPort, ":");
			if (arr.length > 0) {
				host = arr[0];
			}
		}

		return host;
	}

	/**
	 * Finds the ";" separated entry starting with serverType and returns the
	 * part after "=", or null if there is none.
	 */
	private static String getAddressForProxy(String serverType, String proxyServer) {
		if (serverType != null && proxyServer != null) {
			String[] proxyServers = Util.split(proxyServer, ";");
			String[] tmp;

			for (int it = 0; it < proxyServers.length; it++) {
				// A prefix match, so "http=" does not match "https=host:443" but the first of
				// repeated entries wins, e.g. "http=a:80;http=b:81" gives "a:80".
				if (proxyServers[it].startsWith(serverType)) {
					tmp = Util.split(proxyServers[it], "=");
					// An entry with nothing after "=" may leave no second part, so this index
					// assumes the entry is "type=value".
					return tmp[1];
				}
			}
		}
		return null;
	}

}
