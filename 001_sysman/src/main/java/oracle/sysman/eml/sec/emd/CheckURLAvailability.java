package oracle.sysman.eml.sec.emd;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/**
* checks if a HTTP/HTTPS URL is available
*/

public class CheckURLAvailability implements SecConstants
{
  /**
   * Passed to setTimeout in milliseconds, so 60000 is a 60 second limit.
   */
  private static final int DEFAULT_TIMEOUT = 60000;

  private boolean m_isURLAvailable;
  private String  m_urlName;

  public  static final Category m_log = Category.getInstance("sec.CheckURLAvailability");

  /**
  * checks if a HTTP/HTTPS URL is available
  *
  * @param  urlName  HTTP/HTTPS URL name 
  */
  public CheckURLAvailability(String urlName)
  {
    HTTPProxyUtil proxyInfo = null;

    m_isURLAvailable = false;
    m_urlName = urlName;

    // The properties file path comes from the propertiesFile system property; a read failure,
    // an unset property included, is only logged and prop stays empty.
    String  propertyFileName = (String) System.getProperties().get("propertiesFile");
    Properties prop = new Properties();
  
    try 
    {       
      File  propfile = new File(propertyFileName);
      FileInputStream fs = new FileInputStream (propfile);

      try
      {
        prop.load(fs);
      }
      finally
      {
        fs.close();
      }
    }
    catch(Exception ioe)
    {
      m_log.error("caught error while reading " + propertyFileName + ioe.toString());
    }

    proxyInfo  = SecUtil.getProxyInfo(prop);

    HTTPConnection conn  = null;
    HTTPResponse    rsp  = null;

    try
    {
      URI url = new URI(m_urlName);

      String protocol = url.getScheme();
      String hostName = url.getHost();
      int    portNum  = url.getPort();
      String reqPath  = url.getPath();
  
      if (portNum == -1)
      {
        if (protocol.equalsIgnoreCase("http"))
        {
          portNum = 80;
        }
        else if (protocol.equalsIgnoreCase("https"))
        {
          portNum = 443;
        }
      }

      URI newUrl = new URI(protocol + "://" + hostName + ":" + portNum);

      conn = new HTTPConnection(newUrl);

      conn.setAllowUserInteraction (false);
      // Called on the class, so the cookie policy applies to every connection in the process.
      CookieModule.setCookiePolicyHandler (null);
      conn.setTimeout(DEFAULT_TIMEOUT);

      HTTPProxyUtil.setProxyInfo(proxyInfo);

      // Trust points come from the file named by emdRootCertLoc; null entries are skipped.
      Certificate[] certList = getCertificateList((String)prop.get("emdRootCertLoc"));

      if (certList != null  &&  certList.length > 0)
      {
        for (int i = 0; i < certList.length; i++) 
        {
          if (certList[i] != null)
          {
            conn.addTrustPoint(certList[i]);
          }
        }
      }

      rsp = conn.Get(reqPath);

      // Any status of 300 or above, redirects included, marks the URL down and logs the body.
      if (rsp.getStatusCode() >= 300)
      {
        m_isURLAvailable = false;

        m_log.error("caught HTTP error " + rsp.getReasonLine());

        m_log.error(rsp.getText());
      }
      else
      {
        m_isURLAvailable = true;
      }
    }
    catch (InterruptedIOException iie)
    {
      // ignore
    }
    catch (CertificateEncodingException cee)
    {
      m_log.error("caught CertificateEncodingException " + cee.toString());
    }
    catch (ProtocolNotSuppException pnse)
    {
      m_log.error("caught ProtocolNotSuppException  " + pnse.toString());
    }
    catch(ParseException pe)
    {
      m_log.error("caught ParseException " + pe.toString());
    }
    catch(ModuleException me)
    {
      m_log.error("caught ModuleException " + me.toString());
    }
    catch(IOException ioe)
    {
      // ignore
    }
    finally
    {
      try
      {
         // Closing the response stream ends the exchange; close errors are ignored since
         // availability is already decided.
         if (rsp != null  &&  rsp.getInputStream() != null)
         {
           rsp.getInputStream().close();
         }
      }
      catch(IOException ioe)
      {
        // ignore
      }
      catch(ModuleException me)
      {
        // ignore
      }
    }
  }

  /**
  * returns an int describing the status of the command; 0 = up, 1 = down or unknown
  */

  public int getStatus()
  {
    int retStatus = 0;

    if (!m_isURLAvailable)
      retStatus = 1;

    return retStatus;
  }

  /**
  * returns a description of the URL availability
  */

  public String getOutput()
  {
    return m_urlName + " is " + (m_isURLAvailable ? "up" : "down");
  }

  /** 
  * checks if a HTTP/HTTPS URL is available
  * expects a HTTP/HTTPS URL as the first argument
  */

  public static void main(String[] args)
  {
    SecUtil.initLogging();

    int status = 1;

    // Without an argument the exit status is 1; the availability text goes only to the debug log,
    // never to stdout.
    if (args.length > 0)
    {
      CheckURLAvailability cua = new CheckURLAvailability(args[0]);
      m_log.debug(cua.getOutput());
      status = cua.getStatus();
    }

    System.exit(status);
  }


  /**
   * If a certificate file is specified, read the cert list from it.
   *
   * @param   certFileName root certificate file
   * @return   the certificates read from the file
   */
  public static Certificate[] getCertificateList(String certFileName) throws IOException
  {
    CertificateFactory cf = null;
    byte[] bytes = null;
    FileInputStream fis = null;
    DataInputStream dis = null;
    ByteArrayInputStream bais = null;
    Certificate oneCert = null;
    Certificate[] retCertList = null;
    Vector certCollection = new Vector();

    try 
    {
      cf = CertificateFactory.getInstance("X.509");
      // A missing emdRootCertLoc is reported as a missing file.
      if (certFileName == null)
      {
        throw new FileNotFoundException("no root certificate location");
      }
      fis = new FileInputStream(certFileName);
      dis = new DataInputStream(fis);
      // available() is taken as the whole file size, so the file is read in one go.
      bytes = new byte[dis.available()];
      dis.readFully(bytes);
  
      //
      // And finally construct an InputStream from the byte[]
      // and generate certificates; note that, a root certificate file
      // is expected to hold one or more certificates
      //
      bais = new ByteArrayInputStream(bytes);
      // Each generateCertificate call consumes one certificate; a parse failure becomes an
      // IOException.
      while(bais.available() > 0)
      {
        oneCert = cf.generateCertificate(bais);
  
        if (oneCert != null)
        {
          certCollection.addElement(oneCert);
        }
      }
    }
    catch(FileNotFoundException fnfe)
    {
      //log it and then ignore it
      m_log.error("caught FileNotFoundException " + fnfe.toString());
    }
    catch(CertificateException ce)
    {
      throw new IOException("caught CertificateException " + ce.toString());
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
    
    // certCollection is never null here, so a missing file or one with no certificates yields an
    // empty array.
    if (certCollection != null)
    {
      retCertList = new Certificate[certCollection.size()];
      certCollection.copyInto(retCertList);
    }
    
    return retCertList;
  }
}
