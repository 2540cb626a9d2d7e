package com.calnera.jsystem.traces;

import java.io.PrintWriter;
import java.io.StringWriter;

/** 
 * Helper class to extract Caller-ID
 * from stack traces
 *
 */
public class CATMonitorCallerExtract extends PrintWriter
{
	/** 
	 * String containing the extracted caller ID
	 */
	private String value;

	/**
	 * Depth of the level in the stack at which we look
	 * for the caller name
	 */
	private int depth;
	
	/**
	 * StringWriter used internally by the object
	 */
	private static StringWriter stringWriter;
	
	// Initialisation statique de la classe
	static
	{
		// A single buffer is shared by all instances.
		stringWriter=new StringWriter();
	}
	
	/**
	 * Constructor - CATMonitorCallerExtract
	 */
	public CATMonitorCallerExtract()
	{
		super(stringWriter);
	}

	/**
	 * Overloaded version of PrintWriter
	 * 
	 * @see java.io.PrintWriter#println(Object)
	 */
	public void println(Object object)
	{
		// Frame lines arrive here as Strings; the throwable's own first line is skipped.
		if (object instanceof String)
			println((String)object);
	}

	/**
	 * Overloaded version of PrintWriter
	 * 
	 * @see java.io.PrintWriter#println(String)
	 */
	public void println(String line)
	{
		// Each String line decrements depth. The line at which it reaches zero is kept without its
		// first four characters, which for a frame line leaves the frame text. If the depth is
		// never reached, the previous value stays.
		depth--;
		if (depth==0)
			value=line.substring(4);
	}

	/**
	 * Overloaded version of PrintWriter
	 * 
	 * @see java.io.PrintWriter#println()
	 */
	public void println()
	{
		// Nothing to do
	}

	/**
	 * Returns the name of last caller
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Modifies the depth value
	 * 
	 * @param i New depth in the stack
	 */
	public void setDepth(int i)
	{
		// Must be set before each stack print, since printing consumes it.
		depth=i;
	}
}
