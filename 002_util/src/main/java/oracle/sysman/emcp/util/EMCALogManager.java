package oracle.sysman.emcp.util;

import java.util.logging.Logger;

/**
 * Holds the java.util.logging Logger that oracle.sysman.emcp logs to.
 */
public class EMCALogManager
{
  private static final Logger m_logger = Logger.getLogger("oracle.sysman.emcp");

  public static Logger getLogger()
  {
    return m_logger;
  }
}
