// Stand-in for the com.phaos toolkit class GeneralName, over BouncyCastle.
package com.phaos.cert;

public class GeneralName extends org.bouncycastle.asn1.x509.GeneralName
{
	public enum Type
	{
		RFC822_NAME(rfc822Name);

		final int m_tag;

		Type(int tag)
		{
			m_tag = tag;
		}
	}

	public GeneralName(Type type, String name)
	{
		super(type.m_tag, name);
	}
}
