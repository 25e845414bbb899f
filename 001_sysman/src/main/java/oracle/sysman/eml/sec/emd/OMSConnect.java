package oracle.sysman.eml.sec.emd;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;
import HTTPClient.URI;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.eml.sec.util.StrPair;
import oracle.sysman.util.jdk.HTTPProxyUtil;

import org.apache.log4j.Category;

/**
 * This class is a utility class for querying OMS and downloading files over http/https
 */
public class OMSConnect implements SecConstants {
	private static boolean DEBUG = false;

	// logging category
	public static final Category m_log = Category
			.getInstance("sec.OMSConnect");

	/**
	 * Construct a URL that makes use of a property list from the server
	 *
	 * @param szBase --
	 *            base URL
	 * @param alStrPair --
	 *            property list
	 *
	 * @return the full URL
	 */
	public static String constructPropURL(String szBase, ArrayList alStrPair) {
		String szRes = null;
		StringBuffer szURL = new StringBuffer();
		if (szURL != null) {
			szURL = szURL.append(szBase);
			// A null list returns szBase unchanged.
			if (alStrPair != null) {
				for (int i = 0; i < alStrPair.size(); i++) {
					StrPair strPair = (StrPair) alStrPair.get(i);
					// No '?' is added, so szBase must already carry a query string. For example,
					// base "x?a=1" with pair (b,2) gives "x?a=1&b=2". Keys and values are appended
					// as given, without URL encoding.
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
	 * Request specified URL of the OMS server and if successful return the
	 * response body as a single string
	 *
	 * @param szURL --
	 *            URL to query
	 * @param proxy --
	 *            pointer to the HTTPProxyUtil instance. One may pass 'null' to
	 *            indicate that proxy connection is not supported and that host
	 *            connection only should be made
	 * @throws IOException
	 *
	 * @return String : concatenated response lines, or null if the request failed
	 */
	public static String requestServer(String szURL, HTTPProxyUtil proxy)
			throws IOException {
		URI theURL = null;
		HTTPConnection omsConn = null;
		HTTPResponse rsp = null;
		String szRes = null;

		try {
			// Only scheme, host and port form the connection base; the path and query are sent
			// separately with Get. A URL without a port gets 80 for http and 443 for https.
			URI origURL = new URI(szURL);

			int omsPort = origURL.getPort();
			if (omsPort == -1) {
				if (origURL.getScheme().equalsIgnoreCase("http"))
					omsPort = 80;
				else if (origURL.getScheme().equalsIgnoreCase("https"))
					omsPort = 443;
			}
			String scHostPort = new StringBuffer().append(
					origURL.getScheme()).append("://").append(
					origURL.getHost()).append(":").append(omsPort)
					.toString();
			theURL = new URI(scHostPort);
			omsConn = new HTTPConnection(theURL);
			omsConn.setAllowUserInteraction(false);
			// This is a static call, so the setting is not tied to this connection.
			CookieModule.setCookiePolicyHandler(null);
			omsConn.setTimeout(180000); /* 3 min, in msec */
			if (proxy != null)
				HTTPProxyUtil.setProxyInfo(proxy);
			rsp = omsConn.Get(origURL.getPathAndQuery());
			// An error status such as 404 or 500 leaves the result null.
			if (rsp.getStatusCode() < 300)
				szRes = getInputStr(rsp.getInputStream());
		}
		catch (ParseException pe) {
			// ParseException, ProtocolNotSuppException and ModuleException are only logged, so the
			// caller sees null rather than an exception.
			m_log.debug("caught ParseException " + pe.toString());
		}
		catch (ProtocolNotSuppException pnse) {
			m_log.debug("caught ProtocolNotSuppException "
					+ pnse.toString());
		}
		catch (ModuleException me) {
			m_log.debug("caught ModuleException " + me.toString());
		}
		catch (InterruptedIOException iie) {
			/* ignored; the result stays as read so far */
		}
		catch (IOException ioe) {
			m_log.debug("caught IOException 1 " + ioe.toString());
			throw ioe;
		}
		finally {

			// Closing the response stream here runs on every path, including after an IOException
			// has already been rethrown.
			try {
				// close rsp InputStream if necessary
				if (rsp != null && rsp.getInputStream() != null) {
					rsp.getInputStream().close();
				}
			}
			catch (ModuleException me) {
				m_log.debug("caught ModuleException " + me.toString());

			}
			catch (IOException ioe) {
				m_log.debug("caught IOException 2 " + ioe.toString());
				throw ioe;
			}
		}

		return szRes;

	}

	/**
	 * Download the specified URL to a destination file after checking the
	 * content type and length of the response
	 *
	 * @param url --
	 *            full URL to download
	 * @param destination --
	 *            complete path of location and filename for saving file
	 * @param proxy --
	 *            pointer to the HTTPProxyUtil instance. One may pass 'null' to
	 *            indicate that proxy connection is not supported and that host
	 *            connection only should be made
	 * @throws IOException
	 *             if unsuccessful..
	 */
	public static void downloadFile(String url, String destination,
			HTTPProxyUtil proxy) throws IOException {
		m_log.debug("URL Source: " + url);
		m_log.debug("Destination " + destination);
		URI theURL = null;
		HTTPConnection theConn = null;
		HTTPResponse rsp = null;
		String type = null;
		int length = 0;
		byte[] buffer = null;

		try {
			URI origURL = new URI(url);

			int omsPort = origURL.getPort();
			if (omsPort == -1) {
				if (origURL.getScheme().equalsIgnoreCase("http"))
					omsPort = 80;
				else if (origURL.getScheme().equalsIgnoreCase("https"))
					omsPort = 443;
			}
			theURL = new URI(new StringBuffer().append(
					origURL.getScheme()).append("://").append(
					origURL.getHost()).append(":").append(omsPort)
					.toString());
			theConn = new HTTPConnection(theURL);
			theConn.setTimeout(180000); /* 3 min, in msec */
			if (proxy != null)
				HTTPProxyUtil.setProxyInfo(proxy);
			rsp = theConn.Get(origURL.getPathAndQuery());
			type = rsp.getHeader("Content-Type");
			length = rsp.getHeaderAsInt("Content-Length");
			buffer = rsp.getData();
		}
		catch (ParseException pe) {
			m_log.debug("caught ParseException " + pe.toString());
		}
		catch (ProtocolNotSuppException pnse) {
			m_log.debug("caught ProtocolNotSuppException "
					+ pnse.toString());
		}
		catch (ModuleException me) {
			m_log.debug("caught ModuleException " + me.toString());
		}
		catch (InterruptedIOException iie) {
			/* ignored; the checks below report the failure */
		}
		catch (IOException ioe) {
			m_log.debug("caught IOException 1 " + ioe.toString());
			throw ioe;
		}
		finally {
			try {
				// close rsp InputStream if necessary
				if (rsp != null && rsp.getInputStream() != null) {
					rsp.getInputStream().close();
				}
			}
			catch (ModuleException me) {
				m_log.debug("caught ModuleException " + me.toString());
			}
			catch (IOException ioe) {
				m_log.debug("caught IOException 2 " + ioe.toString());
				throw ioe;
			}
		}

		m_log.debug("contentType=" + type);
		m_log.debug("contentLength=" + length);

		// check if content type is text/html
		if (type == null || type.equalsIgnoreCase("text/html")) {
			throw new IOException("Unable to locate an EMD file at "
					+ url);
		}

		// check if anticipated content length matches actual buffer length
		if (buffer != null) {
			m_log.debug(" anticipated length: " + length
					+ " buffer length: " + buffer.length);
		}
		// The body must match Content-Length exactly. For example, a header of 1024 with 1000
		// bytes read throws.
		if (buffer == null || length != buffer.length) {
			throw new IOException("Bad length for downloaded bytes: "
					+ length);
		}

		// output contents to destination
		FileOutputStream fout = new FileOutputStream(destination);
		fout.write(buffer);
		fout.close();

		return;
	}

	/**
	 * Reads all lines from an InputStream and concatenates them into one
	 * string; line terminators are dropped.
	 *
	 * @param is --
	 *            inputStream to process
	 *
	 * @return String --
	 *         resulting read characters that are written to a string
	 */
	private static String getInputStr(InputStream is) {
		BufferedReader bufRead = null;
		String szLine = null;
		StringBuffer szReturn = new StringBuffer();

		try {
			// The reader uses the platform default charset.
			bufRead = new BufferedReader(new InputStreamReader(is));
			if (bufRead != null) {
				do {
					// Line terminators are dropped, so "a\nb" becomes "ab". On an IOException the
					// text read so far is returned, not null.
					szLine = bufRead.readLine();
					if (szLine != null)
						szReturn.append(szLine);
				} while (szLine != null);
			}
		}
		catch (IOException e) {
			m_log.error("caught IOException in getInputStr"
					+ e.toString());
		}
		finally {
			try {
				if (bufRead != null) {
					bufRead.close();
				}
			}
			catch (Exception e) {
				// ignore bufread close exception
			}
		}

		return szReturn.toString(); // return the result
	}

}
