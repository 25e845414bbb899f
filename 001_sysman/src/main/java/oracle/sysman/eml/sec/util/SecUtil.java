/*
 * Static helpers for hashing a string with MD5, assembling query URLs, and fetching from a server
 * through OMSConnect with or without an HTTP proxy. They also load a file of X.509 certificates,
 * build proxy settings from a Properties object, set up console logging and read passwords from
 * standard input. Proxy credentials may be stored encrypted; getProxyInfo then decrypts them with
 * the agentSeed property through decryptValue. Apart from the shared logger, the methods keep no
 * state.
 */
package oracle.sysman.eml.sec.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.eml.sec.emd.OMSConnect;
import oracle.sysman.util.crypt.Crypt;
import oracle.sysman.util.crypt.Verifier;
import oracle.sysman.util.jdk.HTTPProxyUtil;
import oracle.sysman.util.jdk.StringUtil;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public class SecUtil implements SecConstants
{
  public static final Category m_log = Category.getInstance("sec.util");

  /**
   * Returns null for a null or empty input, and also when the MD5 algorithm is unavailable, so
   * callers must handle a null result.
   */
  public static String getMD5Str(String szStr)
  {
    String szMD5Str = null;
    if ((szStr != null) && (!szStr.equals("")))
    {
      try
      {
        String[] szAry = new String[1];
        szAry[0] = szStr;
        szMD5Str = Verifier.getMD5String(szAry);
      }
      catch (NoSuchAlgorithmException e)
      {
        m_log.debug("getMD5Str: error:" + e.getMessage());
      }
    }
    return szMD5Str;
  }

  /**
   * Appends each pair as "&name=value" after szBase without URL-encoding, so szBase should already
   * carry the "?" and a first parameter. For base "B?a=1" and pair (b,2) the result is
   * "B?a=1&b=2". A null list returns szBase unchanged.
   */
  public static String constructPropURL(String szBase, ArrayList alStrPair)
  {
    String szRes = null;
    StringBuffer szURL = new StringBuffer();
    if (szURL != null)
    {
      szURL = szURL.append(szBase);
      StrPair strPair;
      if (alStrPair != null)
      {
        for (int i = 0; i < alStrPair.size(); i++)
        {
          strPair = (StrPair)alStrPair.get(i);
          szURL = szURL.append("&");
          szURL = szURL.append(strPair.getStr1());
          szURL = szURL.append("=");
          szURL = szURL.append(strPair.getStr2());
        }
      }
      
      szRes = szURL.toString();
    }
    return szRes;
  }

  /**
   * szBase must end in a path separator because "genwallet" is appended directly. For base "B/",
   * host h, port 1 and selector s the result is "B/genwallet/?host=h&port=1&pwdSelect=s", with no
   * value encoded.
   */
  public static String constructWalletURL(String szBase, String szHost, String szPort, String pwdSelector)
  {
    String szBaseURL = null;
    StringBuffer szURL = new StringBuffer();
    if (szURL != null)
    {
      szURL = szURL.append(szBase);
      szURL = szURL.append("genwallet");
      szURL = szURL.append("/?");
      szURL = szURL.append("host");
      szURL = szURL.append("=");
      szURL = szURL.append(szHost);
      szURL = szURL.append("&");
      szURL = szURL.append("port");
      szURL = szURL.append("=");
      szURL = szURL.append(szPort);
      szURL = szURL.append("&");
      szURL = szURL.append("pwdSelect");
      szURL = szURL.append("=");
      szURL = szURL.append(pwdSelector);
      szBaseURL = szURL.toString();
    }
    return szBaseURL;
  }

  /**
   * Unlike the proxy overload, this one catches every exception and returns null, so a null result
   * is the only sign of failure.
   */
  public static String requestServer(String szURL) throws IOException
  {
    String szOms = null;
    try
    {
      szOms = requestServer(szURL, null);
    }
    catch (Exception e)
    {
      szOms = null;
      m_log.debug("SecUtil.requestServer: " + e.toString());
    }
    return szOms;
  }
  
  public static String requestServer(String szURL, HTTPProxyUtil proxy) throws IOException
  {
    return OMSConnect.requestServer(szURL, proxy);
  }

  /**
   * Failures are logged at debug level and passed on, so the caller knows the file did not arrive.
   */
  public static void downloadFile(String url, String destination) throws IOException
  {
    try
    {
      downloadFile(url, destination, null);
    }
    catch (Exception e)
    {
      m_log.debug("SecUtil.downloadFile: " + e.toString());
      throw e;
    }
  }

  public static void downloadFile(String url, String destination, HTTPProxyUtil proxy) throws IOException
  {
    OMSConnect.downloadFile(url, destination, proxy);
  }

  // Return the Certificate[] array containing certificates listed in certFileName
  public static Certificate[] getCertificateList(String certFileName) throws IOException
  {
    // Reads the whole file into memory, sized by available(), then lets the X.509 factory take one
    // certificate at a time until the buffer is used up. A file of concatenated certificates
    // therefore yields all of them in file order, and an empty file gives a zero-length array.
    // Missing-file and parse errors are rethrown as IOException carrying the original message.
    CertificateFactory cf = null;
    Vector certCollection = new Vector();

    byte[] bytes =  null;
    FileInputStream fis = null;
    DataInputStream dis = null;
    ByteArrayInputStream bais = null;
    Certificate oneCert = null;
    Certificate[] retCertList = null;

    try
    {
      cf = CertificateFactory.getInstance("X.509");

      fis = new FileInputStream(certFileName);
      dis = new DataInputStream(fis);

      bytes = new byte[dis.available()];
      dis.readFully(bytes);
      bais = new ByteArrayInputStream(bytes);

      while (bais.available() > 0)
      {
        // Each call consumes one certificate from bais. A trailing fragment that does not parse
        // throws CertificateException.
        oneCert = cf.generateCertificate(bais);
        if (oneCert != null)
          certCollection.addElement(oneCert);
      }
    }
    catch (FileNotFoundException fnfe)
    {
      throw new IOException("FileNotFoundException caught : " + fnfe.toString());
    }
    catch (CertificateException ce)
    {
       throw new IOException("CertificateException caught : " + ce.toString());
    }
    finally
    {
      if (dis != null)
      {
        dis.close();
      }
      if (fis != null)
      {
        fis.close();
   
      }
    }

    if (certCollection != null)
    {
      retCertList = new Certificate[certCollection.size()];
      certCollection.copyInto(retCertList);
    }

    return retCertList;
  } // getCertificateList

  /**
   * value is an ASCII form of the encrypted bytes; StringUtil turns it back into bytes, which are
   * decrypted with the key string's bytes and trimmed of surrounding whitespace.
   */
  private static  String decryptValue(String value, String encryption_key)
  {
    Crypt cryptContext = new Crypt();
    /* decrypt byte array */
    byte[] encrValArray = StringUtil.asciiStringToByteArray(value);
    byte[] decrValArray = cryptContext.decryptAsByteArray(encrValArray, encryption_key.getBytes());
    return (new String(decrValArray).trim());
  }

  /**
   * Reads the REPOSITORY_PROXY* entries; a missing or non-numeric port falls back to 80. If
   * REPOSITORY_PROXYUSER_OBF is present, the user and any REPOSITORY_PROXYPWD_OBF password are
   * decrypted with agentSeed and the plain entries are ignored. So an encrypted user without an
   * encrypted password gives a null password.
   */
  public static HTTPProxyUtil getProxyInfo(Properties prop)
  {
    String proxyHost = null;
    int proxyPort = 80;
    String proxyRealm = null;
    String proxyUser = null;
    String proxyPwd = null;
    String proxyUserObf = null;
    String proxyPwdObf = null;
    String agentSeed = null;
    HTTPProxyUtil proxyInfo = null;

    proxyHost = (String)prop.get("REPOSITORY_PROXYHOST");
    String proxyPortStr = (String)prop.get("REPOSITORY_PROXYPORT");
    if (proxyPortStr != null)
    {
      try
      {
        proxyPort = Integer.parseInt(proxyPortStr);
      }
      catch (NumberFormatException nfe)
      {
        System.err.println("invalid proxy port found in props");
        proxyPort = 80;
      }
    }
    proxyRealm = (String)prop.get("REPOSITORY_PROXYREALM");

    proxyUserObf = (String)prop.get("REPOSITORY_PROXYUSER_OBF");
    proxyPwdObf = (String)prop.get("REPOSITORY_PROXYPWD_OBF");
    agentSeed = (String)prop.get("agentSeed");
    if (proxyUserObf != null)
    {
      proxyUser = decryptValue(proxyUserObf, agentSeed);
      if (proxyPwdObf != null)
        proxyPwd = decryptValue(proxyPwdObf, agentSeed);
    }
    else 
    {
      proxyUser = (String)prop.get("REPOSITORY_PROXYUSER");
      proxyPwd = (String)prop.get("REPOSITORY_PROXYPWD");
    }
    proxyInfo = new HTTPProxyUtil(proxyHost, proxyPort, proxyRealm, proxyUser, proxyPwd);
    return (proxyInfo);
  }

  /**
   * Sends all output to standard out with thread, level, category and nested-context fields.
   * Running with -Ddebug=true (any case) sets the root level to DEBUG; anything else sets WARN.
   */
  public static void initLogging()
  {
    Properties prop = new Properties();
    prop.put("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
    prop.put("log4j.appender.STDOUT.layout", "org.apache.log4j.PatternLayout");
    prop.put("log4j.appender.STDOUT.layout.ConversionPattern", "[%t] %-5p %c %x - %m%n");
    String debug = null;
    debug = (String)System.getProperties().get("debug");
    if ((debug != null) && (debug.equalsIgnoreCase("true")))
      prop.put("log4j.rootCategory", "DEBUG, STDOUT");
    else prop.put("log4j.rootCategory", "WARN, STDOUT");

    PropertyConfigurator.configure(prop);
  }

  /**
   * Joins every line of the stream with the line breaks dropped. On an IOException it returns what
   * was read so far, and it closes the stream in every case.
   */
  private static String getInputStr(InputStream is)
  {
    BufferedReader bufRead = null;
    String szLine = null;
    StringBuffer szReturn = new StringBuffer();
    try
    {
      bufRead = new BufferedReader(new InputStreamReader(is));
      if (bufRead != null)
      {
       while (true)
        {
          szLine = bufRead.readLine();
          if (szLine != null)
            szReturn.append(szLine);
          else
            break;
        }
      }
    }
    catch (IOException e)
    {
      m_log.debug("caught IOException in getInputStr" + e.toString());
    }
    finally
    {
      try
      {
        if (bufRead != null)
          bufRead.close();
      }
      catch (Exception e)
      {
      }
    }
    return szReturn.toString();
  }
       
  /**
   * Prints the prompt on its own line and returns the next line trimmed, or null at end of input.
   * Closing the reader also closes System.in, so later reads of standard input in the same process
   * fail.
   */
  public static String passwdRead(String promptString)
  throws IOException
  {
    BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
    String pwd = null;

    System.out.print(promptString + "\n");
    if ((pwd = stdIn.readLine())!= null)
    {
        pwd = pwd.trim();
    }

    stdIn.close();
    return pwd;
  }
 
  // prompts for and reads one password per prompt
  public static String[] passwdRead(String [] promptString)
  throws IOException
  {
    BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
    String [] pwd = new String[promptString.length];

    // Prompts are shown one at a time in array order, and an entry stays null once input reaches
    // end of file.
    for (int i = 0; i < promptString.length; i++)
    {
         System.out.print(promptString[i] + "\n");
         if ((pwd[i] = stdIn.readLine())!= null)
	 {
              pwd[i] = (pwd[i].trim());
         }
    }
    stdIn.close();
    return pwd;
  }

}
