package oracle.sysman.emcp;

/**
 * Paths of the console's files, relative to a state directory or to an OC4J directory.
 */
public interface IEMCAConstants
{
  // Under a state directory
  String EMD_PROPS = "sysman/config/emd.properties";
  String EMOMS_PROPS = "sysman/config/emoms.properties";
  String TARGETS_XML = "sysman/emd/targets.xml";
  String SYSMAN_SERVER_DIR = "sysman/config/server";
  String B64_LOCAL_CERTIFICATE = "sysman/config/b64LocalCertificate.txt";
  String B64_INTERNET_CERTIFICATE = "sysman/config/b64InternetCertificate.txt";
  String EWALLET = "sysman/config/server/ewallet.p12";
  String REPO_CONN = "sysman/config/server/repoconn.ora";
  String EMKEY_ORA = "sysman/config/emkey.ora";

  // Under an OC4J directory
  String HTTP_WEB_SITE_XML_RELATIVE_PATH = "config/http-web-site.xml";
  String OC4J_SERVER_DIR_RELATIVE_PATH = "config/server";
  String KEYSTORE_RELATIVE_PATH = "config/server/keystore";
}
