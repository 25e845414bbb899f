// Stand-in for the com.phaos toolkit class BasicConstraintsExtension, over BouncyCastle.
package com.phaos.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraintsExtension extends Extension
{
	public BasicConstraintsExtension(boolean ca, boolean critical) throws IOException
	{
		super(basicConstraints, critical, new DEROctetString(new BasicConstraints(ca)));
	}
}
