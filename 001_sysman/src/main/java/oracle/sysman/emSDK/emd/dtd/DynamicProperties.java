package oracle.sysman.emSDK.emd.dtd;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sysman.emSDK.xml.XmlParseable;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.apache.log4j.Category;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Contains information about a dynamic properties group.
 * @see java.util.Vector
 * @see oracle.sysman.emSDK.emd.dtd.ValidIf
 * @see oracle.sysman.emSDK.emd.dtd.ExecutionDescriptor
 * @see oracle.sysman.emSDK.emd.dtd.QueryDescriptor
 */
public class DynamicProperties implements XmlPrintable, XmlParseable
{
	/**
	 * Log class object
	 */
	private static final Category m_log = Category.getInstance("emd.targets");

    /* DTD elements tag name */
	static final String TAGNAME = "DynamicProperties";
	
//------------------------------------------------------------------------
    /* DTD attribute keywords/tags */
    /**
     * Attribute <i>NAME</i> for dynamic propery group name (element <i>DynamicProperties</i>).
     */
	static private final String ATTR_NAME="NAME";
    
    /**
     * Attribute <i>PROP_LIST</i> for list of prop names.
     */
	static private final String ATTR_PROP_LIST = "PROP_LIST";
    
    /**
     * Attribute <i>OPT_PROP_LIST</i> for list of optional props names.
     */
	static private final String ATTR_OPT_PROP_LIST = "OPT_PROP_LIST";
    
    /**
     * Attribute <i>FORMAT</i> for the format of the output (element <i>DynamicProperties</i>).
     */
	static private final String ATTR_FORMAT = "FORMAT";

    /**
     * Attribute <i>IS_CRITICAL</i> for element <i>DynamicProperties</i>.
     */
	static private final String ATTR_IS_CRITICAL = "IS_CRITICAL";

//------------------------------------------------------------------------
	// default attribute values
	static private final String FORMAT_TABLE = "TABLE";
	/**
	 * FORMATS lists these names in the order of the FORMATID constants. getFormatId returns an
	 * array index as the id, and printXml indexes FORMATS by the id, so reordering breaks both.
	 */
	static private final String FORMAT_ROW = "ROW";

	/**
	 *  Keep this in the same order as the format ID constants.
	 */
	static private final String FORMATS[]={FORMAT_TABLE, FORMAT_ROW};

	/** A format id */
	static public final int FORMATID_INVALID=-1;
	/** A format id */
	static public final int FORMATID_TABLE=0;
	/** A format id */
	static public final int FORMATID_ROW=1;

	private String      m_name=null;
	/**
	 * The property lists start empty, not null, so enumeration and contains work before init. When
	 * the attribute is given, parseList replaces the whole list.
	 */
	private Vector         m_propList=new Vector();
	private Vector         m_optPropList=new Vector();
	/**
	 * This must stay a valid index into FORMATS, because printXml uses it without a check. It
	 * stays TABLE when FORMAT is absent or empty.
	 */
	private int         m_formatId=FORMATID_TABLE;
	private boolean	    m_isCritical=false;
	/**
	 * The child lists stay null until the first add, so their getters can return null.
	 */
	private Vector      m_validIfs=null;
	private Vector   m_queryDescriptors=null;
	private Vector  m_execDescriptors=null;

	private static final String DELIM=";";
//------------------------------------------------------------------------
	/** Default Constructor. */
	public DynamicProperties() { }

	/**
	 * Create a blank object, just fill name.
	 * @param name the name of the property group.
	 */
	public DynamicProperties(String name)
	{
		this();

		m_name = name;
	}

//------------------------------------------------------------------------
	/**
	 * Fill the initial values of this object from the list of attributes.
	 * @param atts List of attributes.
	 */
	public void  init(Attributes atts) throws SAXException 
	{
		String tmpStr= null;

		m_name = atts.getValue(ATTR_NAME);
		// Only NAME is required. The other attributes keep their defaults when missing or empty.
		if(m_name==null || m_name.equals(""))
			throw new SAXException("Invalid value for "+ATTR_NAME+" in "+TAGNAME);
	
		tmpStr = atts.getValue(ATTR_PROP_LIST);
		if(tmpStr != null && tmpStr.length() >0)
		{
			// Example: "a; b;;c" gives [a, b, c]. Empty tokens between delimiters are skipped, but
			// "a; ;b" gives [a, "", b] because the blank token is trimmed to "".
			m_propList = parseList(tmpStr);
		}

		tmpStr = atts.getValue(ATTR_OPT_PROP_LIST);
		if(tmpStr != null && tmpStr.length() >0)
		{
			m_optPropList = parseList(tmpStr);
		}

		tmpStr = atts.getValue(ATTR_FORMAT);
		if(tmpStr != null && tmpStr.length() >0)
		{
			// An unknown format does not fail the parse. It is logged and treated as TABLE.
			m_formatId = getFormatId(tmpStr);
		}

        // Parse is_critical
        tmpStr = atts.getValue(ATTR_IS_CRITICAL);
        if(tmpStr!=null && tmpStr.length()>0)
        {
            // Only "true" in any case gives true. Any other value gives false.
            m_isCritical = getAttsIsCritical(tmpStr);
        }
	}

	/**
	 * Return an integer Id for a given format string parsed out from XML.
	 * @param format the format string specified by the value of the <i>FORMAT</i> attribute
	 */
	public int getFormatId(String format)
	{
		int formatId = FORMATID_INVALID;

		// The matching index is the format id, and matching ignores case. Example: "row" gives 1.
		for (int iter = 0; iter < FORMATS.length; iter++)
		{
			if(FORMATS[iter].equalsIgnoreCase(format))
			{
				formatId = iter;
				break;
			}
		}

		if (formatId == FORMATID_INVALID)
		{
			// The warning includes m_name, which init has already read by this point.
			m_log.warn("Invalid format "+format+" specified for "+m_name+"::Defaulting to "+FORMATS[FORMATID_TABLE]);
			formatId = FORMATID_TABLE;
		}
		return formatId;
	}

	/**
	 * Return the value of the is_critical attribute for the DynamicProperties element.
	 * @param isCritical string representation of the isCritical attribute, parsed from XML.
	 */
    public boolean getAttsIsCritical(String isCritical)
    {

        boolean b_isCritical = false;

        // isCritical must not be null. init calls this only with a non-empty value.
        if (isCritical.equalsIgnoreCase("TRUE")) b_isCritical = true;
        return b_isCritical;
    }


//------------------------------------------------------------------------
	/**
	 * Return the name of the property group
	 */
	public String getName()
	{
		return m_name;
	}

    
    /**
     * Return the is_critical flag.
     */
    public boolean getIsCritical()
    {
        return m_isCritical;
    }

//------------------------------------------------------------------------
    /**
     * Returns list of validIf expressions in this object.
     * @return List of ValidIf objects.
     * @see oracle.sysman.emSDK.emd.dtd.ValidIf
     */
	public Vector getValidIfs()
	{
		// This returns the held list itself, or null if no ValidIf was added.
		return m_validIfs;
	}

	/**
	 * Insert a valid if expression element <i>vf</i> in this object.
	 * @see oracle.sysman.emSDK.emd.dtd.ValidIf
	 */
	public void      addValidIf(ValidIf vf)
	{
		if(m_validIfs==null) 
			m_validIfs= new Vector();
		m_validIfs.addElement(vf);
	}

//------------------------------------------------------------------------
    /**
     * Returns list of query descriptors.
     * @return list of QueryDescriptor objects.
     * @see oracle.sysman.emSDK.emd.dtd.QueryDescriptor
     */
	public Vector getQueryDescriptors()
	{
		// This returns null if no query descriptor was added.
		return m_queryDescriptors;
	}
    
	/**
	 * Insert query descriptor for this object.
	 * @see oracle.sysman.emSDK.emd.dtd.QueryDescriptor
	 */
	public void       addQueryDescriptor(QueryDescriptor qd)
	{
		if(m_queryDescriptors==null) 
			m_queryDescriptors= new Vector();

		m_queryDescriptors.addElement(qd);
	}

 //------------------------------------------------------------------------
    /**
     * Returns list of execution descriptors.
     * @return List of ExecutionDescriptor objects.
     * @see oracle.sysman.emSDK.emd.dtd.ExecutionDescriptor
     */
	public Vector getExecDescriptors()
	{
		// This returns null if no execution descriptor was added.
		return m_execDescriptors;
	}
    
    /**
     * Add an execution descriptor element for this object.
     * @see oracle.sysman.emSDK.emd.dtd.ExecutionDescriptor
     */
	public void   addExecDescriptor(ExecutionDescriptor ed)
	{
		if(m_execDescriptors==null) 
			m_execDescriptors= new Vector();

		m_execDescriptors.addElement(ed);
	}

//------------------------------------------------------------------------
    /**
     * Returns an enumeration of the props retrievable from the dynamic property group.
     * @see java.util.Enumeration
     */
	public Enumeration getReqPropsEn()
	{
		return m_propList.elements();
	}
    
    /**
     * Returns an enumeration of the optional props retrievable from the dynamic property group.
     * @see java.util.Enumeration
     */
	public Enumeration getOptPropsEn()
	{
		return m_optPropList.elements();
	}
    
    /**
     * Checks if a prop with a given name is one of the required properties of a dynamic property group.
     * @param propName name of the property to find.
     * @return true is the property is a required property of this dynamic property group.
     */
    public boolean containsReqProp(String propName)
    {
        // The match is exact and case-sensitive against the trimmed names from PROP_LIST.
        boolean retVal = m_propList.contains(propName);
        
        return retVal;
    }

    /** 
     * Checks if a prop is available in the collected optional properties of a dynamic property group.
     * @param propName name of the property to find.
     * @return true is the property is an optional property of this dynamic property group.
     */
    public boolean containsOptProp(String propName)
    {
        boolean retVal = m_optPropList.contains(propName);
        
        return retVal;
    }


//------------------------------------------------------------------------
    /**
     * Get the output format id of the XML subtree contained by the XML parent tag of this object.
     */
	public int getFormatId()
	{
		return m_formatId;
	}


//------------------------------------------------------------------------
	/**
	 * Print this object in raw XML format to output stream 
	 * @param pw the output stream object within which we print the XML stream.
	 */
	public void        printXml(XmlPrintWriter pw)
	{
		pw.print('<');
		pw.print(TAGNAME);
		/* print attributes */
		pw.printAttr(ATTR_NAME, m_name );

		// Empty lists are not written. Parsing the output again then leaves the empty default in
		// place.
		if(! m_propList.isEmpty())
			pw.printAttr(ATTR_PROP_LIST, vectToStr(m_propList));

		if(! m_optPropList.isEmpty())
			pw.printAttr(ATTR_OPT_PROP_LIST, vectToStr(m_optPropList));

		// FORMAT is always written, even when it is the default TABLE.
		pw.printAttr(ATTR_FORMAT, FORMATS[m_formatId] );
        pw.printAttr(ATTR_IS_CRITICAL, m_isCritical, false );
		pw.println('>');

		/* print children */
        pw.printXml(m_validIfs);
        pw.printXml(m_queryDescriptors);
		pw.printXml(m_execDescriptors);

		// An end tag closes the element because child elements may come before it.
		pw.endTag(TAGNAME);
	}

//------------------------------------------------------------------------
    /**
     * Convert the list property names expressed as one single string to a Java Vector.
     * @param list the semi-colon separated list of property names expressed as a single string
     */
	private Vector parseList(String list)
	{
		Vector retList=new Vector();
		StringTokenizer stok=new StringTokenizer(list, DELIM);
		
		while(stok.hasMoreTokens())
			retList.add(stok.nextToken().trim());
		
		return retList;
	}
    
    /**
     * Does the opposite of {@link #parseList} method, represents the Java Vector
     * of property names as one single (semi-colon separated) string instance.
     */
	private String vectToStr(Vector list)
	{
		StringBuffer strBuf = new StringBuffer();
		Enumeration els = list.elements();
		
		while(els.hasMoreElements())
		{
			// The delimiter goes only between entries, so [a, b] gives "a;b". An entry that
			// contains ";" would come back as two entries when parsed again.
			if(strBuf.length()>0) strBuf.append(DELIM);
			strBuf.append((String)els.nextElement());
		}
		
		return strBuf.toString();
	}
} // end of DynamicProperties
