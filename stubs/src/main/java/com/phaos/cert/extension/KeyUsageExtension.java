// Stand-in for the com.phaos toolkit class KeyUsageExtension, over BouncyCastle.
package com.phaos.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;

public class KeyUsageExtension extends Extension
{
	/** bits holds X.509 bit numbers: 0 digitalSignature ... 8 decipherOnly. */
	public KeyUsageExtension(int[] bits, boolean critical) throws IOException
	{
		super(keyUsage, critical, new DEROctetString(new KeyUsage(flags(bits))));
	}

	private static int flags(int[] bits)
	{
		int flags = 0;
		for (int bit : bits)
			flags |= bit < 8 ? 0x80 >> bit : KeyUsage.decipherOnly;
		return flags;
	}
}
