package oracle.sysman.emSDK.emd.dtd;

import oracle.sysman.emSDK.xml.XmlParseable;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents the target to which a target is associated.
 * Older attribute names are still accepted when parsing.
 */
public class AssocTarget  implements XmlPrintable, XmlParseable
{
	/* DTD elements tag name */
	static final String TAGNAME = "AssocTarget";
	
//------------------------------------------------------------------------
	/* DTD attribute keywords/tags */
/**
 * Attribute <i>ASSOC_TARGET</i> for subelement <i>AssocTarget</i>.
 * Represent the name of the target which is associated.
 */
	static private final String ATTR_ASSOC_TARGET= "ASSOC_TARGET";
	
/**
 * Attribute <i>TYPE</i> for subelement <i>AssocTarget</i>.
 * Represent the type of the target being associated.
 */
	static private final String ATTR_TYPE="TYPE";

	/**
	 * Backward compatibility attribute for ATTR_ASSOC_TARGET.
	 */
	static private final String ATTR_ASSOCIATION_NAME = "ASSOCIATION_NAME";

	/* Backward compatibility attribute */
	static private final String ATTR_ASSOC_TARGET_TYPE = "ASSOC_TARGET_TYPE";


//------------------------------------------------------------------------
	private String m_assocTarget = null;
	private String m_type = null;
//------------------------------------------------------------------------
	/**
	 * Default Constructor.
	 */
	public AssocTarget()
	{
	}

	/**
	 * Create a AssocTarget object.
	 * @param assocTarget the target being associated with.
         * @param type the type of the assocTarget
	 * @throws IllegalArgumentException thrown if assocTarget or type is either null or empty string.
	 */
	public AssocTarget(String assocTarget, String type) throws IllegalArgumentException
	{
		this();
		// Both values must be non-empty. The fields are set only after both checks pass.
		if (assocTarget == null || assocTarget.equals(""))
			throw new IllegalArgumentException("Invalid value for ASSOC_TARGET in "+TAGNAME);
		if (type == null || type.equals(""))
			throw new IllegalArgumentException("Invalid value for TYPE in "+TAGNAME);
		else {
			m_assocTarget = assocTarget;
			m_type = type;
		}
	}

	/**
	 * Initialize the object contents from the XML attribute list after parsing.
	 * @param attribs the list of attributes parsed within the XML tag for AssocTarget.
	 * @throws SAXException
	 */
	public void  init(Attributes attribs) throws SAXException 
	{
		/* read attributes for ASSOC_TARGET */
		m_assocTarget = attribs.getValue(ATTR_ASSOC_TARGET);
		// An empty or missing ASSOC_TARGET falls back to the older ASSOCIATION_NAME. The new name
		// wins when both are present.
		if (m_assocTarget == null || m_assocTarget.equals(""))
			m_assocTarget = attribs.getValue(ATTR_ASSOCIATION_NAME);

		// This is still empty after the fallback, so neither attribute gave a value. The message
		// names only the new attribute.
		if (m_assocTarget == null || m_assocTarget.equals(""))
			throw new SAXException(TAGNAME+" given null attribute value for "+ATTR_ASSOC_TARGET);


		m_type = attribs.getValue(ATTR_TYPE);
		// TYPE falls back to the older ASSOC_TARGET_TYPE in the same way.
		if (m_type == null || m_type.equals(""))
			m_type = attribs.getValue(ATTR_ASSOC_TARGET_TYPE);

		if (m_type == null || m_type.equals(""))
			throw new SAXException(TAGNAME+" given null attribute value for "+ATTR_TYPE);
	}

	/**
	 * Pretty prints the DTD object in XML as contained in member values.
	 * @param pw the output object within which we print the XML stream.
	 */
	public void  printXml(XmlPrintWriter pw)
	{
		pw.printIndent();
		pw.print('<');
		pw.print(TAGNAME);
		/* attributes */
		pw.printAttr(ATTR_ASSOC_TARGET, m_assocTarget);
		// Output always uses the new attribute names, so a document read with the old names is
		// written back with the new ones.
		pw.printAttr(ATTR_TYPE, m_type); 

		// The element has no children, so the tag closes itself.
		pw.println("/>");

	}
} // end of AssocTarget
