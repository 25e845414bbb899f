// Stand-in for the com.phaos toolkit class SubjectAltNameExtension, over BouncyCastle.
package com.phaos.cert.extension;

import com.phaos.cert.GeneralName;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;

public class SubjectAltNameExtension extends Extension
{
	public SubjectAltNameExtension(GeneralName name, boolean critical) throws IOException
	{
		super(subjectAlternativeName, critical, new DEROctetString(new GeneralNames(name)));
	}
}
