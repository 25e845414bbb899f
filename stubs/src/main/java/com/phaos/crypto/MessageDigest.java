// Stand-in for the com.phaos toolkit class MessageDigest, over the JDK.
package com.phaos.crypto;

import java.security.NoSuchAlgorithmException;

public class MessageDigest
{
	private final java.security.MessageDigest m_md;

	private MessageDigest(java.security.MessageDigest md)
	{
		m_md = md;
	}

	public static MessageDigest getInstance(AlgID alg) throws AlgorithmIdentifierException
	{
		try
		{
			return new MessageDigest(java.security.MessageDigest.getInstance(alg.m_name));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AlgorithmIdentifierException(e);
		}
	}

	public byte[] computeDigest(byte[] data)
	{
		return m_md.digest(data);
	}
}
