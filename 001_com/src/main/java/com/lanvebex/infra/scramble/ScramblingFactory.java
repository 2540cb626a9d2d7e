/*
 * Hands out one shared IScrambling instance created once at class load, and resolves version
 * strings to it. Only "1" is recognized.
 */
package com.lanvebex.infra.scramble;

import com.lanvebex.infra.scramble.itf.IScrambling;

public final class ScramblingFactory {

	private static final String S_Version = "1";

	private static IScrambling _instance = null;
	static {
		_instance = new ScramblingV1();
	}

	private ScramblingFactory() {
		super();
	}

	public static final IScrambling getInstance() {
		return _instance;
	}

	/**
	 * A null or unknown version throws instead of returning null.
	 */
	public static final IScrambling getInstance(String aVersion) throws ScramblingException {
		IScrambling result = null;

		if (aVersion != null) {
			if (aVersion.equals(S_Version)) {
				result = _instance;
			}
		}
		if (result == null) {
			throw new ScramblingException("there is no scrambling algorithm of version: " + aVersion);
		}
		return result;
	}

	public static final String getCurrentVersion() {
		return S_Version;
	}
}
