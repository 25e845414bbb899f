package oracle.sysman.util.jdk;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The proxy through which the process makes its http and https connections, and the proxy's
 * credentials.
 */
public class HTTPProxyUtil
{
	private static final String[] PROXY_HOST = { "http.proxyHost", "https.proxyHost" };
	private static final String[] PROXY_PORT = { "http.proxyPort", "https.proxyPort" };

	private String m_host;
	private int m_port;
	private String m_realm;
	private String m_user;
	private String m_pwd;

	/**
	 * @param host the proxy host, or null for direct connections
	 * @param realm the realm the credentials are for, or null for any realm
	 * @param user the proxy user, or null when the proxy takes no credentials
	 */
	public HTTPProxyUtil(String host, int port, String realm, String user, String pwd)
	{
		m_host = host;
		m_port = port;
		m_realm = realm;
		m_user = user;
		m_pwd = pwd;
	}

	/**
	 * From now on every http and https connection of the process goes through the proxy of info,
	 * loopback ones included, with its credentials when it has a user. A null host clears an
	 * earlier proxy.
	 */
	public static void setProxyInfo(final HTTPProxyUtil info)
	{
		for (int i = 0; i < PROXY_HOST.length; i++)
		{
			if (info.m_host == null)
			{
				System.clearProperty(PROXY_HOST[i]);
				System.clearProperty(PROXY_PORT[i]);
			}
			else
			{
				System.setProperty(PROXY_HOST[i], info.m_host);
				System.setProperty(PROXY_PORT[i], String.valueOf(info.m_port));
			}
		}
		System.setProperty("http.nonProxyHosts", "");
		// the JDK refuses Basic proxy credentials for https tunnels unless this is cleared
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

		if (info.m_host == null || info.m_user == null)
		{
			Authenticator.setDefault(null);
			return;
		}
		Authenticator.setDefault(new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				if (getRequestorType() != RequestorType.PROXY
					|| (info.m_realm != null && !info.m_realm.equals(getRequestingPrompt())))
					return null;
				return new PasswordAuthentication(info.m_user,
					(info.m_pwd == null ? "" : info.m_pwd).toCharArray());
			}
		});
	}
}
