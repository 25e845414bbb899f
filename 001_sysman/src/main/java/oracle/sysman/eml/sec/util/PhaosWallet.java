/*
 * Builds a password-protected PKCS#12 wallet for one subject and signs certificate requests with a
 * CA key. Callers first set the subject with setAttributes or setDN and the password with
 * setWalletPassword, then call createWallet. In createWallet, genCertRequest makes a 2048-bit key
 * pair and keeps the encrypted private key in userKeyDER and a signed request in userReqDER;
 * genPKCS12 then signs that request with the CA key and packs the key and the two-certificate
 * chain into pkcs12Wallet. getWallet and createPKCS12File hand out those bytes afterwards. The
 * createCertificate overloads stand apart: they sign a base64 request read from a file and write
 * the certificate between BEGIN/END markers.
 */
package oracle.sysman.eml.sec.util;

import com.phaos.ASN1.ASN1Object;
import com.phaos.cert.AttributeSet;
import com.phaos.cert.CertificateRequest;
import com.phaos.cert.GeneralName;
import com.phaos.cert.PKCS12;
import com.phaos.cert.PKCS12Bag;
import com.phaos.cert.PKCS12CertBag;
import com.phaos.cert.PKCS12KeyBag;
import com.phaos.cert.PKCS12Safe;
import com.phaos.cert.PKIX;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.cert.X509ExtensionSet;
import com.phaos.cert.extension.BasicConstraintsExtension;
import com.phaos.cert.extension.KeyUsageExtension;
import com.phaos.cert.extension.SubjectAltNameExtension;
import com.phaos.cert.extension.SubjectKeyIDExtension;
import com.phaos.crypto.AlgID;
import com.phaos.crypto.AlgorithmIdentifierException;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.KeyPairGenerator;
import com.phaos.crypto.MessageDigest;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.crypto.RandomBitsSource;
import com.phaos.utils.CryptoUtils;
import com.phaos.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class PhaosWallet
     implements
         SecConstants
{
     /**
      * Mode handed by createPKCS12 to both the key safe and the certificate safe it builds.
      */
     int mode = 3;

     /**
      * Certificate lifetime in days, given to the X509 signing constructor in genPKCS12 and
      * createCertificate; setValidDays must run before signing to take effect.
      */
     int validDays = 180;

     String country;

     String state;

     String loc;

     String org;

     String unit;

     String cn;

     String email;

     /**
      * Wallet password: it encrypts the private key in userKeyDER and protects the PKCS#12 output.
      * createWallet refuses an empty one.
      */
     String privatePasswd = "";

     /**
      * Subject string the request is built from; setDN stores it as given and setAttributes
      * composes it. Null until one of them runs.
      */
     String m_DN = null;

     /**
      * DER of the signed request from genCertRequest, parsed again by genPKCS12.
      */
     byte[] userReqDER = null;

     /**
      * Private key as password-encrypted PKCS#8 DER, written by genCertRequest and decrypted by
      * genPKCS12 with the same privatePasswd, so the password must not change between the two
      * calls.
      */
     byte[] userKeyDER = null;

     /**
      * Finished PKCS#12 bytes; null until createWallet succeeds, and also null if createPKCS12
      * failed to encode.
      */
     byte[] pkcs12Wallet = null;

     /**
      * Names of the files looked up under a CA directory by the file-based paths; the key file is
      * read as password-encrypted PKCS#8.
      */
     private String CA_CERT_DER = "ca-cert.der";

     private String ENC_CA_KEY_DER = "enc-ca-key.der";

     private String algName = "RSA";

     // for debug
     private boolean isDebug = false;

    /**
     * Constant representing the begin cert. Value is:
     * "-----BEGIN CERTIFICATE-----"
     */
     public static final String CERT_START =
                                    "-----BEGIN CERTIFICATE-----";

    /**
     * Constant representing the end cert. Value is:
     * "-----END CERTIFICATE-----"
     */
     public static final String CERT_END =
                                    "-----END CERTIFICATE-----";

     public static final Category m_log =
                                      Category.getInstance( "sec.PhaosWallet" );

    public void setValidDays(int days)
    {
         validDays = days;
    }

    public void setAttributes(String country,
                              String state,
                              String loc,
                              String org,
                              String unit,
                              String cn,
                              String email)
    {
         this.country = country;
         this.state = state;
         this.loc = loc;
         this.org = org;
         this.unit = unit;
         this.cn = cn;
         this.email = email;

         // The subject is built from m_DN, so the attributes are joined into a DN as setDN takes it.
         String[][] parts = { { "CN", cn }, { "OU", unit }, { "O", org }, { "L", loc },
                              { "ST", state }, { "C", country }, { "EMAIL", email } };
         StringBuffer dn = new StringBuffer();
         // Only non-empty values are appended, in CN, OU, O, L, ST, C, EMAIL order with no spaces;
         // e.g. cn=web01, org=Ops, country=US and the rest null give CN=web01,O=Ops,C=US.
         for (int i = 0; i < parts.length; i++)
        {
             if ((parts[i][1] != null) && (parts[i][1].length() > 0))
                 dn.append(dn.length() > 0 ? "," : "").append(parts[i][0]).append("=").append(parts[i][1]);
        }
         m_DN = dn.toString();
    }

    /**
     * The raw string is kept in m_DN, and the certificate request subject is built from m_DN
     * alone. The parsed fields only drive the cn check in createWallet and the e-mail extension.
     * setAttributes sets m_DN from its fields.
     */
    public void setDN(String dn)
        throws Exception
    {
        m_DN = dn;

         // Each comma piece is split on '=' and only the first two pieces are used, so "CN=a=b"
         // yields cn "a"; a piece with no '=' makes the second nextToken throw and is dropped by
         // the catch.
         StringTokenizer st = new StringTokenizer(dn, ",");

         // Fields not named in dn keep whatever values they had before; nothing is cleared.
         while (st.hasMoreTokens())
        {
             String strElement = st.nextToken();
             StringTokenizer token = new StringTokenizer(strElement, "=");
             try
            {
                 String name = token.nextToken();
                 String value = token.nextToken();
                 name = name.trim();
                 value = value.trim();

                 // DN component names are matched case-insensitively

                 if( name.equalsIgnoreCase("C") )
                    country = value;
                else if( name.equalsIgnoreCase("ST") )
                    state = value;
                else if( name.equalsIgnoreCase("L") )
                    loc = value;
                else if( name.equalsIgnoreCase("O") )
                    org = value;
                else if( name.equalsIgnoreCase("OU") )
                    unit = value;
                else if( name.equalsIgnoreCase("CN") )
                    cn = value;
                else if( name.equalsIgnoreCase("EMAIL") )
                    email = value;
            }
            catch (Exception e)
            {
                 // malformed components are skipped
            }
        }
    }

    public void setWalletPassword(String passwd)
    {
         // A null password throws NullPointerException here rather than later in createWallet.
         privatePasswd = new String(passwd);
    }

    public byte[] getWallet()
        throws Exception
    {
        // Stays null until createWallet has run genPKCS12.
        if (pkcs12Wallet == null)
        {
             throw new Exception("wallet is null");
        }
         return pkcs12Wallet;
    }

    public void createWallet(Object[] ca, String caLocation)
        throws Exception
    {
        // Both checks run before any key is generated, so a failure leaves userKeyDER, userReqDER
        // and pkcs12Wallet as they were.
        if ((cn == null) || (cn.length() <= 0))
        {
             throw new Exception("genCertRequest: cn is empty");
        }

        if ((privatePasswd == null) || (privatePasswd.length() <= 0))
        {
             throw new Exception("missing password!");
        }

        // Order matters: genPKCS12 reads userReqDER and userKeyDER, which only genCertRequest
        // fills.
        genCertRequest();

        // ca holds the raw CA key at index 0, the CA key password at index 1 and the CA
        // certificate DER at index 2; when caLocation is not "rep" only index 1 is used and the
        // key and certificate come from files.
        genPKCS12( ca, caLocation );

        m_log.debug("createWallet successful");
    }

    public void createCertificate(String crFile, String outFile, String caLocation, String caPassword)
        throws Exception
    {
         PrivateKey caKey = null;
        X509 caCert = null;

        // read file (ca-cert and key)
         String separator = (String)System.getProperties().get("file.separator");
         // Paths are caLocation, the platform separator and the fixed names, e.g. /ca with "/"
         // gives /ca/ca-cert.der and /ca/enc-ca-key.der.
         String caCertDER = caLocation + separator + CA_CERT_DER;
         String caKeyDER = caLocation + separator + ENC_CA_KEY_DER;

        // phaos API
        caCert = new X509(new FileInputStream(caCertDER));
        // caPassword decrypts the PKCS#8 key file; no wallet field is involved in this path.
        caKey = new PrivateKeyPKCS8(caPassword,
                                    new FileInputStream(caKeyDER)).getKey();

        createCertificate(caCert, caKey, crFile, outFile);
    }

    public void createCertificate(Object ca[], String crFile, String outFile)
        throws Exception
    {
         PrivateKey caKey = null;
        X509 caCert = null;

        // phaos API
        byte[] byAryKey = (byte[]) ca[0];
         // Same array layout as in genPKCS12. The raw RSA key is wrapped in PKCS#8 with the
         // password at index 1 and unwrapped at once to get a PrivateKey.
         RSAPrivateKey rsaKey = new RSAPrivateKey(byAryKey);
         PrivateKeyPKCS8 pkcsKey = new PrivateKeyPKCS8( (String) ca[1], rsaKey );
        caKey = pkcsKey.getKey();

        caCert = new X509((byte[]) ca[2]);

        createCertificate(caCert, caKey, crFile, outFile);
    }

    public void createCertificate(X509 caCert, PrivateKey caKey, String crFile,
                                  String outFile)
        throws Exception
    {
        // read request file
         FileInputStream fs = new FileInputStream(crFile);
         BufferedInputStream bs = new BufferedInputStream(fs);
         BufferedReader ds = new BufferedReader(new InputStreamReader(bs));

         String reqLine = null;
         String reqTextBuf = "";
         String beginLine = ds.readLine();
         boolean reqEnd = false;

         // The test needs an index above zero, so the marker may not start the line: "-----BEGIN
         // CERTIFICATE REQUEST-----" holds "----BEGIN" at index 1 and passes. If the first line
         // fails, nothing is written and no exception is raised; an empty file makes readLine
         // return null and indexOf throw NullPointerException.
         if (beginLine.indexOf("----BEGIN") > 0)
        {
             // Collects lines until one holding "----END" or end of file; a missing end marker
             // simply stops at end of file with what was read.
             while (!reqEnd)
            {
                 if ((reqLine = ds.readLine()) != null)
                {
                     if (reqLine.indexOf("----END") > 0)
                    {
                         reqEnd = true;
                    }
                     else
                    {
                         reqTextBuf += reqLine;
                    }
                }
                 else
                {
                     break;
                }
            }

             ds.close();

             // The lines were joined without separators, so the base64 text is decoded as one
             // block.
             byte[] reqDER = Utils.fromBase64(reqTextBuf);

             CertificateRequest cr = new CertificateRequest(reqDER);

             // The serial is parsed as a decimal string from Verifier.generateSeedStr; a
             // non-numeric string would throw NumberFormatException.
             BigInteger serial = new BigInteger(Verifier.generateSeedStr());

            // construct user projected certificate
             X509 cert = new X509(cr, caCert, caKey, serial, validDays);

             FileOutputStream certOS_b64 = new FileOutputStream(outFile);
             byte[] certBytes = cert.getEncoded();
             String b64Text = Utils.toBase64(certBytes, true);
             // The closing marker follows the encoded text directly; no newline is added between
             // them here.
             String markedText = CERT_START + "\n" + b64Text + CERT_END + "\n";
             certOS_b64.write(markedText.getBytes());

             certOS_b64.close();
        }
    }

    public void createPKCS12File(String filename)
        throws Exception
    {
         m_log.debug( "createPKCS12File: Entry. wallet file:" + filename );
        m_log.debug("create wallet file:" + filename);

        // createWallet must have run first; otherwise this throws before the output file is
        // created.
        if (pkcs12Wallet == null)
            throw new Exception("wallet is null");

        // write PKCS12 certificate to file filename
         FileOutputStream out = new FileOutputStream(filename);
         out.write(pkcs12Wallet);

         out.close();
    }

    // generate request
    private void genCertRequest()
        throws Exception
    {

         KeyPairGenerator kpg;
         ByteArrayOutputStream reqOS = new ByteArrayOutputStream();
         ByteArrayOutputStream keyOS = new ByteArrayOutputStream();

        // algName is set to "RSA" in this class, so the DSA branch is reached only when that field
        // holds another value.
        if (algName.equalsIgnoreCase("RSA"))
        {
             kpg = KeyPairGenerator.getInstance(AlgID.rsaEncryption);
        }
        else
        { // AlgID.dsa
             kpg = KeyPairGenerator.getInstance(AlgID.dsa);
        }

         m_log.debug("KeyPairGenerator init...");
        // 2048-bit keys from the default random source.
        kpg.initialize(2048, RandomBitsSource.getDefault());

         m_log.debug("Generating key pair...");
         KeyPair kp = kpg.generateKeyPair();
         m_log.debug("done generating key pair");

        // store the password-encrypted private key
         new PrivateKeyPKCS8(this.privatePasswd,
                             kp.getPrivate()).output(keyOS);

        userKeyDER = keyOS.toByteArray();

         keyOS.close();

        // Construct cert request:
         X500Name name = X500DistinguishedName.getX500Name( m_DN );
         // The subject comes only from m_DN, so setDN or setAttributes must have run; the parsed
         // cn only serves as the precondition checked in createWallet.
         CertificateRequest req = new CertificateRequest(name, kp);
         X509ExtensionSet extSet = new X509ExtensionSet();

         // Extensions are requested in the CSR rather than applied here; genPKCS12 copies them
         // from the request onto the certificate.
         extSet.addExtension(new BasicConstraintsExtension(false, true));
         extSet.addExtension(new KeyUsageExtension(new int[]
            {
            X500DistinguishedName.DIGITAL_SIGNATURE,
            X500DistinguishedName.KEY_ENCIPHERMENT,
            X500DistinguishedName.KEY_AGREEMENT,
            X500DistinguishedName.NON_REPUDIATION
        }, true));

        // The e-mail address becomes an RFC 822 subject alternative name only when non-empty.
        if ((email != null) && (email.length() > 0))
        {
            extSet.addExtension( new SubjectAltNameExtension( new GeneralName( GeneralName.Type.RFC822_NAME, email),
                                                             false)
                               );
        }

         // Subject key identifier derived from the public key.
         extSet.addExtension(new SubjectKeyIDExtension(CryptoUtils.generateKeyID(kp.getPublic())));

         // The extension set rides in the extensionRequest attribute; sign must come after every
         // addAttribute so the signature covers them, and output after sign.
         req.addAttribute(PKIX.extensionRequest, extSet);
         req.sign();
         req.output(reqOS);

        userReqDER = reqOS.toByteArray();
         reqOS.close();

         m_log.debug("genCertRequest: done.");
    }

    // sign generated request
    private void genPKCS12(Object ca[], String caLocation)
        throws Exception
    {
         X509 caCert = null;
         PrivateKey caKey = null;

        // "rep" is matched case-insensitively; any other value is a directory holding the CA
        // files, with ca[1] as the key file password.
        if( caLocation.equalsIgnoreCase( "rep" ) )
        {
            m_log.debug( "genPKCS12:: enter in REP" );
            caCert = new X509((byte[]) ca[2] );
            m_log.debug( "genPKCS12:: caCert = " + caCert );
            // phaos API
            m_log.debug( "genPKCS12:: begin create ca key" );
            byte[] byAryKey = (byte[]) ca[0];
            m_log.debug( "genPKCS12:: byAryKey =" + byAryKey );
            // Only masks are logged, never the CA password or key.
            m_log.debug( "genPKCS12::ca pwd =" + "****" );
            RSAPrivateKey rsaKey = new RSAPrivateKey( byAryKey );
            m_log.debug( "genPKCS12::rsa private key =" + "****" );
            PrivateKeyPKCS8 pkcsKey = new PrivateKeyPKCS8( (String) ca[1], rsaKey );
            m_log.debug( "genPKCS12:: end create pkcsKey = " + "****" );
            caKey = pkcsKey.getKey();
            m_log.debug( "genPKCS12:: caKey = " + "****" );
        }
        else {
            // read file (ca-cert and key)
            String separator = (String)System.getProperties().get("file.separator");
            String caCertDER = caLocation + separator + CA_CERT_DER;
            String caKeyDER = caLocation + separator + ENC_CA_KEY_DER;


            // phaos API
            caCert = new X509(new FileInputStream(caCertDER));
            caKey = new PrivateKeyPKCS8((String) ca[1],
                                        new FileInputStream(caKeyDER)).getKey();

            m_log.debug( "genPKCS12:: end (in file) create ca key = " + "****" );
        }



         BigInteger serial = new BigInteger(Verifier.generateSeedStr());

        //
        // Load the request and sign bytestream
        //
         ByteArrayInputStream crFile = new ByteArrayInputStream(userReqDER);
         // Re-parses the request from genCertRequest to obtain its subject, key and requested
         // extensions.
         CertificateRequest cr = new CertificateRequest(crFile);

         AttributeSet as = cr.getAttributes();

        if (as != null)
        {
             m_log.debug("Serial Number - " + serial);
             m_log.debug("Cert Request Attributes:");

             Enumeration e = as.types();

            while (e.hasMoreElements())
            {
                 m_log.debug(" "  + e.nextElement());
            }
        }

        // construct user projected certificate
         X509 cert = new X509(cr, caCert, caKey, serial, validDays);

        // Let the certificate be valid from one day before now.
         Date nbd = new Date(System.currentTimeMillis() - 86400000L); // date minus 1 day
         m_log.debug("Certificate Start Date: " + nbd.toString());
         // notBefore becomes now minus 86400000 ms (24 hours), so a host whose clock runs up to a
         // day behind already sees the certificate as valid.
         cert.setNotBeforeDate(nbd);

        // If there are extensions in the request,
        // put them into the certificate
         X509ExtensionSet extSet = cr.getExtensions();

        // Extensions from the request's extensionRequest attribute are copied onto the certificate
        // only when the request carries any.
        if (extSet != null)
            cert.setExtensions(extSet);

        // get private key from key file
         PrivateKeyPKCS8 pkcs8 = new PrivateKeyPKCS8(this.privatePasswd,
            new ByteArrayInputStream(userKeyDER));

         // Chain order is leaf at index 0, CA at index 1; createPKCS12, createLocalKeyID and
         // createCertSafe rely on index 0 being the key's own certificate. If encoding fails
         // createPKCS12 returns null, pkcs12Wallet stays null and getWallet throws.
         Vector certs = new Vector();

         certs.addElement(cert);
         certs.addElement(caCert);

        // now we have private key, certificates, save them to pkcs12 file
         pkcs12Wallet = createPKCS12(pkcs8.getKey(), certs, crFile);

         crFile.close();
    }

    public byte[] createPKCS12(PrivateKey pk, Vector certs, InputStream crFileIn)
                        throws IOException
    {
         byte[] pkcs12Bytes = null;
         PKCS12 p12 = new PKCS12();

        p12.setPassword(this.privatePasswd);

         byte[] localKeyID = null;
         String friendly = null;

        // Friendly name comes from the first certificate's common name, or its whole subject when
        // it has none.
        if (certs.size() > 0)
        {
             friendly = createFrienlyName((X509)certs.elementAt(0));
        }

        if ((certs != null) && (certs.size() > 0))
        {
            try
            {
                 // SHA-1 of the leaf certificate's DER; the same bytes go on the key bag and the
                 // leaf's cert bag, tying the key to its certificate. If hashing fails the ID
                 // stays null and neither bag gets one.
                 localKeyID = createLocalKeyID(certs);
            }
            catch (Exception e)
            {
            }
        }

        // 1. create key authenticated safe
        createKeyAuthSafe(p12, pk, friendly, localKeyID);

        // 2. create certificate authenticated safe
        createCertSafe(certs, p12, mode, localKeyID, friendly);

        // 3. save pkcs12 to a byte array
        try
        {
             // Encoding errors are printed and swallowed, so the caller gets null rather than an
             // exception.
             ByteArrayOutputStream os = new ByteArrayOutputStream();
             p12.output(os);
             pkcs12Bytes = os.toByteArray();
             os.close();
        }
        catch (Exception e)
        {
             e.printStackTrace();
        }

        // 4. we're done
         return pkcs12Bytes;
    }

    void createKeyAuthSafe(PKCS12 p12, PrivateKey pkey, String friendlyName, byte[] localKeyID)
    {
         // One safe, built with the mode field, that holds only the private-key bag; the ID and
         // name are set only when present.
         PKCS12Safe keyAuthSafe = new PKCS12Safe(p12, mode);
         PKCS12Bag kb = new PKCS12KeyBag(keyAuthSafe, pkey);

        if (localKeyID != null)
            kb.setLocalKeyID(localKeyID);

        if (friendlyName != null)
            kb.setFriendlyName(friendlyName);

        keyAuthSafe.addBag(kb);
        p12.addAuthSafe(keyAuthSafe);
    }

    byte[] createLocalKeyID(Vector certs)
        throws AlgorithmIdentifierException
    {
         MessageDigest sha = null;

        try
        {
             sha = MessageDigest.getInstance(AlgID.sha_1);
        }
        catch (Exception e)
        {
            // we should not get here
        }

         // Hashes only element 0, the leaf, so the ID equals the one createCertSafe puts on that
         // certificate.
         X509 botCert = (X509)certs.elementAt(0);
         return sha.computeDigest(botCert.getEncoded());
    }

    String createFrienlyName(X509 cert)
    {
         // Prefers the subject's common name attribute; without one the full subject string is
         // used.
         ASN1Object cn = cert.getSubject().getAttributeValue(PKIX.id_at_commonName);

        if (cn != null)
            return cn.toString();
        else
            return cert.getSubject().toString();
    }

    public void createCertSafe(Vector certs, PKCS12 p12, int mode, byte[] localKeyID, String friendly)
    {

        // A null or empty list adds no certificate safe at all.
        if ((certs != null) && (certs.size() > 0))
        {
             PKCS12Safe certAuthSafe = new PKCS12Safe(p12, mode);

            // Walks from the last element down to index 1, so issuers are added before the leaf;
            // with [leaf, ca] the loop adds ca once and stops.
            for (int i = certs.size() - 1; i > 0; i--)
            {
                 certAuthSafe.addBag(new PKCS12CertBag(certAuthSafe, (X509)certs.elementAt(i)));
            }

             // The leaf goes in last and is the only certificate bag given the local key ID and
             // friendly name.
             X509 botCert = (X509)certs.elementAt(0);
             PKCS12Bag b = new PKCS12CertBag(certAuthSafe, botCert);

            if (localKeyID != null)
                b.setLocalKeyID(localKeyID);

            if (friendly != null)
                b.setFriendlyName(friendly);

            certAuthSafe.addBag(b);
            p12.addAuthSafe(certAuthSafe);
        }
    }

    public void printAttributes()
    {
         // Logs at info level; loc and m_DN are not printed.
         m_log.info("printAttributes:");
         m_log.info("country=" + country);
         m_log.info("state=" + state);
         m_log.info("org=" + org);
         m_log.info("unit=" + unit);
         m_log.info("cn=" + cn);
         m_log.info("email=" + email);
    }

    public void setDebug(boolean dbg)
    {
         isDebug = dbg;
    }

    public void debug(String s)
    {
         // Logs at info level whatever isDebug holds.
         m_log.info("PhaosWallet: " + s);
    }
}
