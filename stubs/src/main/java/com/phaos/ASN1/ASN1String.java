// Stand-in for the com.phaos toolkit class ASN1String, over BouncyCastle.
package com.phaos.ASN1;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERT61String;

public class ASN1String extends ASN1Object
{
	/** type is the ASN.1 tag: 19 PrintableString, 20 T61String, 22 IA5String. */
	public ASN1String(String value, int type)
	{
		super(switch (type)
		{
			case 19 -> new DERPrintableString(value);
			case 20 -> new DERT61String(value);
			case 22 -> new DERIA5String(value);
			default -> throw new IllegalArgumentException("unsupported string type " + type);
		});
	}
}
