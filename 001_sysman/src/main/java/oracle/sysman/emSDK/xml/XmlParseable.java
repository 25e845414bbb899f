package oracle.sysman.emSDK.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An XML element that fills itself from the attributes of its start tag.
 */
public interface XmlParseable
{
	void init(Attributes a) throws SAXException;
}
