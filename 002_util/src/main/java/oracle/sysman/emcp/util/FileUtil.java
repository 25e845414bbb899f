package oracle.sysman.emcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where a console's directories are, and reading its files.
 */
public class FileUtil
{
  private static Logger m_logger = EMCALogManager.getLogger();

  /**
   * oracleHome/NAME_sid, where NAME is the node, or the host when the node is null or empty.
   */
  public static String getStateDir(String oracleHome, String host, String node, String sid)
  {
    return oracleHome + File.separator + name(host, node) + "_" + sid;
  }

  /**
   * oracleHome/oc4j/j2ee/OC4J_DBConsole_NAME_sid, with NAME as in getStateDir.
   */
  public static String getOC4JDir(String oracleHome, String host, String node, String sid)
  {
    return oracleHome + File.separator + "oc4j" + File.separator + "j2ee" + File.separator
        + "OC4J_DBConsole_" + name(host, node) + "_" + sid;
  }

  private static String name(String host, String node)
  {
    return ((node == null) || (node.length() == 0)) ? host : node;
  }

  /**
   * The properties of the file, or null when it can't be read.
   */
  public static Properties getProperties(String file)
  {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      props.load(in);
      return props;
    }
    catch (IOException e)
    {
      m_logger.log(Level.CONFIG, "Cannot read properties from " + file + ": " + e);
      return null;
    }
  }

  /**
   * Writes the title, the file's name and its text to the logger.
   */
  public static void printFileToLog(String file, String title)
  {
    try
    {
      m_logger.log(Level.CONFIG, title + ": " + file + "\n"
          + new String(Files.readAllBytes(Paths.get(file))));
    }
    catch (IOException e)
    {
      m_logger.log(Level.CONFIG, title + ": cannot read " + file + ": " + e);
    }
  }
}
