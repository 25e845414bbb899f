// Stand-in for the com.phaos toolkit class PKIX: the object ids the callers use.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;

public interface PKIX
{
	ASN1ObjectID id_domainComponent = new ASN1ObjectID("0.9.2342.19200300.100.1.25");
	ASN1ObjectID id_at_countryName = new ASN1ObjectID("2.5.4.6");
	ASN1ObjectID id_at_stateOrProvinceName = new ASN1ObjectID("2.5.4.8");
	ASN1ObjectID id_at_localityName = new ASN1ObjectID("2.5.4.7");
	ASN1ObjectID id_at_organizationName = new ASN1ObjectID("2.5.4.10");
	ASN1ObjectID id_at_organizationalUnitName = new ASN1ObjectID("2.5.4.11");
	ASN1ObjectID id_at_commonName = new ASN1ObjectID("2.5.4.3");
	ASN1ObjectID emailAddress = new ASN1ObjectID("1.2.840.113549.1.9.1");
	ASN1ObjectID extensionRequest = new ASN1ObjectID("1.2.840.113549.1.9.14");
}
