package HTTPClient;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the HTTPClient library's HTTPConnection, over the JDK's HttpURLConnection and
 * HttpsURLConnection. Connections go through the process-wide proxy of the JDK's ProxySelector
 * and Authenticator. Once a trust point is added, https trusts exactly the trust points;
 * otherwise the JDK's default trust store.
 */
public class HTTPConnection
{
	private final String m_base;
	private boolean m_allowUserInteraction = false;
	private int m_timeout = 0;
	private final List m_trustPoints = new ArrayList();
	private HttpURLConnection m_connected = null;

	public HTTPConnection(URI uri) throws ProtocolNotSuppException
	{
		String scheme = uri.getScheme().toLowerCase();
		if (!scheme.equals("http") && !scheme.equals("https"))
			throw new ProtocolNotSuppException("protocol not supported: " + scheme);
		m_base = scheme + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
	}

	public void setAllowUserInteraction(boolean allow)
	{
		m_allowUserInteraction = allow;
	}

	/** Connect and read timeout in milliseconds; 0 waits for ever. */
	public void setTimeout(int ms)
	{
		m_timeout = ms;
	}

	public void addTrustPoint(Certificate cert) throws CertificateEncodingException
	{
		if (!(cert instanceof X509Certificate))
			throw new CertificateEncodingException("not an X.509 certificate: " + cert.getType());
		m_trustPoints.add(cert);
	}

	/** Opens the connection to the server, with the TLS handshake for https, without a request. */
	public void connect() throws IOException
	{
		m_connected = open("/");
		m_connected.connect();
	}

	/**
	 * The TLS session of the connection that connect() opened. Its getPeerCertificateChain answers
	 * with the server's chain, server certificate first. A plain http connection has no verified
	 * peer.
	 */
	public SSLSession getSSLSession() throws SSLPeerUnverifiedException
	{
		if (!(m_connected instanceof HttpsURLConnection))
			throw new SSLPeerUnverifiedException("no TLS session with " + m_base);
		SSLSession session = ((HttpsURLConnection)m_connected).getSSLSession()
			.orElseThrow(() -> new SSLPeerUnverifiedException("no TLS session with " + m_base));
		return (SSLSession)Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
			new Class[] { SSLSession.class }, (proxy, method, args) -> {
				try
				{
					if (!method.getName().equals("getPeerCertificateChain"))
						return method.invoke(session, args);
					Certificate[] certs = session.getPeerCertificates();
					javax.security.cert.X509Certificate[] chain =
						new javax.security.cert.X509Certificate[certs.length];
					for (int i = 0; i < certs.length; i++)
						chain[i] = new PeerCertificate((X509Certificate)certs[i]);
					return chain;
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			});
	}

	public HTTPResponse Get(String pathAndQuery) throws IOException, ModuleException
	{
		return new HTTPResponse(open(pathAndQuery));
	}

	private HttpURLConnection open(String path) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)new URL(m_base
			+ (path == null || path.isEmpty() ? "/" : path)).openConnection();
		conn.setAllowUserInteraction(m_allowUserInteraction);
		conn.setConnectTimeout(m_timeout);
		conn.setReadTimeout(m_timeout);
		conn.setInstanceFollowRedirects(false);
		if (conn instanceof HttpsURLConnection && !m_trustPoints.isEmpty())
			((HttpsURLConnection)conn).setSSLSocketFactory(trustPointFactory());
		return conn;
	}

	private SSLSocketFactory trustPointFactory() throws IOException
	{
		try
		{
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			for (int i = 0; i < m_trustPoints.size(); i++)
				ks.setCertificateEntry("trust" + i, (Certificate)m_trustPoints.get(i));
			TrustManagerFactory tmf =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx.getSocketFactory();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e.toString(), e);
		}
	}
}
