package oracle.sysman.eml.sec;

import static oracle.sysman.eml.sec.SecTestSupport.CA_PWD;
import static oracle.sysman.eml.sec.SecTestSupport.cert;
import static oracle.sysman.eml.sec.SecTestSupport.read;
import static oracle.sysman.eml.sec.SecTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import com.phaos.cert.PKIX;
import com.phaos.cert.X500Name;

import oracle.sysman.eml.sec.fsc.FSRootCert;
import oracle.sysman.eml.sec.fsc.FSWalletUtil;
import oracle.sysman.eml.sec.util.Obfuscate;
import oracle.sysman.eml.sec.util.PhaosWallet;
import oracle.sysman.eml.sec.util.RootCert;
import oracle.sysman.eml.sec.util.X500DistinguishedName;
import oracle.sysman.util.crypt.Verifier;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateToolsTest
{
	@TempDir
	static File m_tmp;
	static File m_ca;

	@BeforeAll
	static void makeCa() throws Exception
	{
		m_ca = SecTestSupport.makeCa(new File(m_tmp, "ca"));
	}

	@Test
	void rootCertMakesSelfSignedCa() throws Exception
	{
		X509Certificate ca = cert(new File(m_ca, RootCert.CERT_NAME));
		// SecTestSupport fixes the subject, shown here in the order X500Principal.toString prints
		// it.
		assertEquals("EMAILADDRESS=ca@example, CN=ca.example, OU=Unit, O=Org, L=Town, ST=CA, C=US, DC=example",
			ca.getSubjectX500Principal().toString());
		// Issuer equal to subject and a signature that verifies with its own key make the
		// certificate self-signed. A basic-constraints value of 0 or more marks a CA.
		assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
		ca.verify(ca.getPublicKey());
		ca.checkValidity();
		assertTrue(ca.getBasicConstraints() >= 0);
		// The Base64 copy must decode to the same certificate, and the encrypted key file must not
		// be empty.
		assertEquals(ca, cert(new File(m_ca, "b64certificate.txt")));
		assertTrue(new File(m_ca, RootCert.ENC_KEY_NAME).length() > 0);

		// Pointed at a directory that does not exist, RootCert is expected to exit with 2.
		Object[] r = run(List.of(), "", RootCert.class, new File(m_tmp, "none").getPath(), "p");
		assertEquals(2, r[0]);
	}

	@Test
	void fsRootCertGeneratesChecksDisplaysAndSaves() throws Exception
	{
		File dir = new File(m_tmp, "fs");
		dir.mkdirs();
		List<String> esm = new ArrayList<>();
		// The ESM pairs are passed as name=value settings. The generated subject's O value is
		// expected to read Org.
		for (String[] p : SecTestSupport.ESM)
			esm.add(p[0] + "=" + p[1]);
		assertEquals(0, run(esm, "", FSRootCert.class, "-generateCert", "-dir", dir.getPath(), "-pwd", "p")[0]);
		assertEquals("Org", cert(new File(dir, RootCert.CERT_NAME)).getSubjectX500Principal()
			.getName().replaceAll(".*O=([^,]*).*", "$1"));

		// rootKeyDir tells the later commands where the generated key and certificate live.
		List<String> at = List.of("-DrootKeyDir=" + dir);
		assertEquals(0, run(at, "", FSRootCert.class, "-checkRootKey")[0]);
		Object[] shown = run(at, "", FSRootCert.class, "-displayCert");
		assertEquals(0, shown[0]);
		// -displayCert prints b64certificate.txt as it stands, and -saveCert writes that same text
		// to the given file.
		assertEquals(read(new File(dir, "b64certificate.txt")), shown[1]);
		File saved = new File(m_tmp, "saved.pem");
		assertEquals(0, run(at, "", FSRootCert.class, "-saveCert", saved.getPath())[0]);
		assertEquals(shown[1], read(saved));

		// With no root key in the directory, each command exits with 1. So does -checkRootKey in
		// CENTRAL console mode, even where the key exists.
		List<String> empty = List.of("-DrootKeyDir=" + m_tmp);
		assertEquals(1, run(empty, "", FSRootCert.class, "-checkRootKey")[0]);
		assertEquals(1, run(empty, "", FSRootCert.class, "-displayCert")[0]);
		assertEquals(1, run(empty, "", FSRootCert.class, "-saveCert", saved.getPath() + "2")[0]);
		assertEquals(1, run(List.of("-DrootKeyDir=" + dir, "-DemConsoleMode=CENTRAL"), "",
			FSRootCert.class, "-checkRootKey")[0]);
	}

	@Test
	void fsWalletUtilSignsPemRequest() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		// A fresh RSA key pair signs a PKCS#10 request with SHA256withRSA. The request is then
		// wrapped as PEM in 64-character lines.
		byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=agent,O=Org"),
			kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))
			.getEncoded();
		File req = new File(m_tmp, "req.pem");
		Files.writeString(req.toPath(), "-----BEGIN CERTIFICATE REQUEST-----\n"
			+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
			+ "\n-----END CERTIFICATE REQUEST-----\n");
		File out = new File(m_tmp, "agent.pem");

		// -gencert takes the request file, the output file and the CA password, and finds the CA
		// through rootKeyDir.
		System.setProperty("rootKeyDir", m_ca.getPath());
		FSWalletUtil.main(new String[] { "-gencert", req.getPath(), out.getPath(), CA_PWD });
		X509Certificate c = cert(out);
		X509Certificate ca = cert(new File(m_ca, RootCert.CERT_NAME));
		// The issued certificate keeps the request's subject and public key and verifies against
		// the CA's key.
		assertEquals(new X500Principal("CN=agent,O=Org"), c.getSubjectX500Principal());
		assertEquals(kp.getPublic(), c.getPublicKey());
		assertEquals(ca.getSubjectX500Principal(), c.getIssuerX500Principal());
		c.verify(ca.getPublicKey());
	}

	@Test
	void fsWalletUtilMakesPkcs12Wallet() throws Exception
	{
		File wdir = new File(m_tmp, "wallet");
		wdir.mkdirs();
		// The wallet password on the command line must be cyphered, while the keystore opens with
		// the plain one. EMAIL in the DN becomes EMAILADDRESS.
		FSWalletUtil.main(new String[] { "-generateWallet", "-dn",
			"CN=host1,OU=EM,O=Org,C=US,EMAIL=admin@example.com", "-walletPwd", Verifier.cypher("walletpw"),
			"-walletLoc", wdir.getPath(), "-rootLoc", m_ca.getPath(), "-rootPwd", CA_PWD });

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(wdir, "ewallet.p12")))
		{
			ks.load(in, "walletpw".toCharArray());
		}
		String alias = ks.aliases().nextElement();
		Certificate[] chain = ks.getCertificateChain(alias);
		X509Certificate user = (X509Certificate)chain[0];
		X509Certificate ca = cert(new File(m_ca, RootCert.CERT_NAME));
		// The map gives the email OID the label EMAILADDRESS in the RFC 1779 form.
		assertEquals("CN=host1, OU=EM, O=Org, C=US, EMAILADDRESS=admin@example.com",
			user.getSubjectX500Principal().getName("RFC1779", Map.of("1.2.840.113549.1.9.1", "EMAILADDRESS")));
		// Type 1 in the alternative names is an rfc822Name, so the email also appears there.
		assertEquals(List.of(List.of(1, "admin@example.com")), new ArrayList<>(user.getSubjectAlternativeNames()));
		user.verify(ca.getPublicKey());
		// The chain holds the user certificate, then the CA. Signing and verifying one byte proves
		// the stored private key matches the certificate.
		assertEquals(ca, chain[1]);
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign((PrivateKey)ks.getKey(alias, "walletpw".toCharArray()));
		s.update(new byte[] { 1 });
		byte[] sig = s.sign();
		s.initVerify(user.getPublicKey());
		s.update(new byte[] { 1 });
		assertTrue(s.verify(sig));

		PhaosWallet w = new PhaosWallet();
		// Null fields are left out of the DN, so only C, O and CN appear.
		w.setAttributes("US", null, null, "Org", null, "host2", null);
		w.setWalletPassword("walletpw");
		// The CA password goes in the array's second slot, and the wallet comes back as bytes from
		// getWallet.
		w.createWallet(new Object[] { null, CA_PWD, null }, m_ca.getPath());
		ks.load(new ByteArrayInputStream(w.getWallet()), "walletpw".toCharArray());
		assertEquals("CN=host2,O=Org,C=US",
			((X509Certificate)ks.getCertificate(ks.aliases().nextElement())).getSubjectX500Principal().getName());
	}

	@Test
	void fsWalletUtilRefusesBadDnAndRootPassword()
	{
		// A DN without CN, a DN with an unknown key, and a wrong CA password each fail, and none
		// of them leaves ewallet.p12 behind.
		for (String[] bad : new String[][] { { "O=Org,C=US", CA_PWD }, { "CN=h,XX=y", CA_PWD },
			{ "CN=h,O=Org", "wrong" } })
			assertThrows(Exception.class, () -> new FSWalletUtil().createUserWallet(bad[0], "pw",
				m_tmp.getPath(), m_ca.getPath(), bad[1]));
		assertTrue(!new File(m_tmp, "ewallet.p12").exists());
	}

	@Test
	void x500NameKeepsQuotesAndEscapesAndRefusesBadDns() throws Exception
	{
		// Spaces around keys and values are dropped, and ; separates like a comma. Quoted or
		// escaped commas stay inside one value with their quotes and escapes. email maps to
		// emailAddress.
		X500Name n = X500DistinguishedName.getX500Name(" CN = \"a,b\" ; O=x\\,y,email=e@x");
		assertEquals("\"a,b\"", n.getAttributeValue(PKIX.id_at_commonName).toString());
		assertEquals("x\\,y", n.getAttributeValue(PKIX.id_at_organizationName).toString());
		assertEquals("e@x", n.getAttributeValue(PKIX.emailAddress).toString());
		// An empty component, an unknown key, an empty value and a missing = each give
		// IncorrectDnFormat.
		for (String bad : new String[] { "CN=a,,O=b", "XX=a", "CN=", "CN" })
			assertEquals("IncorrectDnFormat", assertThrows(Exception.class,
				() -> X500DistinguishedName.getX500Name(bad)).getMessage());
	}

	@Test
	void obfuscateCyphersDecyphersAndStoresKeys() throws Exception
	{
		Object[] c = run(List.of(), "", Obfuscate.class, "-cypher", "s3cret");
		assertEquals(0, c[0]);
		// The cyphered output is one printable token that differs from the input, and decypher
		// recovers it. -decypher prints the secret and a newline.
		String cyphered = ((String)c[1]).trim();
		assertTrue(cyphered.matches("\\p{Graph}+"));
		assertNotEquals("s3cret", cyphered);
		assertEquals("s3cret", Verifier.decypher(cyphered));
		assertEquals("s3cret\n", run(List.of(), "", Obfuscate.class, "-decypher", cyphered)[1]);
		// With no secret argument, -cypher prompts "Enter password" and reads one line from
		// standard input.
		String[] prompted = ((String)run(List.of(), "typed\n", Obfuscate.class, "-cypher")[1]).split("\n");
		assertEquals("Enter password", prompted[0]);
		assertEquals("typed", Verifier.decypher(prompted[1]));
		// Non-hex text fails. So does hex shorter than the 16-byte IV, such as these four bytes.
		assertThrows(Exception.class, () -> Verifier.decypher("not hex"));
		assertThrows(Exception.class, () -> Verifier.decypher("00112233"));

		// -storekey writes commKey= and the cyphered key to repoconn.ora in emdWalletDest. It
		// exits 1 when no emdWalletDest is set.
		assertEquals(0, run(List.of("-DemdWalletDest=" + m_tmp), "", Obfuscate.class, "-storekey", "k1")[0]);
		String stored = read(new File(m_tmp, "repoconn.ora"));
		assertTrue(stored.startsWith("commKey="));
		assertEquals("k1", Verifier.decypher(stored.substring("commKey=".length()).trim()));
		assertEquals(1, run(List.of(), "", Obfuscate.class, "-storekey", "k1")[0]);
		// An unknown option exits 2. No option at all exits 1, with an empty third result element.
		assertEquals(2, run(List.of(), "", Obfuscate.class, "-other")[0]);
		Object[] none = run(List.of(), "", Obfuscate.class);
		assertEquals(1, none[0]);
		assertEquals("", none[2]);
	}
}
