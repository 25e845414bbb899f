// Stand-in for the com.phaos toolkit class PKCS12Safe: an ordered list of bags.
package com.phaos.cert;

import java.util.Vector;

public class PKCS12Safe
{
	final Vector<PKCS12Bag> m_bags = new Vector<>();

	/** mode is accepted and not used: PKCS12.output password-encrypts every safe. */
	public PKCS12Safe(PKCS12 p12, int mode)
	{
	}

	public void addBag(PKCS12Bag bag)
	{
		m_bags.add(bag);
	}
}
