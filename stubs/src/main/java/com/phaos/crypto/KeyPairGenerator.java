// Stand-in for the com.phaos toolkit class KeyPairGenerator, over the JDK.
package com.phaos.crypto;

import java.security.NoSuchAlgorithmException;

public class KeyPairGenerator
{
	private final java.security.KeyPairGenerator m_gen;

	private KeyPairGenerator(java.security.KeyPairGenerator gen)
	{
		m_gen = gen;
	}

	public static KeyPairGenerator getInstance(AlgID alg) throws AlgorithmIdentifierException
	{
		try
		{
			return new KeyPairGenerator(java.security.KeyPairGenerator.getInstance(alg.m_name));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AlgorithmIdentifierException(e);
		}
	}

	public void initialize(int bits, RandomBitsSource random)
	{
		m_gen.initialize(bits, random);
	}

	public KeyPair generateKeyPair()
	{
		return new KeyPair(m_gen.generateKeyPair());
	}
}
