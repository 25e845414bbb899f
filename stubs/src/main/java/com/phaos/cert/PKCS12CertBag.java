// Stand-in for the com.phaos toolkit class PKCS12CertBag: a certificate bag.
package com.phaos.cert;

public class PKCS12CertBag extends PKCS12Bag
{
	/** PKCS12Safe.addBag, not this, puts the bag in the safe. */
	public PKCS12CertBag(PKCS12Safe safe, X509 cert)
	{
		super(cert);
	}
}
