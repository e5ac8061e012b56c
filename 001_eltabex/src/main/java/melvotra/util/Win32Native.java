package melvotra.util;

/**
 * Calls into the Windows system through the program's native library. Where that library is not loaded
 * (on other platforms) the native methods throw {@link UnsatisfiedLinkError}, which their callers allow.
 */
public class Win32Native
{
	/** The current user's proxy settings, as Windows keeps them. */
	public static class ProxyConfig
	{
		/** the proxy, "host:port", or per scheme "http=host:port;https=host:port"; null for none */
		public final String proxy;
		/** the hosts reached without the proxy, separated by ';' or ' '; null for none */
		public final String bypass;

		public ProxyConfig(String proxy, String bypass)
		{
			this.proxy = proxy;
			this.bypass = bypass;
		}
	}

	/** @return the current user's proxy settings */
	public static native ProxyConfig getProxyConfig();

	/** Makes the JVM's connections use the proxy of <code>cfg</code> (through the standard proxy properties). */
	public static void setJVMDefaultProxyProps(ProxyConfig cfg)
	{
		if (cfg.proxy != null && !cfg.proxy.isBlank())
		{
			for (String entry : cfg.proxy.trim().split("[;\\s]+"))
			{
				String[] kv = entry.split("=", 2);
				String hostPort = kv.length == 2 ? kv[1] : kv[0];
				if (kv.length == 1 || kv[0].equalsIgnoreCase("http"))
					setHostPort("http", hostPort);
				if (kv.length == 1 || kv[0].equalsIgnoreCase("https"))
					setHostPort("https", hostPort);
			}
		}
		if (cfg.bypass != null && !cfg.bypass.isBlank())
			System.setProperty("http.nonProxyHosts", String.join("|", cfg.bypass.trim().split("[;\\s]+"))
					.replace("<local>", "localhost|127.*|[::1]"));
	}

	private static void setHostPort(String scheme, String hostPort)
	{
		int colon = hostPort.lastIndexOf(':');
		System.setProperty(scheme + ".proxyHost", colon < 0 ? hostPort : hostPort.substring(0, colon));
		if (colon >= 0)
			System.setProperty(scheme + ".proxyPort", hostPort.substring(colon + 1));
	}
}
