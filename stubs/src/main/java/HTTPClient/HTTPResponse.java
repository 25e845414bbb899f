package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the HTTPClient library's HTTPResponse. The body is read whole when the response
 * arrives; a status of 300 or more is still a response.
 */
public class HTTPResponse
{
	private final HttpURLConnection m_conn;
	private final int m_status;
	private final byte[] m_data;
	private final InputStream m_stream;

	HTTPResponse(HttpURLConnection conn) throws IOException
	{
		m_conn = conn;
		m_status = conn.getResponseCode();
		InputStream in = m_status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		m_data = in == null ? new byte[0] : in.readAllBytes();
		if (in != null)
			in.close();
		m_stream = new ByteArrayInputStream(m_data);
	}

	public int getStatusCode() throws IOException, ModuleException
	{
		return m_status;
	}

	public String getReasonLine() throws IOException, ModuleException
	{
		return m_conn.getResponseMessage();
	}

	public String getHeader(String name) throws IOException, ModuleException
	{
		return m_conn.getHeaderField(name);
	}

	/** The header as a number, or -1 when the response has none. */
	public int getHeaderAsInt(String name) throws IOException, ModuleException
	{
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public byte[] getData() throws IOException, ModuleException
	{
		return m_data;
	}

	public String getText() throws IOException, ModuleException
	{
		return new String(m_data, StandardCharsets.ISO_8859_1);
	}

	/** The body; closing it again after it was read does no harm. */
	public InputStream getInputStream() throws IOException, ModuleException
	{
		return m_stream;
	}
}
