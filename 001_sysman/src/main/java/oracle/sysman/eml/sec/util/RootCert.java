/*
 * Creates a self-signed RSA root certificate and its password-protected private key, writing both
 * into a given directory. main takes the directory and an optional password from the command line.
 * When no password is given, it makes one from a random seed, then calls getKeyAndCertificate.
 * That method builds the subject name from eight esm.* system properties, in the index order
 * shared by the parallel pkix_type and asn1_type tables. It then adds CA key-usage extensions,
 * signs, and writes three files: the encrypted key, the DER certificate and a Base64 copy between
 * CERT_START and CERT_END markers.
 */
package oracle.sysman.eml.sec.util;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.ASN1.ASN1String;
import com.phaos.cert.PKIX;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.cert.extension.BasicConstraintsExtension;
import com.phaos.cert.extension.KeyUsageExtension;
import com.phaos.cert.extension.SubjectKeyIDExtension;
import com.phaos.crypto.AlgID;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.KeyPairGenerator;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RandomBitsSource;
import com.phaos.utils.CryptoUtils;
import com.phaos.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Vector;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class RootCert implements SecConstants
{

	/* cert wallet properties */
	public static final int strength = 2048;
	/**
	 * 3650 days times 86,400,000 ms is 315,360,000,000 ms, far beyond int range, so the expiry
	 * computation multiplies by a long literal.
	 */
	public static final int validDays = 3650;

	public static final String CERT_NAME     = "ca-cert.der";
	public static final String ENC_KEY_NAME  = "enc-ca-key.der";
	public static final String CERT_START    = "-----BEGIN CERTIFICATE-----";
	public static final String CERT_END      = "-----END CERTIFICATE-----";

	public static final Category  m_log =
	    Category.getInstance ("sec.RootCert");

	/**
	 * These are the string type codes handed to ASN1String for each name attribute. Index i here
	 * matches index i in pkix_type and the esm.* property order used by getKeyAndCertificate.
	 */
	public static int[] asn1_type = {
		22,  	// dc
		19,	// C
		19,	// ST
		19,	// L
		20, 	//O
		19, 	//OU
		20, 	//CN
		22	// EmailAddr
	};

	public static ASN1ObjectID[] pkix_type = {
		PKIX.id_domainComponent,
		PKIX.id_at_countryName,
		PKIX.id_at_stateOrProvinceName,
		PKIX.id_at_localityName,
		PKIX.id_at_organizationName,
		PKIX.id_at_organizationalUnitName,
		PKIX.id_at_commonName,
		PKIX.emailAddress
	};

	public static String[] attrs =
	{
		"Domain Component: ",
		"Country: ",
		"State: ",
		"Locality: ",
		"Organization: ",
		"Organizational Unit: ",
		"Common Name: ",
		"Email Address: ",
	};

	public static String[] certEnvProperties =
	{
		"DOMAIN_COMPONENT",
		"COUNTRY",
		"STATE",
		"LOCALITY: ",
		"ORGANIZATION",
		"ORGANIZATION_UNIT",
		"CA_NAME",
		"EMAIL_ADDR"
	};

	public static void main (String [] args) throws Exception
	{
		String dir = null, passwd = null;

		SecUtil.initLogging();

		if (args != null && args.length > 0 )
		{
			dir = args[0];

			if (args.length == 2)
				passwd = args[1];
			else
			{
				// With exactly one argument the password is the MD5 string of a random seed. With
				// three or more arguments the generated password is also used, since only a length
				// of exactly 2 selects args[1].
				String seed = Verifier.generateSeedStr();
				passwd = SecUtil.getMD5Str(seed);
			}
		}

		RootCert rootCert = new RootCert();
		rootCert.getKeyAndCertificate(passwd, dir);
	}

	/**
	 * Returns a two-element Vector: element 0 is the DER encoding of the signed certificate,
	 * element 1 the encoded bytes of the key held by caKey. The serial number is the seed string
	 * parsed by BigInteger as decimal digits, and validity starts at the moment of the call.
	 */
	public Vector getKeyAndCertificate(String passwd, String dir) throws Exception
	{
		Vector certAndKey = new Vector();

		String certDER = RootCert.CERT_NAME;
		String certText = "b64certificate.txt";
		String encKeyDER = RootCert.ENC_KEY_NAME;

		try {
			// A null or missing directory lands in the catch below, which logs and ends the JVM
			// with status 2 instead of throwing to the caller.
			File oraclesecurity = new File(dir);

			if ( !oraclesecurity.exists())
				throw new Exception("missing: " + dir);

			String sep = (String)System.getProperties().get("file.separator");
			certDER = dir + sep + certDER;
			certText = dir + sep + certText;
			encKeyDER = dir + sep + encKeyDER;
		} catch (Exception e_file)
		{
			m_log.error(e_file.toString());
			System.exit(2);
		}

		FileOutputStream certOS_der = new FileOutputStream(certDER);
		FileOutputStream certOS_b64 = new FileOutputStream(certText);
		FileOutputStream keyOS = new FileOutputStream(encKeyDER);

		// Generate a big integer using random number
		BigInteger serial = new BigInteger(Verifier.generateSeedStr());
		// The end of validity is validDays from now, as long as the wallets FSWalletUtil signs.
		Date expiry = new Date(System.currentTimeMillis() + RootCert.validDays * 86400000L);

		KeyPairGenerator kpg = KeyPairGenerator.getInstance(AlgID.rsaEncryption);
		kpg.initialize(RootCert.strength, RandomBitsSource.getDefault());
		KeyPair kp = kpg.generateKeyPair();

		// The private key is wrapped with passwd and written first, and its stream is closed
		// before the certificate is built.
		PrivateKeyPKCS8 caKey = new PrivateKeyPKCS8(passwd, kp.getPrivate());
		caKey.output(keyOS);
		keyOS.close();

		// The eight components read esm.DC, esm.COUNTRY, esm.STATE, esm.LOC, esm.ORG, esm.ORGUNIT,
		// esm.HOSTNAME and esm.EMAIL in that order. new String on an unset property throws
		// NullPointerException, so all eight must be defined.
		X500Name name = new X500Name();
		ASN1String asn1Str = null;
		String val = null;
		ASN1ObjectID pkix = null;

		// DC entry
		val = new String(System.getProperty("esm.DC"));
		pkix = RootCert.pkix_type[0];
		asn1Str = new ASN1String(val, RootCert.asn1_type[0]);
		name.addComponent(pkix, asn1Str);

		// Country code
		val = new String(System.getProperty("esm.COUNTRY"));
		pkix = RootCert.pkix_type[1];
		asn1Str = new ASN1String(val, RootCert.asn1_type[1]);
		name.addComponent(pkix, asn1Str);

		// State(Province) entry
		val = new String(System.getProperty("esm.STATE"));
		pkix = RootCert.pkix_type[2];
		asn1Str = new ASN1String(val, RootCert.asn1_type[2]);
		name.addComponent(pkix, asn1Str);

		// Location(or City) entry
		val = new String(System.getProperty("esm.LOC"));
		pkix = RootCert.pkix_type[3];
		asn1Str = new ASN1String(val, RootCert.asn1_type[3]);
		name.addComponent(pkix, asn1Str);

		// Organizational entry
		val = new String(System.getProperty("esm.ORG"));
		pkix = RootCert.pkix_type[4];
		asn1Str = new ASN1String(val, RootCert.asn1_type[4]);
		name.addComponent(pkix, asn1Str);

		// Organizational Unit entry
		val = new String(System.getProperty("esm.ORGUNIT"));
		pkix = RootCert.pkix_type[5];
		asn1Str = new ASN1String(val, RootCert.asn1_type[5]);
		name.addComponent(pkix, asn1Str);

		// Host name
		val = new String(System.getProperty("esm.HOSTNAME"));
		pkix = RootCert.pkix_type[6];
		asn1Str = new ASN1String(val, RootCert.asn1_type[6]);
		name.addComponent(pkix, asn1Str);

		// Email address
		val = new String(System.getProperty("esm.EMAIL"));
		pkix = RootCert.pkix_type[7];
		asn1Str = new ASN1String(val, RootCert.asn1_type[7]);
		name.addComponent(pkix, asn1Str);

		m_log.debug("Serial Number (big integer) used - " + serial);

		// Subject and issuer are the same name and the certificate is signed with its own private
		// key, which makes it self-signed. It is valid from now until expiry.
		X509 cert = new X509(name, kp.getPublic(), name, kp.getPrivate(), serial,
		    new Date(), expiry);

		cert.addExtension(new BasicConstraintsExtension(true, true));

		// These are bit positions 0, 5, 6 and 1: digital signature, certificate signing, CRL
		// signing and non-repudiation.
		cert.addExtension(new KeyUsageExtension(
		    new int[] {X500DistinguishedName.DIGITAL_SIGNATURE, X500DistinguishedName.KEY_CERT_SIGN,
		    X500DistinguishedName.CRL_SIGN, X500DistinguishedName.NON_REPUDIATION}, true));

        byte[] keyID = CryptoUtils.generateKeyID(cert.getPublicKey());
        cert.addExtension(new SubjectKeyIDExtension(keyID));

		// Signing comes after every extension is added so that the signature covers them.
		cert.sign();

                cert.output(certOS_der);
		certOS_der.close();

		byte[] bytes = cert.getEncoded();
		String b64Text =  Utils.toBase64(bytes, true);

		// write the cert in Base64 text format
		String markedText = RootCert.CERT_START + "\n" + b64Text +
			RootCert.CERT_END + "\n";
		certOS_b64.write(markedText.getBytes());
		certOS_b64.close();

		certAndKey.addElement(bytes);

		// CA private key
		bytes = caKey.getKey().getEncoded();
		certAndKey.addElement(bytes);

		return (certAndKey);
	}
}
