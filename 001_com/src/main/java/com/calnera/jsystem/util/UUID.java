package com.calnera.jsystem.util;

public final class UUID
{
	/**
	 * @return a new random UUID in its 36 character form
	 */
	public static String getNewUUIDString()
	{
		return java.util.UUID.randomUUID().toString();
	}
}
