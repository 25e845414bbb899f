// Stand-in for the com.phaos toolkit class RandomBitsSource, over the JDK.
package com.phaos.crypto;

import java.security.SecureRandom;

public class RandomBitsSource extends SecureRandom
{
	public static RandomBitsSource getDefault()
	{
		return new RandomBitsSource();
	}
}
