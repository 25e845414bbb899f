// Stand-in for the com.phaos toolkit class RSAPrivateKey, over the JDK.
package com.phaos.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAPrivateKey extends PrivateKey
{
	/** Reads the PKCS#8 DER that getEncoded writes. */
	public RSAPrivateKey(byte[] pkcs8) throws GeneralSecurityException
	{
		super(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
	}
}
