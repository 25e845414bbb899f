package HTTPClient;

/**
 * Stand-in for the HTTPClient library's ParseException, a checked exception.
 */
public class ParseException extends Exception
{
	public ParseException(String msg)
	{
		super(msg);
	}
}
