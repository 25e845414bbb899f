// Stand-in for the com.phaos toolkit class SubjectKeyIDExtension, over BouncyCastle.
package com.phaos.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;

public class SubjectKeyIDExtension extends Extension
{
	public SubjectKeyIDExtension(byte[] keyID) throws IOException
	{
		super(subjectKeyIdentifier, false, new DEROctetString(new DEROctetString(keyID)));
	}
}
