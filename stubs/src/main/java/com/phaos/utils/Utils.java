// Stand-in for the com.phaos toolkit class Utils, over the JDK.
package com.phaos.utils;

import java.util.Base64;

public class Utils
{
	/** With lines, in lines of 64 characters, each ending in a newline. */
	public static String toBase64(byte[] data, boolean lines)
	{
		return lines ? Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(data) + "\n"
			: Base64.getEncoder().encodeToString(data);
	}

	/** Skips line breaks. */
	public static byte[] fromBase64(String text)
	{
		return Base64.getMimeDecoder().decode(text);
	}
}
