package com.calnera.jsystem.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * MxSecureRandom provides an API to access a cryptographically strong random number
 * generator (RNG).
 *
 * Note: This class has been deprecated.
 */
@Deprecated
public final class MxSecureRandom
{
	/**
	 * Prevents instantiation.
	 */
	private MxSecureRandom()
	{
	}

	/**
	 * Generate a random signed 8-byte integer.
	 *
	 * @return A randomly generated signed 8-byte integer
	 * @throws java.security.NoSuchAlgorithmException Throw during algorithm initialization
	 */
	@Deprecated
	public static long nextLong() throws NoSuchAlgorithmException
	{
		// Creates a new generator on every call. This throws NoSuchAlgorithmException when no
		// provider supplies SHA1PRNG.
		SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
		return rnd.nextLong();
	}
}
