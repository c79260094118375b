/*
 * Reads the Windows per-user Internet Settings proxy values from the registry and turns them into
 * proxy host and port data or into proxy chains. The ProxyServer string comes in one of two forms.
 * It is either one "host:port" used for every protocol, or a ';'-separated list of
 * "type=host:port" entries. usesSameProxySettings tells the two forms apart, and the getProxyHost
 * and getProxyPort overloads take them apart. getIEProxyProperties writes the HTTP entry into the
 * given properties. getConfiguredProxy builds a chain in which getProxy layers each new proxy over
 * the previous one.
 */
package com.braredex.invitt;

import com.braredex.invitt.portforward.Util;
import com.braredex.invitt.portforward.frontend.ListeningPortForwarder;
import com.braredex.invitt.portforward.frontend.Proxy;
import com.braredex.invitt.portforward.frontend.ProxyDirectConnect;
import com.braredex.invitt.portforward.frontend.ProxyHTTPCONNECT;
import com.braredex.invitt.portforward.frontend.ProxyHTTPSCONNECT;
import com.braredex.invitt.portforward.frontend.ProxySOCKS5;
import com.evlaro.jndi.registry.demo.simple.WindowsRegistry;

import java.nio.ByteBuffer;

public class ExternalConfigExplorer {
	private static ListeningPortForwarder forwarder = null;
	
	/**
	 * Returns null when ProxyEnable is not a positive Long. Otherwise only the HTTP entry is
	 * stored, as one-element ProxyHosts and ProxyPorts arrays with an empty user and password, and
	 * its "host:port" is returned. A list with no "http=" entry writes nothing and returns null.
	 */
	private static String getIEProxyProperties(InvittProperties props) {
		Object result = WindowsRegistry.lookup("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");
		
		boolean usesProxy = usesProxy(result);
		if (!usesProxy)
			return null;
		
		result = WindowsRegistry.lookup("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");

		boolean usesSameProxy = usesSameProxySettings((String) result);
		
		String socksHostAndPort = null;
		String httpHostAndPort = null;
		String httpsHostAndPort = null;
		
		if (usesSameProxy) {
			httpHostAndPort = (String) result;
			httpsHostAndPort = httpHostAndPort;
			socksHostAndPort = httpHostAndPort;
		} else {																	  
			httpHostAndPort = getProxyHostAndPort((String) result, "http");
			httpsHostAndPort = getProxyHostAndPort((String) result, "https");
			socksHostAndPort = getProxyHostAndPort((String) result, "socks");
		}
		
		if (httpHostAndPort != null) {
			props.setProperty("NumberOfProxiesToUse", 1);
			props.setPropertyArray("ProxyHosts", scalarToArray(getProxyHost(httpHostAndPort)));
			// A missing or non-numeric port falls back to 8080, so a bare "proxy" stores port
			// 8080.
			props.setPropertyArray("ProxyPorts", scalarToArray(""+getProxyPort(httpHostAndPort, 8080)));
			props.setPropertyArray("ProxyUsers", scalarToArray(""));
			props.setPropertyArray("ProxyPasswords", scalarToArray(""));
		}
		
		return httpHostAndPort;
	}
	
	/**
	 * Wraps one value in a one-element array, the shape the Proxy* array properties are stored in.
	 */
	private static String[] scalarToArray(String str) {
		String[] strArr = new String[1];
		strArr[0] = str;
		return strArr;
	}
	
	/**
	 * Connects through a direct-connect proxy layered over underlyingProxy. Any exception from
	 * connect is swallowed and reported only as a null return.
	 */
	private static Proxy getConnection(String remoteIP, int remotePort, Proxy underlyingProxy, ByteBuffer buff) {
		Proxy proxy =
			new ProxyDirectConnect(null);
		proxy.setUnderlyingProxy(underlyingProxy);
		
		try {
			proxy.connect(remoteIP, remotePort, buff);
			return proxy;
		} catch (Exception e) {
			return null;
		}
	}
	
	private static Proxy getConfiguredProxy() {
		Object result = WindowsRegistry.lookup("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyEnable");
		
		boolean usesProxy = usesProxy(result);
		result = WindowsRegistry.lookup("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyServer");
		
		boolean usesSameProxy = usesSameProxySettings((String) result);
		
		String socksHost = null;
		int socksPort = -1;
		String httpHost = null;
		int httpPort = -1;
		String httpsHost = null;
		int httpsPort = -1;
		int defaultProxyPort = 8080;
		
		// In the single-string form the same host and port serve HTTP, HTTPS and SOCKS.
		if (usesSameProxy) {
			httpHost = getProxyHost((String) result);
			httpPort = getProxyPort((String) result, defaultProxyPort);
			httpsHost = httpHost;
			httpsPort = httpPort;
			socksHost = httpHost;
			socksPort = httpPort;
		} else {
			httpHost = getProxyHost((String) result, "http");
			httpPort = getProxyPort((String) result, "http", defaultProxyPort);
			httpsHost = getProxyHost((String) result, "https");
			httpsPort = getProxyPort((String) result, "https", defaultProxyPort);
			socksHost = getProxyHost((String) result, "socks");
			socksPort = getProxyPort((String) result, "socks", defaultProxyPort);
		}
		
		// Pick the right one...
		boolean useProxy1 = true;
		String proxy1Type = "http";
		String proxy1Host = "203.0.113.10";
		int proxy1Port = 80;
	
		boolean useProxy2 = true;
		String proxy2Type = "http";
		String proxy2Host = "203.0.113.10";
		int proxy2Port = 80;
	
		boolean useProxy3 = false;
		String proxy3Type = "http";
		String proxy3Host = "203.0.113.10";
		int proxy3Port = 80;
	
		Proxy px = null;
	
		// Order matters: each enabled entry wraps the one before it as its underlying proxy. With
		// proxy3 disabled, the returned proxy is proxy2 layered over proxy1.
		if (useProxy1)
			px = getProxy(proxy1Type, proxy1Host, proxy1Port, px);
		if (useProxy2)
			px = getProxy(proxy2Type, proxy2Host, proxy2Port, px);
		if (useProxy3)
			px = getProxy(proxy3Type, proxy3Host, proxy3Port, px);
	
		return px;
	}
	
	/**
	 * Example: "proxy:3128" has no '=' and gives true, while "http=a:80;https=b:443" gives false.
	 * Null also gives false, which sends callers down the per-type path, where it yields no host.
	 */
	private static boolean usesSameProxySettings(String proxyString) {
		if (proxyString != null) {
			if (proxyString.indexOf("=") == -1)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Falls back to defaultProxyPort when the type has no entry or its port is missing or not a
	 * number.
	 */
	public static int getProxyPort(String winProxyString, String proxyType, int defaultProxyPort) {
		int port = defaultProxyPort;
		String hostAndPort = getProxyHostAndPort(winProxyString, proxyType);
		
		if (hostAndPort != null)
			port = getProxyPort(hostAndPort, defaultProxyPort);
		
		return port;
	}
	
	public static String getProxyHost(String winProxyString, String proxyType) {
		String host = null;
		String hostAndPort = getProxyHostAndPort(winProxyString, proxyType);
		
		if (hostAndPort != null)
			host = getProxyHost(hostAndPort);
		
		return host;
	}
	
	/**
	 * The '=' appended to the type keeps "http" from matching an "https=" entry, since "https="
	 * does not start with "http=".
	 */
	public static String getProxyHostAndPort(String proxyServers, String proxyType) {
		return getAddressForProxy(proxyType+"=", proxyServers);
	}
	
	/**
	 * Only a Long above zero counts as enabled. Null, zero and values of any other type mean no
	 * proxy.
	 */
	public static boolean usesProxy(Object result) {
		if (result instanceof Long) {
			if (((Long) result).longValue() > 0)
				return true;
			else
				return false;
		} else
			return false;
	}
	
	/**
	 * Example: "b:443" splits into "b" and "443", giving 443. "b" alone, or "b:x" whose parse
	 * failure is ignored, keeps the default.
	 */
	public static int getProxyPort(String hostAndPort, int defaultProxyPort) {
			
		int port = defaultProxyPort;
	
		if (hostAndPort != null) {
			String[] arr = Util.split(hostAndPort, ":");
			
			if (arr.length > 1) {
				try {
					port = (Integer.parseInt(arr[1]));
				} catch (NumberFormatException nfe) {}
			}
		}
		
		return port;
	}
	
	/**
	 * Returns the first ':'-separated piece, for example "b" for "b:443", or null for null input.
	 */
	public static String getProxyHost(String hostAndPort) {
		String host = null;
	
		if (hostAndPort != null) {
			String[] arr = Util.split(hostAndPort, ":");
			if (arr.length > 0)
				host = arr[0];
		}
		
		return host;
	}
	
	/**
	 * Example: type "https=" over "http=a:80;https=b:443" checks each ';'-separated entry in order
	 * and matches the second. It then returns the text after '=', which is "b:443". The first
	 * matching entry wins, and no match or a null argument gives null.
	 */
	private static String getAddressForProxy(String serverType, String proxyServer) {
	
		if ((serverType != null) && (proxyServer != null)) {
		
			// TODO: counting semicolons check count with count for = if not equal bail
			String[] proxyServers = Util.split(proxyServer, ";");
			
			for (int i = 0; i < proxyServers.length; i++) {
				if (proxyServers[i].startsWith(serverType)) {
					// TODO: For checking count(=) = 1 if not bail
					String[] tmp = Util.split(proxyServers[i], "=");
					
					return tmp[1];
				}
			}
			
			return null;
		}
		
		return null;
	}
	
	
	// This one should be in a factory
	private static Proxy getProxy(String proxyType, String proxyHost, int proxyPort, Proxy px) {
		Proxy newProxy = null;
		
		if ("http".equalsIgnoreCase(proxyType))
			newProxy = new ProxyHTTPCONNECT(proxyHost, proxyPort);

		if ("https".equalsIgnoreCase(proxyType))
			newProxy = new ProxyHTTPSCONNECT(proxyHost, proxyPort);

		if ("socks5".equals(proxyType))
			newProxy = new ProxySOCKS5(proxyHost, proxyPort);
		
		if (newProxy != null)
			newProxy.setUnderlyingProxy(px);
		
		return newProxy;
	}
}
