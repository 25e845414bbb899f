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

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/**
* checks the Server authorized by a HTTP/HTTPS URL 
*/

public class AuthRepUrl implements SecConstants
{
  /**
   * Passed to setTimeout in milliseconds, so 60000 is a 60 second limit.
   */
  private static final int DEFAULT_TIMEOUT = 60000;

  private boolean m_isURLAvailable;
  private String  m_urlName;
  private String  m_hostDN = null;

  public  static final Category m_log = Category.getInstance("sec.AuthRepUrl");

  /**
  * checks if the Server authorized by a HTTP/HTTPS URL 
  *
  * @param  urlName  HTTP/HTTPS URL name 
  */
  public AuthRepUrl(String urlName)
  {
    HTTPProxyUtil proxyInfo = null;

    m_isURLAvailable = false;
    m_urlName = urlName;

    // The properties file path comes from the propertiesFile system property; if reading fails,
    // an unset property included, the error is logged and prop stays empty.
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
      // Called on the class rather than on conn, so the cookie policy applies to every connection
      // in the process.
      CookieModule.setCookiePolicyHandler (null);
      conn.setTimeout(DEFAULT_TIMEOUT);

      // Also a class-level call; the proxy settings read from the properties take effect for the
      // process, not just for conn.
      HTTPProxyUtil.setProxyInfo(proxyInfo);

      // Trust points come from the file named by emdRootCertLoc; null entries in the list are
      // skipped.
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

      // The handshake runs before the GET, so the host DN is kept even when the GET later fails or
      // returns an error status.
      m_hostDN = getHostDNFromCert(conn);

      rsp = conn.Get(reqPath);

      // Any status of 300 or above, redirects included, counts as unavailable; the response body
      // is logged.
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
    catch (SSLPeerUnverifiedException sslPue)
    {
      // Also raised by getHostDNFromCert for no SSL session or an empty peer chain; m_hostDN then
      // stays null.
      m_log.error("caught SSLPeerUnverifiedException " + sslPue.toString());
    }
    catch(IOException ioe)
    {
      // ignore
    }
    finally
    {
      try
      {
         // Closing the response stream ends the exchange; close errors are ignored because the
         // outcome is already recorded.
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
  * returns an int describing the status of the command; 0 = host DN found, 1 = not found
  */

  public int getAuthStatus()
  {
    // Depends only on whether a DN was found, not on the HTTP result: 0 with a DN, 1 without.
    int retStatus = 0;

    if (m_hostDN == null)
      retStatus = 1;

    return retStatus;
  }

  /**
  * returns the DN of the authorizing host, or null if unknown
  */

  public String getAuthOutput()
  {
    return m_hostDN;
  }

  /** 
  * checks if the Server authorized by a HTTP/HTTPS URL
  * expects "-authConn" as the first argument and a HTTP/HTTPS URL as the second
  * outputs the host DN of the authorized repository (stdout)
  */

  public static void main(String[] args)
  {
    SecUtil.initLogging();

    int status = 1;

    // The flag is matched case-insensitively; with fewer than two arguments or another flag the
    // exit status is 1 and nothing is printed.
    if (args.length > 1  &&  args[0].equalsIgnoreCase("-authConn"))
    {
      AuthRepUrl cua = new AuthRepUrl(args[1]);
      status = cua.getAuthStatus();

      // Prints "null" when no DN was found.
      System.out.println(cua.getAuthOutput());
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
      // Each generateCertificate call consumes one certificate, so a file of three certificates
      // gives three passes; a parse failure becomes an IOException.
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
  
    // certCollection is never null here, so a missing file or a file with no certificates yields
    // an empty array.
    if (certCollection != null)
    {
      retCertList = new Certificate[certCollection.size()];
      certCollection.copyInto(retCertList);
    }
  
    return retCertList;
  }

  /**
  * gets the DN of the host which has authorized the HTTP/HTTPS connection
  * 
  * @param conn HTTP connection
  * @return Certificate DN of the authorizing host
  */
  public static String getHostDNFromCert(HTTPConnection conn) 
         throws IOException, SSLPeerUnverifiedException
  {
     // Connecting first makes the SSL session and its peer chain available before any request is
     // sent.
     conn.connect();
     SSLSession session = conn.getSSLSession();

     // A plain http connection has no SSL session, so no peer to name.
     if (session == null)
     {
       throw new SSLPeerUnverifiedException("authHostDN: no SSL session");
     }

     X509Certificate[] peerCerts = session.getPeerCertificateChain();

     if (peerCerts != null  &&  peerCerts.length > 0)
     {
       //the last element in the array holds the certificate for the authorizing host ...
       String peerCertDN =
                    peerCerts[peerCerts.length - 1].getSubjectDN().getName();

       return peerCertDN;
     } 
     else
     {
       // An empty chain is reported the same way as an unverified peer.
       throw new SSLPeerUnverifiedException("authHostDN: empty cert chain");
     }  
  } 
}
