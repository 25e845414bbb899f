package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the management server that agents secure themselves with: the genwallet
 * handshake (query, init, auth) and the wallet downloads under /em/wallets, served on loopback
 * over http and over https with the key and chain of a PKCS#12 wallet. It writes no files.
 *
 * java -cp 'stubs/target/*:stubs/target/lib/*' stubs.ManagementServer --http-port N
 *   --https-port N --wallet FILE --wallet-password PWD --registration-password PWD --wallets DIR
 *
 * A port of 0 takes a free one. /em/wallets/agent.H/NAME serves DIR/agent.H/NAME.
 */
public class ManagementServer
{
	private final HttpServer m_http;
	private final HttpsServer m_https;
	private final String m_md5RegPwd;
	private final File m_wallets;
	private final Map<String, String> m_seeds = new ConcurrentHashMap<>();
	private final SecureRandom m_random = new SecureRandom();

	public ManagementServer(int httpPort, int httpsPort, File wallet, String walletPwd,
		String registrationPwd, File wallets) throws IOException, GeneralSecurityException
	{
		m_md5RegPwd = md5(registrationPwd);
		m_wallets = wallets;

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(wallet))
		{
			ks.load(in, walletPwd.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, walletPwd.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		m_http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		m_https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		m_https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		m_http.createContext("/", this::handle);
		m_https.createContext("/", this::handle);
		m_http.setExecutor(Executors.newCachedThreadPool());
		m_https.setExecutor(Executors.newCachedThreadPool());
		m_http.start();
		m_https.start();
	}

	public int getHttpPort()
	{
		return m_http.getAddress().getPort();
	}

	public int getHttpsPort()
	{
		return m_https.getAddress().getPort();
	}

	public void stop()
	{
		m_http.stop(0);
		m_https.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		if (!ex.getRequestMethod().equals("GET") || !path.startsWith("/em/"))
			send(ex, 404, "text/html", "<html><body>Not found</body></html>".getBytes());
		else if (path.startsWith("/em/genwallet"))
			send(ex, 200, "text/plain", genwallet(query).getBytes(StandardCharsets.UTF_8));
		else if (path.startsWith("/em/wallets/"))
		{
			File file = new File(m_wallets, path.substring("/em/wallets/".length()));
			if (file.isFile())
				send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			else
				send(ex, 404, "text/html", "<html><body>No such wallet file</body></html>".getBytes());
		}
		else
			send(ex, 200, "text/html", "<html><body>Management server</body></html>".getBytes());
	}

	private String genwallet(Map<String, String> query)
	{
		String status = query.get("reqstatus");
		String agentSeed = query.get("agentseed");
		if ("query".equals(status))
			return String.valueOf(getHttpsPort());
		if ("init".equals(status) && agentSeed != null)
		{
			String seed = new BigInteger(64, m_random).toString(16);
			m_seeds.put(agentSeed, seed);
			return seed;
		}
		if ("auth".equals(status) && agentSeed != null && m_seeds.containsKey(agentSeed))
			return md5(m_md5RegPwd + m_seeds.remove(agentSeed)).equals(query.get("agentAuth"))
				? "AUTHOK" : "AUTHERROR";
		return "AUTHERROR";
	}

	private static Map<String, String> parseQuery(String query)
	{
		Map<String, String> map = new HashMap<>();
		if (query != null)
			for (String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	/** MD5 as lowercase hex over UTF-8, as the agent computes it. */
	private static String md5(String text)
	{
		try
		{
			return String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			opts.put(args[i], args[i + 1]);
		ManagementServer server = new ManagementServer(Integer.parseInt(opts.getOrDefault("--http-port", "0")),
			Integer.parseInt(opts.getOrDefault("--https-port", "0")), new File(opts.get("--wallet")),
			opts.get("--wallet-password"), opts.get("--registration-password"),
			new File(opts.get("--wallets")));
		System.out.println("http port " + server.getHttpPort() + ", https port " + server.getHttpsPort());
	}
}
