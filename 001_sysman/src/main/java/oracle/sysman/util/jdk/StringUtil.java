package oracle.sysman.util.jdk;

import java.util.HexFormat;

/**
 * Converts between bytes and their ASCII text, which is hex, two digits a byte.
 */
public class StringUtil
{
	/**
	 * @throws IllegalArgumentException for text that is not hex, two digits a byte
	 */
	public static byte[] asciiStringToByteArray(String text)
	{
		return HexFormat.of().parseHex(text);
	}

	public static String byteArrayToAsciiString(byte[] bytes)
	{
		return HexFormat.of().formatHex(bytes);
	}
}
