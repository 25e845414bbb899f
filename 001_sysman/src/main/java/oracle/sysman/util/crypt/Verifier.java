package oracle.sysman.util.crypt;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import oracle.sysman.util.jdk.StringUtil;

/**
 * MD5 strings, random seeds, the agent key, and the obfuscation of secrets.
 */
public class Verifier
{
	/** The key of cypher and decypher. */
	private static final byte[] OBF_KEY = "sec.util.crypt.Verifier".getBytes(StandardCharsets.UTF_8);

	private static final SecureRandom m_random = new SecureRandom();

	/**
	 * The MD5 of the parts' UTF-8 bytes, joined in order, as 32 lowercase hex digits. The
	 * management server computes the same string.
	 */
	public static String getMD5String(String[] parts) throws NoSuchAlgorithmException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int i = 0; i < parts.length; i++)
			md5.update(parts[i].getBytes(StandardCharsets.UTF_8));
		return StringUtil.byteArrayToAsciiString(md5.digest());
	}

	/**
	 * A fresh random positive integer, in decimal digits.
	 */
	public static String generateSeedStr()
	{
		return new BigInteger(63, m_random).add(BigInteger.ONE).toString();
	}

	/**
	 * The agent key: the MD5 string of the agent seed, the server's seed and the password hash.
	 */
	public static String generateAgtKey(String agentSeed, String omsSeed, String md5Pwd)
		throws NoSuchAlgorithmException
	{
		return getMD5String(new String[] { agentSeed, omsSeed, md5Pwd });
	}

	/**
	 * Obfuscates a secret as one line of hex.
	 */
	public static String cypher(String text)
	{
		return StringUtil.byteArrayToAsciiString(
			new Crypt().encryptAsByteArray(text.getBytes(StandardCharsets.UTF_8), OBF_KEY));
	}

	/**
	 * Recovers a secret that cypher obfuscated.
	 * @throws IllegalArgumentException for text that cypher did not write
	 */
	public static String decypher(String text)
	{
		return new String(new Crypt().decryptAsByteArray(StringUtil.asciiStringToByteArray(text.trim()),
			OBF_KEY), StandardCharsets.UTF_8);
	}
}
