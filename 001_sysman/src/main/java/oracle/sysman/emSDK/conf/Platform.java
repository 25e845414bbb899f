package oracle.sysman.emSDK.conf;

/**
 * Tells which platform this JVM runs on.
 */
public class Platform
{
	public static final int WINDOWS = 912;
	public static final int OTHER = 0;

	/**
	 * Returns the platform id from os.name: WINDOWS or OTHER.
	 */
	public static int getCurPlatform()
	{
		return System.getProperty("os.name", "").startsWith("Windows") ? WINDOWS : OTHER;
	}
}
