package oracle.sysman.emSDK.emd.dtd;

import java.util.HashMap;

import oracle.sysman.emSDK.xml.XmlParseable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * One Target of a targets.xml, with the values of its Property children.
 */
public class TargetInstance implements XmlParseable
{
	public static final String TAGNAME = "Target";
	public static final String PROPERTY_TAGNAME = "Property";
	private static final String ATTR_NAME = "NAME";
	private static final String ATTR_TYPE = "TYPE";
	private static final String ATTR_VALUE = "VALUE";

	private String m_name = null;
	private String m_type = null;
	private HashMap<String, String> m_props = new HashMap<String, String>();

	/**
	 * Initialize the object contents from the attributes of its Target tag.
	 * @throws SAXException if TYPE or NAME is missing or empty.
	 */
	public void init(Attributes attribs) throws SAXException
	{
		m_type = attribs.getValue(ATTR_TYPE);
		if (m_type == null || m_type.equals(""))
			throw new SAXException(TAGNAME+" given null attribute value for "+ATTR_TYPE);

		m_name = attribs.getValue(ATTR_NAME);
		if (m_name == null || m_name.equals(""))
			throw new SAXException(TAGNAME+" given null attribute value for "+ATTR_NAME);
	}

	/**
	 * Adds the NAME and VALUE of a Property tag of this target.
	 * @throws SAXException if NAME is missing or empty.
	 */
	public void addProperty(Attributes attribs) throws SAXException
	{
		String name = attribs.getValue(ATTR_NAME);
		if (name == null || name.equals(""))
			throw new SAXException(PROPERTY_TAGNAME+" given null attribute value for "+ATTR_NAME);
		m_props.put(name, attribs.getValue(ATTR_VALUE));
	}

	public String getName()
	{
		return m_name;
	}

	public String getType()
	{
		return m_type;
	}

	/**
	 * Returns the VALUE of the named property, or null when the target has none.
	 */
	public String getProperty(String name)
	{
		return m_props.get(name);
	}
}
