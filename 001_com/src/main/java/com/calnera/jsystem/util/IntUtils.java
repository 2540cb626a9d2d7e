package com.calnera.jsystem.util;

/**
 * Utility class containing helper methods for Java Integer object.
 */
public abstract class IntUtils
{
	/**
	 * Autoboxing calls Integer.valueOf, so values from -128 to 127 share cached instances.
	 */
	public static final Integer valueOf(int value)
	{
		return value;
	}
}
