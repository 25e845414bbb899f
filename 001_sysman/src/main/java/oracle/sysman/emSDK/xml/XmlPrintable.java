package oracle.sysman.emSDK.xml;

/**
 * An XML element that writes itself, with its children, to an XmlPrintWriter.
 */
public interface XmlPrintable
{
	void printXml(XmlPrintWriter pw);
}
