package HTTPClient;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

/**
 * Part of the HTTPClient stand-in: a peer certificate as the javax.security.cert type that
 * SSLSession.getPeerCertificateChain answers with, over the java.security.cert one. Java 17 no
 * longer makes this type itself.
 */
class PeerCertificate extends javax.security.cert.X509Certificate
{
	private final java.security.cert.X509Certificate m_cert;

	PeerCertificate(java.security.cert.X509Certificate cert)
	{
		m_cert = cert;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		checkValidity(new Date());
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
	{
		try
		{
			m_cert.checkValidity(date);
		}
		catch (java.security.cert.CertificateExpiredException e)
		{
			throw new CertificateExpiredException(e.getMessage());
		}
		catch (java.security.cert.CertificateNotYetValidException e)
		{
			throw new CertificateNotYetValidException(e.getMessage());
		}
	}

	/** Counted from 0, as this type counts. */
	public int getVersion()
	{
		return m_cert.getVersion() - 1;
	}

	public BigInteger getSerialNumber()
	{
		return m_cert.getSerialNumber();
	}

	public Principal getIssuerDN()
	{
		return m_cert.getIssuerDN();
	}

	public Principal getSubjectDN()
	{
		return m_cert.getSubjectDN();
	}

	public Date getNotBefore()
	{
		return m_cert.getNotBefore();
	}

	public Date getNotAfter()
	{
		return m_cert.getNotAfter();
	}

	public String getSigAlgName()
	{
		return m_cert.getSigAlgName();
	}

	public String getSigAlgOID()
	{
		return m_cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams()
	{
		return m_cert.getSigAlgParams();
	}

	public byte[] getEncoded() throws CertificateEncodingException
	{
		try
		{
			return m_cert.getEncoded();
		}
		catch (java.security.cert.CertificateEncodingException e)
		{
			throw new CertificateEncodingException(e.getMessage());
		}
	}

	public void verify(PublicKey key) throws CertificateException
	{
		verify(key, null);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException
	{
		try
		{
			if (sigProvider == null)
				m_cert.verify(key);
			else
				m_cert.verify(key, sigProvider);
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e.toString());
		}
	}

	public PublicKey getPublicKey()
	{
		return m_cert.getPublicKey();
	}

	public String toString()
	{
		return m_cert.toString();
	}
}
