package HTTPClient;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Stand-in for the HTTPClient library's CookieModule, over the JDK's CookieManager.
 */
public class CookieModule
{
	/**
	 * A null handler accepts every cookie without asking; the stand-in supports no other handler.
	 */
	public static void setCookiePolicyHandler(Object handler)
	{
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
	}
}
