// Stand-in for the com.phaos toolkit class CertificateRequest, over BouncyCastle: PKCS#10.
package com.phaos.cert;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.crypto.KeyPair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class CertificateRequest
{
	PKCS10CertificationRequest m_req; // null until a built request is signed
	private PKCS10CertificationRequestBuilder m_builder;
	private java.security.PrivateKey m_key;

	public CertificateRequest(X500Name subject, KeyPair kp)
	{
		m_builder = new JcaPKCS10CertificationRequestBuilder(subject.m_name, kp.getPublic());
		m_key = kp.getPrivate().getJCAKey();
	}

	public CertificateRequest(byte[] der) throws IOException
	{
		m_req = new PKCS10CertificationRequest(der);
	}

	public CertificateRequest(InputStream der) throws IOException
	{
		this(der.readAllBytes());
	}

	public void addAttribute(ASN1ObjectID type, X509ExtensionSet value)
	{
		m_builder.addAttribute((ASN1ObjectIdentifier)type.getBCValue(), value.generate());
	}

	public void sign() throws OperatorCreationException
	{
		m_req = m_builder.build(X509.signer(m_key));
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(m_req.getEncoded());
	}

	public AttributeSet getAttributes()
	{
		return new AttributeSet(m_req.getAttributes());
	}

	/** The extensions of the extensionRequest attribute, or null without one. */
	public X509ExtensionSet getExtensions()
	{
		Extensions exts = m_req.getRequestedExtensions();
		if (exts == null)
			return null;
		X509ExtensionSet set = new X509ExtensionSet();
		set.addExtensions(exts);
		return set;
	}
}
