package oracle.sysman.emSDK.emd.dtd;

import oracle.sysman.emSDK.xml.XmlParseable;
import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A child element of DynamicProperties without children of its own. It keeps the attributes it
 * was read with and writes them back under its tag name.
 */
abstract class DescriptorElement implements XmlPrintable, XmlParseable
{
	private final String m_tagName;
	private AttributesImpl m_attribs = new AttributesImpl();

	DescriptorElement(String tagName)
	{
		m_tagName = tagName;
	}

	public void init(Attributes attribs) throws SAXException
	{
		m_attribs = new AttributesImpl(attribs);
	}

	public void printXml(XmlPrintWriter pw)
	{
		pw.printIndent();
		pw.print('<');
		pw.print(m_tagName);
		for (int i = 0; i < m_attribs.getLength(); i++)
			pw.printAttr(m_attribs.getQName(i), m_attribs.getValue(i));
		pw.println("/>");
	}
}
