package com.lanvebex.infra.scramble.itf;

import com.lanvebex.infra.scramble.ScramblingException;

public interface IScrambling {

	/**
	 * This method returns the version of this scrambling tool.
	 *
	 * @return The version of this scrambling utility.
	 */
	public String getVersion();

	/**
	 * This method will transform the data using the password given as part the key form.
	 *
	 * @param data
	 *            the data to be transformed
	 * @param aKey
	 *            the key, a number whose remainder modulo 17 gives the shift
	 */
	public void scramble(byte data[], int aMinRange, int aMaxRange, String aKey) throws ScramblingException;

	/**
	 * This method will extract the data that was transformed using the password given as part the key form.
	 *
	 *
	 * @param data
	 *            the data to be extracted
	 * @param aKey
	 *            the key, a number whose remainder modulo 17 gives the shift
	 */
	public void unscramble(byte data[], int aMinRange, int aMaxRange, String aKey) throws ScramblingException;

	public String getNewKey();
}
