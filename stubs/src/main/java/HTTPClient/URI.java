package HTTPClient;

import java.net.URISyntaxException;

/**
 * Stand-in for the HTTPClient library's URI, over java.net.URI.
 */
public class URI
{
	private final java.net.URI m_uri;

	public URI(String uri) throws ParseException
	{
		try
		{
			m_uri = new java.net.URI(uri);
		}
		catch (URISyntaxException e)
		{
			throw new ParseException(e.getMessage());
		}
		if (m_uri.getScheme() == null)
			throw new ParseException("no scheme in " + uri);
	}

	public String getScheme()
	{
		return m_uri.getScheme();
	}

	public String getHost()
	{
		return m_uri.getHost();
	}

	/** The port, or -1 when the URI names none. */
	public int getPort()
	{
		return m_uri.getPort();
	}

	public String getPath()
	{
		return m_uri.getRawPath();
	}

	public String getPathAndQuery()
	{
		String query = m_uri.getRawQuery();
		return query == null ? getPath() : getPath() + "?" + query;
	}
}
