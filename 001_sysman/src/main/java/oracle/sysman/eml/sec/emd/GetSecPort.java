package oracle.sysman.eml.sec.emd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.eml.sec.util.StrPair;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/**
 * This class returns -1 or https port for OMS, depending on
 * <br>where it is used. Constructor will take the following parameters:
 * <li>url, in which case, the ssl port will be retrieved from OMS;
 * <li>null, in which case, the ssl port will be retrieved using the properties file
 */
public class GetSecPort  implements SecConstants  {
  String sslPortFromOMS = null;
  HTTPProxyUtil m_proxyInfo = null;
  String servletURL = null;
  String walletURL = null;

  private static String LOCAL_OMS = "-localOMS";
  private static String DISPLAY_URL = "-displayURL";

  public static final Category m_log = Category.getInstance("sec.GetSecPort");
  
  /**
   * Constructor.
   * @param omsURL, OMS URL
   * @param localOMS, if omsURL is null and localOMS is true,
   * the ssl port is retrieved from ConsoleServerHTTPSPort in the properties file
   * Otherwise, the ssl port is requested from the OMS named in the properties file
   * @throws Exception
   */
  public GetSecPort(String omsURL, boolean localOMS) throws Exception 
  {
    String propertyFileName = (String)System.getProperties().get("propertiesFile");
    if (omsURL != null)
    {
      // retrieve ssl port from OMS directly, through the proxy of the properties file if one is named
      if (propertyFileName != null)
        initProxyProperties(propertyFileName);
      servletURL = constructServletURL(omsURL);
      sslPortFromOMS = getSecurePort(servletURL);
    }
    else if (propertyFileName != null && propertyFileName.length() > 0)
    {
      // localOMS if true, will retrieve the ConsoleServerHTTPSPort from the properties file
      // otherwise, ask the OMS given by the wallet source URL in the properties file
      if (localOMS)
      {
        sslPortFromOMS = getSecurePortByConsolePoperties(propertyFileName);
      } else {
        sslPortFromOMS = getSecurePortByAgentPoperties(propertyFileName);
      }
    }
    else
    {
      throw new Exception("GetSecPort: missing propertiesFile");
    }
  }
  
  /**
   * Constructor. Retrieves the ssl port via the agent properties file.
   * @throws Exception
   */
  public GetSecPort() throws Exception 
  {
    this(null, false);
  }

  /**
   * get secure port
   * @param svtURL
   * @return secure port by connecting to OMS
   * @throws IOException
   */
  public String getSecurePort(String svtURL) throws IOException {
    String szRes = null;
    try
    {
      // make sure OMS srvlt path is correct
      int nIndex = svtURL.indexOf("em/");
      if (nIndex != -1)
      {
        svtURL = svtURL.substring(0, nIndex+"em".length()+1);
        svtURL = constructQueryURL(svtURL);
        szRes = SecUtil.requestServer(svtURL, m_proxyInfo);
      }
    }
    catch (Exception e_e)
    {
      m_log.debug ("getSecurePort Error: " + e_e.getMessage());
      szRes = null;
    }
    return szRes;
  }
  
  /**
   * load proxy properties
   * @param propertiesFile
   * @throws IOException
   */
  private void initProxyProperties(String propertiesFile) throws IOException {
    File propfile = new File(propertiesFile);
    FileInputStream fs = new FileInputStream(propfile);
    Properties prop = new Properties();
    prop.load(fs);
    fs.close();
    m_proxyInfo = SecUtil.getProxyInfo(prop);
  }
  
  public String getSecurePortByConsolePoperties(String propertiesFile) throws IOException {
    String ret = null;
    File propfile = new File(propertiesFile);
    FileInputStream fs = new FileInputStream(propfile);
    Properties prop = new Properties();
    prop.load(fs);
    fs.close();
    ret = (String)prop.get("oracle.sysman.emSDK.svlt.ConsoleServerHTTPSPort");
    return ret;
  }

  public String getSecurePortByAgentPoperties(String propertiesFile) throws Exception {
    String ret = null;
    File propfile = new File(propertiesFile);
    FileInputStream fs = new FileInputStream(propfile);
    Properties prop = new Properties();
    prop.load(fs);
    fs.close();

    walletURL = (String)prop.get("emdWalletSrcUrl");
    servletURL = constructServletURL(walletURL);
    ret = getSecurePort(servletURL);
    return ret;
  }

  /**
   * @return secure port, or -1 if it is missing or not a number
   */
  public int getSecurePortForReturn()
  {
     int ret = -1;
     if (sslPortFromOMS != null && sslPortFromOMS.trim() != null)
     {
       sslPortFromOMS = sslPortFromOMS.trim();
       try
       {
         ret =  Integer.parseInt(sslPortFromOMS);
       }
       catch (NumberFormatException nfe)
       {
         m_log.debug("invalid sslPortFromOMS '" + sslPortFromOMS + "'");
       }
     }

     return ret;
  }

  /*
   * This method will generate the https upload URL on the secure port
   * @return upload URL, or the port itself if it is not positive
   */
  public String getSecureURLForReturn()
  {
     String ret = null;
     int sslPort = getSecurePortForReturn();
     if (sslPort > 0)
     {
        int l = walletURL.length();
        int i = walletURL.indexOf("/");
        ret = "https:" + walletURL.substring(i,l);
        int j = ret.lastIndexOf(":");
        ret = ret.substring(0,j+1);
        ret = ret+sslPort;
        ret = ret+"/em/upload";
     }
     else
     {
        ret = "" + sslPort;
     }

     return ret;
  }

  /**
   * This will print out the following to stdout depending on 'args'. <br>
   *
   * 1. If args[0] equals '-displayURL' then display the URL as in
   *   "https://host.example:4847/em/upload"
   * 2. otherwise the port as in 4847 <br>
   *
   * This method accepts args as follows: <br>
   * 1. omsURL, which is used to grab sslPort directly from oms
   * 2. -displayURL, which prints the upload URL
   * 3. -localOMS, which reads the port from the properties file
   * 4. no arguments, which is the default case
   *
   * @param args
   */
  public static void main(String args[]) {
    int ret = 1;
    int portOut = -1;
    String outBuf = null;

    SecUtil.initLogging();
    try
    {
      if (args != null && args.length > 0)
      {
        // if args[0] equals '-displayURL' then display the URL
        // as in "https://host.example:4847/em/upload"
        //
        // otherwise the port as in 4847
        //
        if (args[0].equalsIgnoreCase(DISPLAY_URL))
        {
          GetSecPort obj;
          obj = new GetSecPort();
          portOut = obj.getSecurePortForReturn();
          outBuf = obj.getSecureURLForReturn();
        }
        else if (args[0].equalsIgnoreCase(LOCAL_OMS))
        {
          GetSecPort obj;
          obj = new GetSecPort(null, true);
          portOut = obj.getSecurePortForReturn();
          outBuf = "" + portOut;
        }
        else
        {
          String omsURL = args[0];
          GetSecPort obj;
          obj = new GetSecPort(omsURL, false);
          portOut = obj.getSecurePortForReturn();
          outBuf = "" + portOut;
        }
      }
      else
      {
        GetSecPort obj;
        obj = new GetSecPort();
        portOut = obj.getSecurePortForReturn();
        outBuf = "" + portOut;
      }

      if (portOut < 0)
        ret = 2;
      else 
        ret = 0;
    }
    catch (Exception e_m)
    {
      m_log.debug(e_m.toString());
    }
    if (ret != 1)
      System.out.println(outBuf);
    System.exit(ret);
  }
  
  /**
   * construct servlet URL
   * @param szBase
   * @return base URL cut after "em/"
   */
  private String constructServletURL(String szBase)
  {
    String szURL = szBase;
    int nIndex = szBase.indexOf("em/");
    if (nIndex != -1)
      szURL = szURL.substring(0, nIndex + "em".length() + 1);
    return szURL;
  }
  
  /**
   * construct servlet URL for query
   * @param szBase
   * @return query URL
   */
  private String constructQueryURL(String szBase)
  {
    String szURL = szBase;
    szURL += "genwallet" + "?";
    ArrayList alStrPair = new ArrayList();
    alStrPair.add(new StrPair("reqstatus", "query"));
    szURL = SecUtil.constructPropURL(szURL, alStrPair);
    return szURL;
  }
}
