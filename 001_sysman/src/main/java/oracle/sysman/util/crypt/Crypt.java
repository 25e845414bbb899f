package oracle.sysman.util.crypt;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts bytes with AES/CBC/PKCS5Padding. The 128-bit AES key is the first 16
 * bytes of the SHA-256 of the given key bytes; the ciphertext starts with its random 16-byte IV.
 */
public class Crypt
{
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LEN = 16;

	public byte[] encryptAsByteArray(byte[] data, byte[] key)
	{
		byte[] iv = new byte[IV_LEN];
		new SecureRandom().nextBytes(iv);
		byte[] body = run(Cipher.ENCRYPT_MODE, data, key, iv);
		byte[] out = Arrays.copyOf(iv, IV_LEN + body.length);
		System.arraycopy(body, 0, out, IV_LEN, body.length);
		return out;
	}

	/**
	 * @throws IllegalArgumentException when data was not encrypted with this key
	 */
	public byte[] decryptAsByteArray(byte[] data, byte[] key)
	{
		if (data.length < IV_LEN)
			throw new IllegalArgumentException("encrypted value too short");
		return run(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, IV_LEN, data.length), key,
			Arrays.copyOf(data, IV_LEN));
	}

	private byte[] run(int mode, byte[] data, byte[] key, byte[] iv)
	{
		try
		{
			byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e.toString(), e);
		}
	}
}
