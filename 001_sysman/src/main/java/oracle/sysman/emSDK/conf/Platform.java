package oracle.sysman.emSDK.conf;

/**
 * Tells which platform this JVM runs on.
 */
public class Platform
{
	public static final int WINDOWS = 912;
	public static final int LINUX = 46;
	public static final int OTHER = 0;

	/**
	 * Returns the platform id from os.name: WINDOWS, LINUX or OTHER.
	 */
	public static int getCurPlatform()
	{
		String os = System.getProperty("os.name", "");
		if (os.startsWith("Windows"))
			return WINDOWS;
		return os.startsWith("Linux") ? LINUX : OTHER;
	}
}
