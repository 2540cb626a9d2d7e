package com.calnera.jsystem.util;

/**
 * Enumerated object that indicates which platform is being used to run the Foundation APIs.
 */
public final class Platform
{
	public static final Platform CLR = new Platform("ASP.NET");
	public static final Platform JVM = new Platform("J2EE");

	private final String platformName;
	private Platform(String name)
	{
		platformName = name;
	}

	/**
	 * Returns the platform that is used to run the Foundation APIs.
	 * 
	 * @return Platform being used.
	 */
	public static Platform getPlatform()
	{
		// Always returns JVM; the private constructor makes == comparisons with CLR and JVM
		// reliable.
		return JVM;
	}

	public String getName()
	{
		return platformName;
	}
}
