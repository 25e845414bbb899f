// Stand-in for the com.phaos toolkit class X500Name, over BouncyCastle.
package com.phaos.cert;

import com.phaos.ASN1.ASN1Object;
import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.ASN1.ASN1String;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;

public class X500Name
{
	org.bouncycastle.asn1.x500.X500Name m_name;

	public X500Name()
	{
		this(new org.bouncycastle.asn1.x500.X500Name(new RDN[0]));
	}

	X500Name(org.bouncycastle.asn1.x500.X500Name name)
	{
		m_name = name;
	}

	/** Appends an RDN: the first one added is the first of the encoding. */
	public void addComponent(ASN1ObjectID type, ASN1String value)
	{
		RDN[] rdns = Arrays.copyOf(m_name.getRDNs(), m_name.getRDNs().length + 1);
		rdns[rdns.length - 1] = new RDN((ASN1ObjectIdentifier)type.getBCValue(), value.getBCValue());
		m_name = new org.bouncycastle.asn1.x500.X500Name(rdns);
	}

	/** The value of the first RDN of that type, or null. */
	public ASN1Object getAttributeValue(ASN1ObjectID type)
	{
		for (RDN rdn : m_name.getRDNs())
		{
			if (rdn.getFirst().getType().equals(type.getBCValue()))
				return new ASN1Object(rdn.getFirst().getValue());
		}
		return null;
	}

	public String toString()
	{
		return m_name.toString();
	}
}
