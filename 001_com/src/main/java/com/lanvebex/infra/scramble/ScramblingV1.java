package com.lanvebex.infra.scramble;

import com.lanvebex.infra.scramble.itf.IScrambling;

import java.security.SecureRandom;

class ScramblingV1 implements IScrambling {

	private static final String _version = "1";
	private static final SecureRandom RANDOM = new SecureRandom();
	private final int rangeKey = 16;

	ScramblingV1() {
		super();
	}

	@Override
	public final String getVersion() {
		return _version;
	}

	/**
	 * This method will transform the data using the password given as part the key form.
	 *
	 * @param data
	 *            the data to be transformed
	 * @param aKey
	 *            the key, a number whose remainder modulo 17 gives the shift
	 */
	@Override
	public void scramble(byte data[], int aMinRange, int aMaxRange, String aKey) throws ScramblingException {
		int realKey = HashToKey(Integer.parseInt(aKey));

		if (realKey > this.rangeKey) {
			throw new ScramblingException("Invalid key because internal value: " + realKey
			        + " is higher than range: " + this.rangeKey);
		}
		if (realKey <= 0) {
			throw new ScramblingException("Invalid key because internal value is less than 1: " + realKey);
		}

		for (int i = aMinRange; i < aMaxRange; i++) {
			int val = 0xFF & data[i];
			val &= 0xFF;
			if (val + realKey > 255) {
				val = (0xFF - val);
			}
			else {
				val = val + realKey;
			}
			data[i] = (byte) val;
		}
	}

	/**
	 * This method will extract the data that was transformed using the password given as part the key form.
	 *
	 *
	 * @param data
	 *            the data to be extracted
	 * @param aKey
	 *            the key, a number whose remainder modulo 17 gives the shift
	 */
	@Override
	public void unscramble(byte data[], int aMinRange, int aMaxRange, String aKey) throws ScramblingException {
		int realKey = HashToKey(Integer.parseInt(aKey));

		if (realKey > this.rangeKey) {
			throw new ScramblingException("Invalid key because internal value: " + realKey
			        + " is higher than range: " + this.rangeKey);
		}
		if (realKey <= 0) {
			throw new ScramblingException("Invalid key because internal value is less than 1: " + realKey);
		}

		for (int i = aMinRange; i < aMaxRange; i++) {
			int val = 0xFF & data[i];
			val &= 0xFF;
			if (val - realKey < 0) {
				val = (0xFF - val);
			}
			else {
				val = val - realKey;
			}
			data[i] = (byte) val;
		}
	}

	@Override
	public String getNewKey() {
		double val = (RANDOM.nextDouble() * rangeKey) + 1;
		return "" + (KeyToHash((int) val));
	}

	private int KeyToHash(int key) {
		int prefix = 1;
		int suffix = 32767;

		int rand = ((int) (prefix + RANDOM.nextDouble() * (suffix + 1 - prefix)));

		int value = rand * 17;
		return value + key;
	}

	private int HashToKey(int key) {
		return key % 17;
	}
}
