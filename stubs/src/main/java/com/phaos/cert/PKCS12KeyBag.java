// Stand-in for the com.phaos toolkit class PKCS12KeyBag: a shrouded key bag.
package com.phaos.cert;

import com.phaos.crypto.PrivateKey;

public class PKCS12KeyBag extends PKCS12Bag
{
	/** PKCS12Safe.addBag, not this, puts the bag in the safe. */
	public PKCS12KeyBag(PKCS12Safe safe, PrivateKey key)
	{
		super(key);
	}
}
