/*
 * Checks that DynamicProperties and the association-target elements fill themselves from start-tag
 * attributes and print back as the expected XML. The read helper runs a SAX parse that builds one
 * DynamicProperties from its start tag and attaches each ValidIf, QueryDescriptor and
 * ExecutionDescriptor child as it arrives. The print helper writes any XmlPrintable to a string.
 * The attrs helper builds attribute lists by hand for elements the tests fill without parsing a
 * document.
 */
package oracle.sysman.emSDK.emd.dtd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import oracle.sysman.emSDK.xml.XmlPrintWriter;
import oracle.sysman.emSDK.xml.XmlPrintable;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

class TargetMetadataTest
{
	/** Reads a DynamicProperties element and its children, as a metadata reader does. */
	static DynamicProperties read(String xml) throws Exception
	{
		// A one-element array lets the anonymous handler hand back what it builds, because a local
		// captured by the inner class must be effectively final.
		DynamicProperties[] dp = new DynamicProperties[1];
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)),
			new DefaultHandler()
			{
				// The default factory is not namespace-aware, so name holds the tag as written. A
				// child tag must follow a DynamicProperties start tag, or dp[0] is still null.
				public void startElement(String uri, String local, String name, Attributes a)
					throws SAXException
				{
					if (name.equals("DynamicProperties"))
					{
						dp[0] = new DynamicProperties();
						dp[0].init(a);
					}
					else if (name.equals("ValidIf"))
					{
						ValidIf v = new ValidIf();
						v.init(a);
						dp[0].addValidIf(v);
					}
					else if (name.equals("QueryDescriptor"))
					{
						QueryDescriptor q = new QueryDescriptor();
						q.init(a);
						dp[0].addQueryDescriptor(q);
					}
					else if (name.equals("ExecutionDescriptor"))
					{
						ExecutionDescriptor e = new ExecutionDescriptor();
						e.init(a);
						dp[0].addExecDescriptor(e);
					}
				}
			});
		// Null when the document has no DynamicProperties element.
		return dp[0];
	}

	static String print(XmlPrintable p)
	{
		StringWriter out = new StringWriter();
		XmlPrintWriter pw = new XmlPrintWriter(out);
		p.printXml(pw);
		// Flushing moves what the PrintWriter buffered into the StringWriter before it is read.
		pw.flush();
		return out.toString();
	}

	static AttributesImpl attrs(String... nameValues)
	{
		AttributesImpl a = new AttributesImpl();
		// Arguments come as name, value pairs, and the name serves as both local and qualified
		// name. An odd count fails with an index error on the last name.
		for (int i = 0; i < nameValues.length; i += 2)
			a.addAttribute("", nameValues[i], nameValues[i], "CDATA", nameValues[i + 1]);
		return a;
	}

	@Test
	void dynamicPropertiesReadPrintAndReadAgain() throws Exception
	{
		DynamicProperties dp = read("<DynamicProperties NAME=\"dp&amp;1\" PROP_LIST=\"a; b;;c\""
			+ " OPT_PROP_LIST=\"x\" FORMAT=\"row\" IS_CRITICAL=\"true\">"
			+ "<ValidIf CATPROP=\"OS\" EQ=\"&lt;Linux&gt;\"/><QueryDescriptor FETCHLET_ID=\"OS\"/>"
			+ "<ExecutionDescriptor NAME=\"e\"/></DynamicProperties>");
		// The test expects "a; b;;c" to give a, b and c, with entries trimmed and empty ones
		// dropped.
		assertEquals(List.of("a", "b", "c"), Collections.list(dp.getReqPropsEn()));
		assertTrue(dp.containsOptProp("x"));
		assertEquals(DynamicProperties.FORMATID_ROW, dp.getFormatId());
		assertTrue(dp.getIsCritical());

		String xml = print(dp);
		// Printing normalises the input: the list is joined with bare semicolons, FORMAT and
		// IS_CRITICAL are uppercased, and children sit two spaces deeper. Carriage returns are
		// stripped because println writes the platform line separator.
		assertEquals("<DynamicProperties NAME=\"dp&amp;1\" PROP_LIST=\"a;b;c\" OPT_PROP_LIST=\"x\""
			+ " FORMAT=\"ROW\" IS_CRITICAL=\"TRUE\">\n"
			+ "  <ValidIf CATPROP=\"OS\" EQ=\"&lt;Linux&gt;\"/>\n  <QueryDescriptor FETCHLET_ID=\"OS\"/>\n"
			+ "  <ExecutionDescriptor NAME=\"e\"/>\n</DynamicProperties>\n", xml.replace("\r", ""));
		// Reading the printed form back must unescape the name and print the same text again, so
		// read and print round-trip.
		DynamicProperties again = read(xml);
		assertEquals("dp&1", again.getName());
		assertEquals(xml, print(again));
	}

	@Test
	void dynamicPropertiesDefaultsAndRequiredName() throws Exception
	{
		// An unknown FORMAT and an IS_CRITICAL other than true are expected to fall back to table
		// format and false.
		DynamicProperties dp = read("<DynamicProperties NAME=\"d\" FORMAT=\"pie\" IS_CRITICAL=\"yes\"/>");
		assertEquals(DynamicProperties.FORMATID_TABLE, dp.getFormatId());
		assertFalse(dp.getIsCritical());
		assertFalse(dp.getReqPropsEn().hasMoreElements());
		// The defaults still print FORMAT but leave out IS_CRITICAL and the empty lists. An
		// element with no children still gets a separate end tag.
		assertEquals("<DynamicProperties NAME=\"d\" FORMAT=\"TABLE\">\n</DynamicProperties>\n",
			print(dp).replace("\r", ""));
		// An empty NAME is refused in init and surfaces from the parse as a SAXException.
		assertThrows(SAXException.class, () -> read("<DynamicProperties NAME=\"\"/>"));
	}

	@Test
	void assocTargetsReadOldNamesAndPrintCurrentOnes() throws Exception
	{
		// The older names ASSOCIATION_NAME and ASSOC_TARGET_TYPE are accepted and printed as
		// ASSOC_TARGET and TYPE.
		AssocTarget at = new AssocTarget();
		at.init(attrs("ASSOCIATION_NAME", "db", "ASSOC_TARGET_TYPE", "oracle_database"));
		assertEquals("<AssocTarget ASSOC_TARGET=\"db\" TYPE=\"oracle_database\"/>", print(at).trim());
		// When both old and current names are present, ASSOC_TARGET wins. A second init replaces
		// the earlier values.
		at.init(attrs("ASSOC_TARGET", "new", "ASSOCIATION_NAME", "old", "TYPE", "t"));
		assertEquals("<AssocTarget ASSOC_TARGET=\"new\" TYPE=\"t\"/>", print(at).trim());

		AssocTargetInstance ati = new AssocTargetInstance();
		ati.init(attrs("ASSOCIATION_NAME", "db", "ASSOC_TARGET_NAME", "orcl", "ASSOC_TARGET_TYPE", "t"));
		assertEquals("<AssocTargetInstance ASSOC_TARGET=\"db\" NAME=\"orcl\" TYPE=\"t\"/>", print(ati).trim());

		// AssocTarget needs a non-empty ASSOC_TARGET and TYPE. AssocTargetInstance needs TYPE and
		// NAME as well.
		assertThrows(SAXException.class, () -> new AssocTarget().init(attrs("TYPE", "t")));
		assertThrows(SAXException.class, () -> new AssocTarget().init(attrs("ASSOC_TARGET", "a", "TYPE", "")));
		assertThrows(SAXException.class,
			() -> new AssocTargetInstance().init(attrs("ASSOC_TARGET", "a", "TYPE", "t")));
		assertThrows(SAXException.class,
			() -> new AssocTargetInstance().init(attrs("ASSOC_TARGET", "a", "NAME", "n")));
	}
}
