// Stand-in for the com.phaos toolkit class KeyPair, over the JDK.
package com.phaos.crypto;

import java.security.PublicKey;

public class KeyPair
{
	private final java.security.KeyPair m_pair;

	KeyPair(java.security.KeyPair pair)
	{
		m_pair = pair;
	}

	public PrivateKey getPrivate()
	{
		return new PrivateKey(m_pair.getPrivate());
	}

	public PublicKey getPublic()
	{
		return m_pair.getPublic();
	}
}
