/*
 * Versioned in-place byte scrambler. Both directions alter indexes from start to end exclusive,
 * using a key string from getNewKey.
 */
package com.lanvebex.infra.scrambling.itf;

import com.lanvebex.infra.scrambling.ScramblingException;

public interface IScrambling
{
	public String getVersion();

	public void scramble(byte[] p_data,int p_zStart,int p_zEnd,String p_key) throws ScramblingException;

	public void unscramble(byte[] p_data,int p_zStart,int p_zEnd,String p_key) throws ScramblingException;

	public String getNewKey();
}
