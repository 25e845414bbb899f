/*
 * Pins down how compareVersions ranks version strings of unequal length at each level, which
 * inputs it refuses, and what the title and version lookups return for known and unknown packages.
 */
package oracle.sysman.emSDK.util.jdk;

import static oracle.sysman.emSDK.util.jdk.VersionUtil.compareVersions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilTest
{
	@Test
	void comparesUpToTheLevel()
	{
		// With no level, the fourth field is not compared, so 6 against 7 ties. ALL sees 6 < 7 and
		// gives -1.
		assertEquals(0, compareVersions("10.1.0.6", "10.1.0.7"));
		assertEquals(-1, compareVersions("10.1.0.6", "10.1.0.7", VersionUtil.ALL));
		assertEquals(1, compareVersions("10.2", "10.1.9"));
		assertEquals(0, compareVersions("10.2", "10.3", VersionUtil.MAJOR));
		// Missing fields count as zero, so 10.1 equals 10.1.0.0. Yet ALL still puts 10.1 below
		// 10.1.0.0.1.
		assertEquals(0, compareVersions("10.1.0.0", "10.1"));
		assertEquals(-1, compareVersions("10.1", "10.1.0.0.1", VersionUtil.ALL));
		assertEquals(1, compareVersions("10.1.1", "10.1"));
		// The test expects level 7 to ignore the differing fourth field.
		assertEquals(0, compareVersions("1.2.3.4", "1.2.3.5", 7));
	}

	@Test
	void refusesBadVersions()
	{
		// Empty, null, dot-only and non-numeric input each give NumberFormatException.
		assertThrows(NumberFormatException.class, () -> compareVersions("", "1"));
		assertThrows(NumberFormatException.class, () -> compareVersions("1", null));
		assertThrows(NumberFormatException.class, () -> compareVersions("...", "1"));
		assertThrows(NumberFormatException.class, () -> compareVersions("10.1a", "10.1"));
	}

	@Test
	void titleAndVersionWithFallbacks()
	{
		assertTrue(VersionUtil.getTitle(VersionUtil.EMD).endsWith("Agent"));
		assertTrue(VersionUtil.getTitle(VersionUtil.CONSOLE).endsWith("Console"));
		assertEquals("10.1.0.6.0", VersionUtil.getVersion(VersionUtil.CONSOLE));
		// An unknown package gives null for both title and version.
		assertNull(VersionUtil.getTitle("no.such.pkg"));
		assertNull(VersionUtil.getVersion("no.such.pkg"));
	}
}
