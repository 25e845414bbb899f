package oracle.sysman.emSDK.util.jdk;

import java.util.StringTokenizer;

/**
  * Utility class to test versions of the web console.
  */
public class VersionUtil
{

	// Package name for emd agent
	public static final String EMD     = "oracle.sysman.emd.main";
	// Package name for oracle web console
	public static final String CONSOLE="oracle.sysman.eml.app";

    // Indexes into version array
    public static final int MAJOR = 0;
    public static final int MINOR = 1;
    public static final int MICRO = 2;
    /**
     * ALL is the last index of the five-slot array from getVersions. Index 3 has no name here.
     */
    public static final int ALL   = 4;

	public static final String getTitle(String packageName)
	{
		String title = null;
		Package pkg  = Package.getPackage(packageName);

		if (pkg != null)
		{
			title = pkg.getSpecificationTitle();
		}
		if (title == null)
		{
			// The fallback titles apply only to these two package names. Other packages give null
			// when no title is found.
			if (EMD.equals(packageName))
			{
				title = "Oracle Enterprise Manager - Agent";
			}
			else if (CONSOLE.equals(packageName))
			{
				title = "Oracle Enterprise Manager - Console";
			}
		}
		return title;
	}

	public static final String getVersion(String packageName)
	{
		String version = null;
		Package pkg    = Package.getPackage(packageName);

		if (pkg != null)
		{
			version = pkg.getSpecificationVersion();
		}
		// The fallback version applies only to EMD and CONSOLE. Any other package without a
		// specification version gives null.
		if ((version == null)&&((EMD.equals(packageName))||(CONSOLE.equals(packageName))))
		{
			// Fallback when the package carries no specification version.
			version = "10.1.0.6.0";
		}
		return version;
	}

    /**
     * Returns  0 if ver1 and ver2 match up to the MICRO level.
     *          1 if ver1 is higher.
     *         -1 if ver2 is higher.
     * @param ver1  The first version.
     * @param ver2  The second version.
     * @throws NumberFormatException if either ver1 and/or ver2 contain invalid value for version numbers.
     */
    public static final int compareVersions(String ver1, String ver2)
        throws NumberFormatException
    {
        return compareVersions(ver1, ver2, MICRO);
    }

    /**
     * Returns  0 if ver1 and ver2 match up to the given level.
     *          1 if ver1 is higher.
     *         -1 if ver2 is higher.
     * @param ver1   The first version.
     * @param ver2   The second version.
     * @param components  The level up to which the two versions have to be compared. Valid comparison levels
     *               are from MAJOR to ALL; other values fall back to MICRO.
     * @throws NumberFormatException if either ver1 and/or ver2 contain invalid value for version numbers.
     */
    public static final int compareVersions(String ver1, String ver2, int components)
        throws NumberFormatException
    {
        if (ver1 == null || ver1.length() < 1 || ver2 == null || ver2.length() < 1)
        {
            throw new NumberFormatException("Empty version string (" + ver1 + "," + ver2 + ")");
        }

        int[] a1 = getVersions(ver1);
        int[] a2 = getVersions(ver2);
        // a[0] is -1 when the string has no numeric parts, for example "...". It is also -1 when
        // the first part is literally -1, so that case is rejected as well.
        if (a1[0] == -1 || a2[0] == -1)
        {
            throw new NumberFormatException("Illegal version strings (" + ver1 + "," + ver2 + ")");
        }

        // A level outside MAJOR..ALL becomes MICRO. Example: 7 compares only the first three
        // parts.
        if (components < MAJOR || components > ALL) { components = MICRO; }
        int rslt = 0;
        int i    = 0;
        // The loop stops at the first differing level, or where either version runs out. Example:
        // "10.1.0" vs "10.2" gives -1 at MINOR.
        while (i <= components && a1[i] != -1 && a2[i] != -1)
        {
            if (a1[i] != a2[i])
            {
                rslt = (a1[i] > a2[i]) ? 1 : -1;
                break;
            }
            i++;
        }  

        if (rslt == 0 && i <= components)
        {
            // The compared levels are identical so far and one version has
            // run out of levels. The longer version is higher only if one of
            // its remaining levels within the limit is non-zero.
            if (a1[i] != -1)
            {
                while(i <= components && a1[i] == 0) i++;
                if (i <= components && a1[i] > 0) rslt=1;
            }
            else
            {
                while(i <= components && a2[i] == 0) i++;
                if (i <= components && a2[i] > 0) rslt=-1;
            }    
        }

        return rslt;
    }
    

    // VERSION COMPARISON
    // 1. Start with comparing the levels from MAJOR on and return 1 or -1 as obvious.
    // 2. If later level have non-zero values, the version with non-zero value is higher, otherwise they are equal

	/**
	 * Fills in an int array with up to five numbers taken from the
	 * dot-separated parts of the specified version.
	 * Elements without a corresponding part stay -1.
	 * @param v  The version string of the form 0.0.0.0.0.
	 */
    private static int[] getVersions(String v)
        throws NumberFormatException
    {
        // There are five slots, indices 0..ALL, and each starts at -1 to mark a missing part.
        // Parts past the fifth are ignored, so "1.2.3.4.5.6" uses 1 to 5.
        int a[] = new int[ALL+1];
        int i   = 0;
        for (i = 0; i < a.length; i++) { a[i] = -1; }

        StringTokenizer t = new StringTokenizer(v, ".", false);
        i = 0;
        while (i < a.length && t.hasMoreTokens())
        {
            // Parts are not trimmed, so "10. 1" or "10.1a" throws NumberFormatException here.
            a[i++] = Integer.parseInt(t.nextToken());
        }

        return a;
    }
}
