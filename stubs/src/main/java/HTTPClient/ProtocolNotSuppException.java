package HTTPClient;

/**
 * Stand-in for the HTTPClient library's ProtocolNotSuppException, a checked exception.
 */
public class ProtocolNotSuppException extends Exception
{
	public ProtocolNotSuppException(String msg)
	{
		super(msg);
	}
}
