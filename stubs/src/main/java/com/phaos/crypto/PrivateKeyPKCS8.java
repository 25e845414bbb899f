// Stand-in for the com.phaos toolkit class PrivateKeyPKCS8, over BouncyCastle and the JDK: an
// encrypted PKCS#8 key (PKCS#12 SHA-1/3DES PBE by the JDK's cipher, which, unlike BouncyCastle's,
// takes an empty password as OpenSSL does).
package com.phaos.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

public class PrivateKeyPKCS8
{
	private final String m_password;
	private final PrivateKey m_key;

	public PrivateKeyPKCS8(String password, PrivateKey key)
	{
		m_password = password;
		m_key = key;
	}

	/** Reads an encrypted key; a wrong password throws PKCSException. */
	public PrivateKeyPKCS8(String password, InputStream der) throws IOException, PKCSException
	{
		m_password = password;
		m_key = new PrivateKey(new JcaPEMKeyConverter().getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(
			der.readAllBytes()).decryptPrivateKeyInfo(
			new JcePKCSPBEInputDecryptorProviderBuilder().build(password.toCharArray()))));
	}

	public PrivateKey getKey()
	{
		return m_key;
	}

	public void output(OutputStream out) throws IOException, OperatorCreationException
	{
		out.write(new PKCS8EncryptedPrivateKeyInfoBuilder(m_key.getEncoded()).build(
			new JcePKCSPBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
			.build(m_password.toCharArray())).getEncoded());
	}
}
