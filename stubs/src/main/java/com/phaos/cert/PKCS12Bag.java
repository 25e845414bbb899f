// Stand-in for the com.phaos toolkit class PKCS12Bag, over BouncyCastle: keeps a key or a
// certificate and the bag attributes until PKCS12.output builds the bag.
package com.phaos.cert;

import com.phaos.crypto.PrivateKey;

import java.io.IOException;

import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;

public abstract class PKCS12Bag
{
	private final Object m_content;
	private byte[] m_localKeyID;
	private String m_friendlyName;

	PKCS12Bag(Object content)
	{
		m_content = content;
	}

	public void setLocalKeyID(byte[] id)
	{
		m_localKeyID = id;
	}

	public void setFriendlyName(String name)
	{
		m_friendlyName = name;
	}

	/** A certificate bag, or a key bag shrouded with enc. */
	PKCS12SafeBag build(OutputEncryptor enc) throws IOException
	{
		PKCS12SafeBagBuilder b = m_content instanceof X509 cert
			? new PKCS12SafeBagBuilder(Certificate.getInstance(cert.getEncoded()))
			: new PKCS12SafeBagBuilder(PrivateKeyInfo.getInstance(((PrivateKey)m_content).getEncoded()), enc);
		if (m_friendlyName != null)
			b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(m_friendlyName));
		if (m_localKeyID != null)
			b.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(m_localKeyID));
		return b.build();
	}
}
