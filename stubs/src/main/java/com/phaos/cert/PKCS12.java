// Stand-in for the com.phaos toolkit class PKCS12, over BouncyCastle: a PFX whose safes are
// encrypted, and whose MAC is computed, under one password (PKCS#12 SHA-1/3DES PBE).
package com.phaos.cert;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

public class PKCS12
{
	private String m_password;
	private final Vector<PKCS12Safe> m_safes = new Vector<>();

	public void setPassword(String password)
	{
		m_password = password;
	}

	public void addAuthSafe(PKCS12Safe safe)
	{
		m_safes.add(safe);
	}

	public void output(OutputStream out) throws IOException, PKCSException
	{
		char[] pwd = m_password.toCharArray();
		OutputEncryptor enc = new BcPKCS12PBEOutputEncryptorBuilder(
			PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
			CBCBlockCipher.newInstance(new DESedeEngine())).build(pwd);
		PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
		for (PKCS12Safe safe : m_safes)
		{
			PKCS12SafeBag[] bags = new PKCS12SafeBag[safe.m_bags.size()];
			for (int i = 0; i < bags.length; i++)
				bags[i] = safe.m_bags.get(i).build(enc);
			pfx.addEncryptedData(enc, bags);
		}
		out.write(pfx.build(new BcPKCS12MacCalculatorBuilder(), pwd).getEncoded(ASN1Encoding.DER));
	}
}
