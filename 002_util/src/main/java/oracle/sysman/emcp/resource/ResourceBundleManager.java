package oracle.sysman.emcp.resource;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of oracle.sysman.emcp, read from the EMCAMsg bundle beside this class.
 */
public class ResourceBundleManager
{
  private static final ResourceBundle m_bundle = ResourceBundle
      .getBundle("oracle.sysman.emcp.resource.EMCAMsg");

  public static String getString(String key)
  {
    return m_bundle.getString(key);
  }

  /**
   * The message with {0}, {1}, ... replaced by args.
   */
  public static String getString(String key, String[] args)
  {
    return MessageFormat.format(m_bundle.getString(key), (Object[]) args);
  }
}
