// Stand-in for the com.phaos toolkit class X509ExtensionSet, over BouncyCastle: the inherited
// addExtension(Extension) refuses a second extension of the same type.
package com.phaos.cert;

import org.bouncycastle.asn1.x509.ExtensionsGenerator;

public class X509ExtensionSet extends ExtensionsGenerator
{
}
