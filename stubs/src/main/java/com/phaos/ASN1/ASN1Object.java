// Stand-in for the com.phaos toolkit class ASN1Object, over BouncyCastle: one ASN.1 value.
package com.phaos.ASN1;

import org.bouncycastle.asn1.ASN1Encodable;

public class ASN1Object
{
	private final ASN1Encodable m_value;

	public ASN1Object(ASN1Encodable value)
	{
		m_value = value;
	}

	public ASN1Encodable getBCValue()
	{
		return m_value;
	}

	/** The plain text of a string, the dotted form of an object id. */
	public String toString()
	{
		return m_value instanceof org.bouncycastle.asn1.ASN1String
			? ((org.bouncycastle.asn1.ASN1String)m_value).getString() : m_value.toString();
	}
}
