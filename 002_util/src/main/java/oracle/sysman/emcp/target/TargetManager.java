package oracle.sysman.emcp.target;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import oracle.sysman.emSDK.emd.dtd.TargetInstance;
import oracle.sysman.emcp.IEMCAConstants;
import oracle.sysman.emcp.util.EMCALogManager;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the targets of a state directory's targets.xml.
 */
public class TargetManager
{
  private static Logger m_logger = EMCALogManager.getLogger();

  /**
   * The targets of the given TYPE in stateDir/TARGETS_XML, in file order. Empty when there are
   * none, when the file is missing or when it can't be parsed.
   */
  public static TargetInstance[] listTargets(String stateDir, final String type)
  {
    File file = new File(stateDir, IEMCAConstants.TARGETS_XML);
    final ArrayList<TargetInstance> targets = new ArrayList<TargetInstance>();
    if (!file.isFile())
    {
      m_logger.log(Level.CONFIG, "No targets file: " + file);
      return new TargetInstance[0];
    }

    try
    {
      SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler()
      {
        // the Target whose Property children are being read
        private TargetInstance m_target = null;

        public void startElement(String uri, String local, String qName, Attributes attribs)
            throws SAXException
        {
          if (qName.equals(TargetInstance.TAGNAME))
          {
            m_target = new TargetInstance();
            m_target.init(attribs);
            if (m_target.getType().equals(type))
            {
              targets.add(m_target);
            }
          }
          else if (qName.equals(TargetInstance.PROPERTY_TAGNAME) && (m_target != null))
          {
            m_target.addProperty(attribs);
          }
        }

        public void endElement(String uri, String local, String qName)
        {
          if (qName.equals(TargetInstance.TAGNAME))
          {
            m_target = null;
          }
        }
      });
    }
    catch (Exception e)
    {
      m_logger.log(Level.WARNING, "Failed to read targets from " + file, e);
      return new TargetInstance[0];
    }
    return targets.toArray(new TargetInstance[targets.size()]);
  }
}
