// Stand-in for the com.phaos toolkit class CryptoUtils, over BouncyCastle.
package com.phaos.utils;

import java.security.PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;

public class CryptoUtils
{
	/** SHA-1 of the subjectPublicKey bit string (RFC 5280 method 1). */
	public static byte[] generateKeyID(PublicKey key)
	{
		return new BcX509ExtensionUtils().createSubjectKeyIdentifier(
			SubjectPublicKeyInfo.getInstance(key.getEncoded())).getKeyIdentifier();
	}
}
