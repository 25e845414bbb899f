// Stand-in for the com.phaos toolkit class AlgorithmIdentifierException: an algorithm the JDK lacks.
package com.phaos.crypto;

public class AlgorithmIdentifierException extends Exception
{
	public AlgorithmIdentifierException(Throwable cause)
	{
		super(cause);
	}
}
