// Stand-in for the com.phaos toolkit class PrivateKey, over the JDK.
package com.phaos.crypto;

public class PrivateKey
{
	private final java.security.PrivateKey m_key;

	PrivateKey(java.security.PrivateKey key)
	{
		m_key = key;
	}

	public byte[] getEncoded()
	{
		return m_key.getEncoded();
	}

	/** The JCA key, for the other stand-in packages. */
	public java.security.PrivateKey getJCAKey()
	{
		return m_key;
	}
}
