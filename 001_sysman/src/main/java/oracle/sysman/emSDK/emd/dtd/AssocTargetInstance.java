package oracle.sysman.emSDK.emd.dtd;

import oracle.sysman.emSDK.xml.XmlParseable;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents the target instance to which a target instance is associated.
 */
public class AssocTargetInstance  implements XmlPrintable, XmlParseable, Cloneable
{
	static final String TAGNAME = "AssocTargetInstance";
	private static final String ATTR_ASSOC_TARGET= "ASSOC_TARGET";
	private static final String ATTR_NAME= "NAME";
	private static final String ATTR_TYPE="TYPE";

	/*Backward compatible attributes */
	private static final String ATTR_ASSOCIATION_NAME = "ASSOCIATION_NAME";
	/**
	 * ASSOC_TARGET_NAME is the older name for NAME. ASSOC_TARGET_TYPE is the older name for TYPE.
	 */
	private static final String ATTR_ASSOC_TARGET_NAME = "ASSOC_TARGET_NAME";
	private static final String ATTR_ASSOC_TARGET_TYPE = "ASSOC_TARGET_TYPE";

	private String m_assocTarget = null;
	private String m_name = null;
	private String m_type = null;

	/**
	 * Default Constructor.
	 */
	public AssocTargetInstance()
	{
	}

	/**
	 * Create a AssocTargetInstance object.
	 * @param assocTarget the target being associated with.
         * @param name the name of the assoc target instance
         * @param type the type of the assocTarget
	 * @throws IllegalArgumentException thrown if assocTarget, name or type is either null or empty string.
	 */
	public AssocTargetInstance(String assocTarget, String name, String type) throws IllegalArgumentException
	{
		this();
		// The values are checked in order. The first empty one is the one reported, and no field
		// is set unless all three pass.
		if (assocTarget == null || assocTarget.equals(""))
			throw new IllegalArgumentException("Invalid value for ASSOC_TARGET in "+TAGNAME);
		if (name == null || name.equals(""))
			throw new IllegalArgumentException("Invalid value for NAME in "+TAGNAME);
		if (type == null || type.equals(""))
			throw new IllegalArgumentException("Invalid value for TYPE in "+TAGNAME);
		else {
			m_assocTarget = assocTarget;
			m_name = name;
			m_type = type;
		}
	}

	/**
	 * Initialize the object contents from the XML attribute list after parsing.
	 * @param attribs the list of attributes parsed within the XML tag for AssocTargetInstance.
	 * @throws SAXException
	 */
	public void  init(Attributes attribs) throws SAXException 
	{
		/* read attributes for ASSOC_TARGET */
		m_assocTarget = attribs.getValue(ATTR_ASSOC_TARGET);
		// An empty or missing new attribute falls back to its older name. The new name wins when
		// both are present.
		if (m_assocTarget == null || m_assocTarget.equals(""))
			m_assocTarget = attribs.getValue(ATTR_ASSOCIATION_NAME);

		if (m_assocTarget == null || m_assocTarget.equals(""))
			throw new SAXException(TAGNAME+" given null attribute value for "+ATTR_ASSOC_TARGET);


		// NAME falls back to ASSOC_TARGET_NAME.
		m_name = attribs.getValue(ATTR_NAME);
		if (m_name == null || m_name.equals(""))
			m_name = attribs.getValue(ATTR_ASSOC_TARGET_NAME);

		if (m_name == null || m_name.equals(""))
			throw new SAXException(TAGNAME+" given null attribute value for "+ATTR_NAME);


		// TYPE falls back to ASSOC_TARGET_TYPE.
		m_type = attribs.getValue(ATTR_TYPE);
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
		// Only the new attribute names are written.
		pw.printAttr(ATTR_NAME, m_name);
		pw.printAttr(ATTR_TYPE, m_type); 

		pw.println("/>");
	}

	/**
	 * clone the AssocTargetInstance object.
	 */

	public Object clone() throws CloneNotSupportedException{
		// This is a shallow copy. The fields are Strings, which cannot change, so one copy cannot
		// alter the other.
		return super.clone();
	}

} // end of AssocTargetInstance
