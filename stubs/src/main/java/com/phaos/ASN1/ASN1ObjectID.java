// Stand-in for the com.phaos toolkit class ASN1ObjectID, over BouncyCastle.
package com.phaos.ASN1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ASN1ObjectID extends ASN1Object
{
	public ASN1ObjectID(String dotted)
	{
		super(new ASN1ObjectIdentifier(dotted));
	}
}
