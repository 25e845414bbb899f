package HTTPClient;

/**
 * Stand-in for the HTTPClient library's ModuleException, a checked exception.
 */
public class ModuleException extends Exception
{
	public ModuleException(String msg)
	{
		super(msg);
	}
}
