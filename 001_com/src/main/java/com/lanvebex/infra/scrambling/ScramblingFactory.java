/*
 * Creates one shared scrambler in the static initializer and hands it out directly or by version
 * string. Only version "1" is accepted.
 */
package com.lanvebex.infra.scrambling;

import com.lanvebex.infra.scrambling.itf.IScrambling;

public final class ScramblingFactory
{
	private static final String S_Version= "1";
	private static IScrambling _instance= null;

	static
	{
		ScramblingFactory._instance= new ScramblingV1();
	}

	private ScramblingFactory()
	{
	}

	public static final IScrambling getInstance()
	{
		return ScramblingFactory._instance;

	}

	/**
	 * A null or any other version string throws instead of returning null.
	 */
	public static final IScrambling getInstance(String p_version) throws ScramblingException
	{
		IScrambling ret= null;
		if (p_version!=null && p_version.equals(S_Version))
		{
			ret= ScramblingFactory._instance;
		}
		else
		{
			throw new ScramblingException("there is no scrambling algorithm of version: "+p_version);
		}
		return ret;
	}

	public static final String getCurrentVersion()
	{
		return S_Version;
	}
}
