package oracle.sysman.emcp.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reaches the other nodes of a cluster with ssh and scp, which must not ask for a password.
 */
public class ClusterUtil
{
  private static Logger m_logger = EMCALogManager.getLogger();

  static final String[] SSH = { "ssh", "-o", "BatchMode=yes" };

  private static final String HOME_PROPS = "inventory/ContentsXML/oraclehomeproperties.xml";

  /**
   * ssh NODE cmd...
   */
  static List<String> onNode(String node, List<String> cmd)
  {
    List<String> list = new ArrayList<String>(Arrays.asList(SSH));
    list.add(node);
    list.addAll(cmd);
    return list;
  }

  private static boolean ssh(String node, String... cmd)
  {
    return PlatformInterface.run(onNode(node, Arrays.asList(cmd)), null, null, null, false,
        null) == 0;
  }

  private static boolean scp(String src, String dest)
  {
    return PlatformInterface.run(Arrays.asList("scp", "-o", "BatchMode=yes", src, dest), null,
        null, null, false, null) == 0;
  }

  public static boolean isFile(String node, String path)
  {
    return ssh(node, "test", "-f", path);
  }

  public static boolean createDirOnNode(String dir, String node)
  {
    return ssh(node, "mkdir", "-p", dir);
  }

  public static boolean copyFileFromNode(String node, String src, String dest)
  {
    return scp(node + ":" + src, dest);
  }

  /**
   * Copies each file from the node to the same path here. True when every copy succeeds.
   */
  public static boolean copyFilesFromNode(String[] files, String node)
  {
    boolean ok = true;
    for (int i = 0; i < files.length; i++)
    {
      ok &= copyFileFromNode(node, files[i], files[i]);
    }
    return ok;
  }

  /**
   * Copies each file to the same path on each node. True when every copy succeeds.
   */
  public static boolean copyFilesToCluster(String[] files, String[] nodes)
  {
    boolean ok = true;
    for (int n = 0; n < nodes.length; n++)
    {
      for (int i = 0; i < files.length; i++)
      {
        ok &= scp(files[i], nodes[n] + ":" + files[i]);
      }
    }
    return ok;
  }

  /**
   * The node's canonical host name, or the node itself when it does not resolve.
   */
  public static String getHostName(String node)
  {
    try
    {
      return InetAddress.getByName(node).getCanonicalHostName();
    }
    catch (UnknownHostException e)
    {
      return node;
    }
  }

  /**
   * The trimmed output of "olsnodes -l", or null when it can't run or fails.
   */
  public static String getLocalNode()
  {
    StringBuffer out = new StringBuffer();
    if (PlatformInterface.run(Arrays.asList("olsnodes", "-l"), null, null, null, false, out) != 0)
    {
      return null;
    }
    return out.toString().trim();
  }

  /**
   * True when the home's inventory lists cluster nodes: a NODE with a NAME in the NODE_LIST of its
   * CLUSTER_INFO.
   */
  public static boolean isCRSHomeInstantaited(String oracleHome)
  {
    File file = new File(oracleHome, HOME_PROPS);
    final boolean[] found = { false };
    if (!file.isFile())
    {
      return false;
    }

    try
    {
      SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler()
      {
        // the names of the open elements, each after a '/'
        private String m_path = "";

        public void startElement(String uri, String local, String qName, Attributes attribs)
        {
          m_path += "/" + qName;
          if (m_path.endsWith("/CLUSTER_INFO/NODE_LIST/NODE") && (attribs.getValue("NAME") != null))
          {
            found[0] = true;
          }
        }

        public void endElement(String uri, String local, String qName)
        {
          m_path = m_path.substring(0, m_path.lastIndexOf('/'));
        }
      });
    }
    catch (Exception e)
    {
      m_logger.log(Level.WARNING, "Failed to read " + file, e);
      return false;
    }
    return found[0];
  }
}
