package com.calnera.jsystem.util;

public final class Sys
{
	/**
	 * Reads a setting from the system properties, then from the environment.
	 * @return the value, or null when neither has it
	 */
	public static String getEnvEx(String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
