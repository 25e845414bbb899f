// Stand-in for the com.phaos toolkit class X509, over BouncyCastle: a parsed certificate keeps
// its encoding; a built one is signed (SHA-256) when encoded after a change.
package com.phaos.cert;

import com.phaos.crypto.PrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509
{
	private X509CertificateHolder m_holder; // null while a built certificate needs signing
	private X500Name m_subject;
	private SubjectPublicKeyInfo m_pub;
	private X500Name m_issuer;
	private PrivateKey m_key;
	private BigInteger m_serial;
	private Date m_notBefore;
	private Date m_notAfter;
	private X509ExtensionSet m_ext = new X509ExtensionSet();

	public X509(InputStream der) throws IOException
	{
		this(der.readAllBytes());
	}

	public X509(byte[] der) throws IOException
	{
		m_holder = new X509CertificateHolder(der);
		m_subject = new X500Name(m_holder.getSubject());
		m_pub = m_holder.getSubjectPublicKeyInfo();
	}

	/** Valid from now for days, issued under caCert's subject name. */
	public X509(CertificateRequest req, X509 caCert, PrivateKey caKey, BigInteger serial, int days)
	{
		this(new X500Name(req.m_req.getSubject()), req.m_req.getSubjectPublicKeyInfo(), caCert.m_subject,
			 caKey, serial, new Date(), new Date(System.currentTimeMillis() + days * 86400000L));
	}

	public X509(X500Name subject, PublicKey pub, X500Name issuer, PrivateKey key, BigInteger serial,
				Date notBefore, Date notAfter)
	{
		this(subject, SubjectPublicKeyInfo.getInstance(pub.getEncoded()), issuer, key, serial, notBefore,
			 notAfter);
	}

	private X509(X500Name subject, SubjectPublicKeyInfo pub, X500Name issuer, PrivateKey key,
				 BigInteger serial, Date notBefore, Date notAfter)
	{
		m_subject = subject;
		m_pub = pub;
		m_issuer = issuer;
		m_key = key;
		m_serial = serial;
		m_notBefore = notBefore;
		m_notAfter = notAfter;
	}

	public void addExtension(Extension ext)
	{
		m_ext.addExtension(ext);
		m_holder = null;
	}

	public void setExtensions(X509ExtensionSet exts)
	{
		m_ext = exts;
		m_holder = null;
	}

	public void setNotBeforeDate(Date notBefore)
	{
		m_notBefore = notBefore;
		m_holder = null;
	}

	public void sign() throws IOException, OperatorCreationException
	{
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(m_issuer.m_name, m_serial, m_notBefore,
			m_notAfter, m_subject.m_name, m_pub);
		if (!m_ext.isEmpty())
		{
			Extensions exts = m_ext.generate();
			for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs())
				b.addExtension(exts.getExtension(oid));
		}
		m_holder = b.build(signer(m_key.getJCAKey()));
	}

	/** DER, signing a built certificate first if it changed. */
	public byte[] getEncoded()
	{
		try
		{
			if (m_holder == null)
				sign();
			return m_holder.getEncoded();
		}
		catch (IOException | OperatorCreationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(getEncoded());
	}

	public X500Name getSubject()
	{
		return m_subject;
	}

	public PublicKey getPublicKey() throws PEMException
	{
		return new JcaPEMKeyConverter().getPublicKey(m_pub);
	}

	static ContentSigner signer(java.security.PrivateKey key) throws OperatorCreationException
	{
		return new JcaContentSignerBuilder("SHA256with" + key.getAlgorithm()).build(key);
	}
}
