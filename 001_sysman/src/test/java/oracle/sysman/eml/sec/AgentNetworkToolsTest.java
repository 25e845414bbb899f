/*
 * Runs the agent's network tools against a stub management server on loopback ports. startServer
 * builds a CA, makes a localhost wallet signed by it, lays out the files served under
 * agent.agenthost, and starts HTTP and HTTPS listeners that use that wallet. Each test writes an
 * emd.properties through agent, which also sets the propertiesFile system property. Tools created
 * afterwards therefore see that file, so the tests depend on the order of agent calls and on
 * clearing the property.
 */
package oracle.sysman.eml.sec;

import static oracle.sysman.eml.sec.SecTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import oracle.sysman.eml.sec.emd.AuthRepUrl;
import oracle.sysman.eml.sec.emd.CheckURLAvailability;
import oracle.sysman.eml.sec.emd.GetSecPort;
import oracle.sysman.eml.sec.emd.GetWallet;
import oracle.sysman.eml.sec.emd.OMSConnect;
import oracle.sysman.eml.sec.fsc.FSWalletUtil;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.crypt.Crypt;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdk.StringUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ManagementServer;

class AgentNetworkToolsTest
{
	@TempDir
	static File m_tmp;
	static File m_ca;
	static File m_agentFiles;
	static ManagementServer m_oms;
	static String m_http;
	static String m_https;

	@BeforeAll
	static void startServer() throws Exception
	{
		// The CA signs the server's wallet and supplies b64certificate.txt, which agents use as
		// their trusted root.
		m_ca = SecTestSupport.makeCa(new File(m_tmp, "ca"));
		File served = new File(m_tmp, "served");
		m_agentFiles = new File(served, "agent.agenthost");
		m_agentFiles.mkdirs();
		new FSWalletUtil().createUserWallet("CN=localhost,O=Org,C=US", "walletpw",
			m_agentFiles.getPath(), m_ca.getPath(), SecTestSupport.CA_PWD);
		// Along with the ewallet.p12 made just above, these files are what GetWallet is expected
		// to copy into the agent's wallet destination.
		Files.copy(new File(m_ca, "b64certificate.txt").toPath(),
			new File(m_agentFiles, "b64LocalCertificate.txt").toPath());
		Files.writeString(new File(m_agentFiles, "b64InternetCertificate.txt").toPath(), "internet");
		// Port 0 lets the system pick free ports, which are read back through getHttpPort and
		// getHttpsPort. "secret" is the password that GetWallet succeeds with below.
		m_oms = new ManagementServer(0, 0, new File(m_agentFiles, "ewallet.p12"), "walletpw",
			"secret", served);
		m_http = "http://localhost:" + m_oms.getHttpPort();
		m_https = "https://localhost:" + m_oms.getHttpsPort();
	}

	@AfterAll
	static void stopServer()
	{
		m_oms.stop();
	}

	/** An agent properties file with the given extra keys and values, made the one in use. */
	static File agent(String name, String... extra) throws Exception
	{
		File dest = new File(m_tmp, name);
		dest.mkdirs();
		Properties p = new Properties();
		p.setProperty("EMD_URL", "http://agenthost:3872/emd/main");
		p.setProperty("emdWalletSrcUrl", m_http + "/em/wallets/emd");
		p.setProperty("emdWalletDest", dest.getPath());
		p.setProperty("emdRootCertLoc", new File(dest, "b64LocalCertificate.txt").getPath());
		p.setProperty("internetCertLoc", new File(dest, "b64InternetCertificate.txt").getPath());
		// 1159 is the port GetSecPort reports when it reads the properties instead of asking the
		// server.
		p.setProperty("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort", "1159");
		// The CA certificate at emdRootCertLoc makes the server's HTTPS certificate trusted.
		// REPLACE_EXISTING lets a directory be set up again.
		Files.copy(new File(m_ca, "b64certificate.txt").toPath(), new File(p.getProperty("emdRootCertLoc")).toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		// Extra keys and values come in pairs and override the defaults above.
		for (int i = 0; i < extra.length; i += 2)
			p.setProperty(extra[i], extra[i + 1]);
		File file = new File(dest, "emd.properties");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			p.store(out, null);
		}
		// From here on, this file is the one that tools in this JVM use, until the next agent call
		// or clearProperty.
		System.setProperty("propertiesFile", file.getPath());
		return dest;
	}

	@Test
	void checkUrlAvailability() throws Exception
	{
		agent("check");
		// 0 means the URL answered. 1 comes for a path the server does not serve, for a closed
		// port, and for HTTPS whose certificate the root file does not vouch for.
		assertEquals(0, new CheckURLAvailability(m_http + "/em/console").getStatus());
		assertEquals(0, new CheckURLAvailability(m_https + "/em/console").getStatus());
		assertEquals(1, new CheckURLAvailability(m_http + "/other").getStatus());
		assertEquals(1, new CheckURLAvailability("http://localhost:" + freePort() + "/em").getStatus());
		agent("untrusted", "emdRootCertLoc", new File(m_tmp, "none").getPath());
		assertEquals(1, new CheckURLAvailability(m_https + "/em/console").getStatus());
		System.clearProperty("propertiesFile");
		// With no properties file, a plain HTTP check still succeeds.
		assertEquals(0, new CheckURLAvailability(m_http + "/em/console").getStatus());
	}

	@Test
	void authRepUrlNamesTheLastCertificateOfTheChain() throws Exception
	{
		agent("auth");
		// Over HTTPS the auth output is expected to be the CA's subject DN, the last certificate
		// of the server's chain. Plain HTTP gives 1 and no output, and so does HTTPS once no
		// properties file is set.
		AuthRepUrl auth = new AuthRepUrl(m_https + "/em");
		assertEquals(0, auth.getAuthStatus());
		assertEquals(SecTestSupport.cert(new File(m_ca, "ca-cert.der")).getSubjectDN().getName(),
			auth.getAuthOutput());
		AuthRepUrl plain = new AuthRepUrl(m_http + "/em");
		assertEquals(1, plain.getAuthStatus());
		assertNull(plain.getAuthOutput());
		System.clearProperty("propertiesFile");
		assertEquals(1, new AuthRepUrl(m_https + "/em").getAuthStatus());
	}

	@Test
	void getSecPortAsksTheServerOrReadsTheProperties() throws Exception
	{
		agent("port");
		// Given a URL, GetSecPort asks that server. The no-argument form reaches the server
		// through emdWalletSrcUrl, as the noport case shows. Passing true reads the console HTTPS
		// port from the properties instead.
		assertEquals(m_oms.getHttpsPort(), new GetSecPort(m_http + "/em/console", false).getSecurePortForReturn());
		assertEquals(m_oms.getHttpsPort(), new GetSecPort().getSecurePortForReturn());
		assertEquals(1159, new GetSecPort(null, true).getSecurePortForReturn());
		// The secure URL is the HTTPS root plus /em/upload. When the server is unreachable the
		// port is -1 and the URL is the string "-1".
		assertEquals(m_https + "/em/upload", new GetSecPort().getSecureURLForReturn());
		agent("noport", "emdWalletSrcUrl", "http://localhost:" + freePort() + "/em/wallets/emd");
		assertEquals(-1, new GetSecPort().getSecurePortForReturn());
		assertEquals("-1", new GetSecPort().getSecureURLForReturn());
		// requestServer gives null for a path the server does not answer.
		assertNull(OMSConnect.requestServer(m_http + "/other", null));
	}

	@Test
	void getWalletSecuresTheAgent() throws Exception
	{
		File dest = agent("wallet");
		// A right password gives 0 and writes commKey= followed by a cyphered 32-hex-digit key.
		// The wallet and both certificate files are copied byte for byte.
		assertEquals(0, new GetWallet("secret").errorStatus());
		String key = read(new File(dest, "repoconn.ora")).trim();
		assertTrue(Verifier.decypher(key.substring("commKey=".length())).matches("[0-9a-f]{32}"));
		for (String f : new String[] { "ewallet.p12", "b64LocalCertificate.txt", "b64InternetCertificate.txt" })
			assertArrayEquals(Files.readAllBytes(new File(m_agentFiles, f).toPath()),
				Files.readAllBytes(new File(dest, f).toPath()));

		File wrong = agent("wrong");
		// A wrong password gives 2 and leaves neither the key file nor the wallet behind.
		assertEquals(2, new GetWallet("guess").errorStatus());
		assertFalse(new File(wrong, "repoconn.ora").exists());
		assertFalse(new File(wrong, "ewallet.p12").exists());
		// downloadFile throws IOException for a file the server does not have.
		assertThrows(IOException.class, () -> SecUtil.downloadFile(m_http + "/em/wallets/agent.agenthost/none",
			new File(wrong, "none").getPath()));
		agent("down", "emdWalletSrcUrl", "http://localhost:" + freePort() + "/em/wallets/emd");
		// An unreachable wallet source gives status 1.
		assertEquals(1, new GetWallet("secret").errorStatus());
	}

	@Test
	void proxyCarriesRequestsWithDecryptedCredentials() throws Exception
	{
		// The proxy user and password are encrypted with the agentSeed bytes as key and stored
		// hex-encoded in the _OBF properties.
		Crypt crypt = new Crypt();
		byte[] seed = "12345".getBytes();
		List<String> seen = new ArrayList<>();
		// The fake proxy listens only on loopback and serves on its own thread.
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			Thread t = new Thread(() -> serveProxy(proxy, seen));
			t.start();
			agent("proxy", "REPOSITORY_PROXYHOST", "127.0.0.1",
				"REPOSITORY_PROXYPORT", "" + proxy.getLocalPort(), "agentSeed", "12345",
				"REPOSITORY_PROXYUSER_OBF", StringUtil.byteArrayToAsciiString(crypt.encryptAsByteArray("puser".getBytes(), seed)),
				"REPOSITORY_PROXYPWD_OBF", StringUtil.byteArrayToAsciiString(crypt.encryptAsByteArray("ppwd".getBytes(), seed)));
			// Nothing listens on localhost port 1, so status 0 shows the proxy answered in its
			// place, with loopback traffic proxied too.
			assertEquals(0, new CheckURLAvailability("http://localhost:1/em/console").getStatus());
			// A proxy-free agent file plus one more check is expected to drop the proxy settings
			// for later tests. Its result is not asserted.
			agent("noproxy");
			new CheckURLAvailability(m_http + "/em");
		}
		// Only the retried request is recorded: the absolute-form request line and Basic
		// credentials that must decode to the decrypted user and password.
		assertEquals(List.of("GET http://localhost:1/em/console HTTP/1.1",
			"Basic " + Base64.getEncoder().encodeToString("puser:ppwd".getBytes())), seen);
	}

	/** A proxy that asks for Basic credentials, then answers 200 itself, and records what came. */
	static void serveProxy(ServerSocket proxy, List<String> seen)
	{
		// The first connection has no Proxy-Authorization and gets a 407 Basic challenge. The
		// second carries credentials and gets 200 from the proxy itself.
		for (int i = 0; i < 2; i++)
			try (Socket s = proxy.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String request = in.readLine();
				String auth = null;
				// Headers end at the blank line, and header names are matched without regard to
				// case.
				for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
					if (h.toLowerCase().startsWith("proxy-authorization:"))
						auth = h.substring(h.indexOf(':') + 1).trim();
				OutputStream out = s.getOutputStream();
				if (auth == null)
					out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\""
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				else
				{
					seen.add(request);
					seen.add(auth);
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"
						.getBytes(StandardCharsets.US_ASCII));
				}
			}
			catch (Exception e)
			{
				// Errors go into seen so they fail the final list assertion instead of dying
				// unseen on this thread.
				seen.add(e.toString());
			}
	}

	/**
	 * The socket is closed on return, so the port is left with no listener, and connecting to it
	 * is refused.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}
}
