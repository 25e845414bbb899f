// Stand-in for the com.phaos toolkit class AttributeSet, over BouncyCastle.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.pkcs.Attribute;

public class AttributeSet
{
	private final Attribute[] m_attrs;

	AttributeSet(Attribute[] attrs)
	{
		m_attrs = attrs;
	}

	/** The attribute types, as ASN1ObjectID. */
	public Enumeration<ASN1ObjectID> types()
	{
		Vector<ASN1ObjectID> types = new Vector<>();
		for (Attribute a : m_attrs)
			types.add(new ASN1ObjectID(a.getAttrType().getId()));
		return types.elements();
	}
}
