/*
 * Turns a distinguished-name string such as "CN=h, O=x, C=y" into an X500Name and holds the
 * key-usage bit constants RootCert uses. parse splits the string into trimmed "att=value"
 * components. getX500Name then maps each attribute abbreviation through the parallel attr_types,
 * asn1_type and pkix_type tables, adding components in reverse order.
 */
package oracle.sysman.eml.sec.util;

import com.phaos.ASN1.ASN1ObjectID;
import com.phaos.ASN1.ASN1String;
import com.phaos.cert.PKIX;
import com.phaos.cert.X500Name;

import java.util.Vector;

public class X500DistinguishedName 
{

	public static int[] asn1_type =
	{
		22,  	// dc
		19,	// C
		19,	// ST		
		19,	// L
		20, 	//O
		19, 	//OU
		20, // CN
		22	// EmailAddr
	};

	public static ASN1ObjectID[] pkix_type =
	{
		PKIX.id_domainComponent,
		PKIX.id_at_countryName,
		PKIX.id_at_stateOrProvinceName,
		PKIX.id_at_localityName,
		PKIX.id_at_organizationName,
		PKIX.id_at_organizationalUnitName,
		PKIX.id_at_commonName,
		PKIX.emailAddress
	};

	public static String[] attr_type =
	{
		"OCAAMsgDC",
		"OCAAMsgC",
		"OCAAMsgST",
		"OCAAMsgLoc",
		"OCAAMsgON",
		"OCAAMsgOU",
		"OCAAMsgCN",
		"OCAAMsgEmail"
	};

	public static String[] attr_types =
	{
		"DC",
		"C",
		"ST",
		"L",
		"O",
		"OU",
		"CN",
		"Email"
	};

	/**
	 * This equals 8. getX500Name indexes attr_types, asn1_type and pkix_type with this bound, so
	 * all four tables must keep the same length and order.
	 */
	public static int MAX_NUM_ATTRS = attr_type.length;

	/* 
	*   Bit  Bit Name                   Usage       
	* ============================================
	*   0    digitalSignature           Signature       
	*   1    nonRepudiation             Signature       
	*   2    keyEncipherment            Key Transport   
	*   3    dataEncipherment           Key Transport
	*   4    keyAgreement               Key Aggreement  
	*   5    keyCertSign                Signature       
	*   6    cRLSign                    Signature       
	*   7    encipherOnly               Key Aggreement  
	*   8    decipherOnly               Key Aggreement  
	**/

	static final int DIGITAL_SIGNATURE = 0;
    /**
     * These are bit positions from the table above; RootCert passes 0, 5, 6 and 1 to its key usage
     * extension.
     */
    static final int NON_REPUDIATION = 1;
    static final int KEY_ENCIPHERMENT = 2;
	static final int DATA_ENCIPHERMENT = 3;
    static final int KEY_AGREEMENT = 4;
	static final int KEY_CERT_SIGN = 5;
    static final int CRL_SIGN = 6;
	static final int ENCIPHER_ONLY = 7;
    static final int DECIPHER_ONLY = 8;

	private static final String SSL_SMIME_CERT_TYPE =
	    "SSL/SMIME_ENCRYPTION";
	private static final String SMIME_SIGNING_CODE_SIGNING_CERT_TYPE =
	    "SMIME_SIGNING";
	private static final String CA_CERT_TYPE =
	    "CERT SIGNING/CRL SIGNING";
	private static final String NO_CERT_USAGE =
	    "NO_CERT_USAGE";

    public static X500Name getX500Name(String dn)
    throws Exception
	{
		X500Name x500Name = new X500Name();
		Vector arrayComps = null;

		arrayComps = parse(dn);
		ASN1String asn1Str = null;
		int size = arrayComps.size();
		String rdnStr = null, type = null, valueStr= null;
		int index = 0;

		// Walks the components from last to first, so for "CN=h, O=x, C=y" the name receives C,
		// then O, then CN.
		for (int k=size-1; k >= 0; k--)
		{
			rdnStr = ((String)arrayComps.elementAt(k)).trim();
			// Splitting at the first "=" lets the value itself contain "=". Quotes and backslash
			// escapes stay in the value as written.
			index = rdnStr.indexOf("=");
			type = rdnStr.substring(0, index);
			valueStr = rdnStr.substring(index+1);

			boolean found = false;

			for (int i=0; i < MAX_NUM_ATTRS; i++)
			{
				if (type.equalsIgnoreCase(attr_types[i]) )
				{
					found = true;
					asn1Str = new ASN1String(valueStr, asn1_type[i]);
					x500Name.addComponent(pkix_type[i], asn1Str);
					break;
				}
			}

			if ( !found)
				throw new Exception(type + " type is not supported");
		}

		return ( x500Name);
    }

	/**
	 * Returns null for an all-whitespace string, otherwise a Vector of "att=value" strings in
	 * input order. An unquoted comma or semicolon ends a component, while inside double quotes
	 * both are kept. A backslash copies itself plus the next character, so an escaped separator
	 * does not split.
	 */
	private static Vector parse(String s)
    throws Exception
	{
		boolean allWhitespace = true;
		int size = s.length();
		for(int j=0; j < size; j++)
		{
			if( !isWhitespace(s.charAt(j)))
			{
				allWhitespace = false;
				break;
			}
		}
		if( allWhitespace) {
			return null;
		}
		int i=0;
		StringBuffer r=new StringBuffer();
		boolean quoting=false;
		boolean foundRDN=false;
        Vector comps = new Vector();

        while ((i>=0) && (i<s.length()) )
		{
			char c=s.charAt(i);
			if(c == '"')
			{
				quoting = !quoting;
				r.append(c);
			}
			else if( c == ',' || c == ';')
			{
				if(quoting) {
						r.append(c);
				}
				else
				{
					foundRDN=true;
				}
			}
			else if( c == '\\')
			{
				r.append(c);
				c = s.charAt(++i);
				r.append(c);
			}
			else
			{
				r.append(c);
			}
			++i;
			// A component closes at each separator and again at the end of the string. A trailing
			// separator is therefore harmless, while two separators in a row leave an empty
			// component with no "=" and throw IncorrectDnFormat.
			if(foundRDN || i == s.length() )
			{
				int k;
				//make an rdn component String
				String rdn = r.toString();

				//calculate index of "="
				k=rdn.indexOf("=");

				//error if not found
				if(k == -1)
				{
					throw new Exception("IncorrectDnFormat");
				}
				//check the attribute and value
				String value = "";
				String att = rdn.substring(0,k).trim();
				value = rdn.substring(k+1,rdn.length()).trim();

				// Only the eight known attributes with a non-empty value are accepted, matched
				// without regard to case; anything else throws IncorrectDnFormat.
				if ( value != null && value.length() != 0 &&
					(
						(att.equalsIgnoreCase("cn")) ||
						(att.equalsIgnoreCase("email")) ||
						(att.equalsIgnoreCase("o")) ||
						(att.equalsIgnoreCase("ou")) ||
						(att.equalsIgnoreCase("l")) ||
						(att.equalsIgnoreCase("st")) ||
						(att.equalsIgnoreCase("c")) ||
						(att.equalsIgnoreCase("dc"))
					)
				)
				{
					// must have a '=' char to get here
					rdn = att + "=" + value;

					comps.addElement(rdn);

					r = new StringBuffer();
					quoting = false;
					foundRDN=false;
				}
				else
				{
					throw new Exception("IncorrectDnFormat");
				}
			}
		}
		return comps;
	}

	private static boolean isWhitespace(char c)
	{
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
