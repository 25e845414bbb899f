// Stand-in for the com.phaos toolkit class AlgID: each holds a JCA algorithm name.
package com.phaos.crypto;

public class AlgID
{
	public static final AlgID rsaEncryption = new AlgID("RSA");
	public static final AlgID dsa = new AlgID("DSA");
	public static final AlgID sha_1 = new AlgID("SHA-1");
	final String m_name;

	private AlgID(String name)
	{
		m_name = name;
	}
}
