package oracle.sysman.emSDK.xml;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A PrintWriter that writes XML elements: indentation by nesting level, escaped attributes,
 * children one level deeper, and end tags.
 */
public class XmlPrintWriter extends PrintWriter
{
	private static final String INDENT = "  ";

	private int m_level = 0;

	public XmlPrintWriter(Writer out)
	{
		super(out);
	}

	/**
	 * Writes the indentation of the current nesting level.
	 */
	public void printIndent()
	{
		for (int i = 0; i < m_level; i++)
			print(INDENT);
	}

	/**
	 * Writes ' NAME="value"' with the value escaped for XML. A null value writes nothing.
	 */
	public void printAttr(String name, String value)
	{
		if (value == null)
			return;

		print(' ');
		print(name);
		print("=\"");
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': print("&amp;"); break;
				case '<': print("&lt;"); break;
				case '>': print("&gt;"); break;
				case '"': print("&quot;"); break;
				case '\'': print("&apos;"); break;
				default: print(c);
			}
		}
		print('"');
	}

	/**
	 * Writes the attribute as TRUE or FALSE, and only when value differs from dflt.
	 */
	public void printAttr(String name, boolean value, boolean dflt)
	{
		if (value != dflt)
			printAttr(name, value ? "TRUE" : "FALSE");
	}

	/**
	 * Writes each XmlPrintable of the list one level deeper. A null list writes nothing.
	 */
	public void printXml(Vector children)
	{
		if (children == null)
			return;

		m_level++;
		for (Enumeration e = children.elements(); e.hasMoreElements(); )
			((XmlPrintable)e.nextElement()).printXml(this);
		m_level--;
	}

	/**
	 * Writes the end tag of the element name on a line of its own.
	 */
	public void endTag(String name)
	{
		printIndent();
		print("</");
		print(name);
		println('>');
	}
}
