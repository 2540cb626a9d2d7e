package com.calnera.jsystem.util;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for converting character set names between naming schemes.
 */
public abstract class Encoding
{
	/** Logger object */
	final static Logger logger = LoggerFactory.getLogger(Encoding.class);

	/**
	 * Encodes the String into a sequence of bytes using the named character set,
	 * for consumption by the platform tools.
	 * 
	 * @param str
	 *            String to encode.
	 * @param encoding
	 *            - character set to use for encoding.
	 * @return the encoded bytes.
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] getBytes(String str, String encoding)
			throws UnsupportedEncodingException
	{
		// A null str throws NullPointerException, and a name the runtime does not know throws
		// UnsupportedEncodingException rather than falling back.
		return str.getBytes(encoding);
	}

	/**
	 * Convert a character set name to a name that can be consumed by the
	 * platform tools.
	 * 
	 * @param encoding
	 *            Encoding name to convert.
	 * @return the converted name.
	 */
	public static String getPlatformEncoding(String encoding)
	{
		//Java, character set name
		String platformEncoding = encoding;
		// The lookup is case-sensitive exact matching, so "utf-8" is not found here and, like any
		// unknown or null name, is returned unchanged.
		int index = EncodingTable.CHARACTER_SETS.indexOf(encoding);
		if (index != -1)
		{
			platformEncoding = EncodingTable.JAVA_ENCODINGS.get(index);
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("getPlatformEncoding(" + encoding + ") = "
					+ platformEncoding);
		}

		return platformEncoding;
	}

	/**
	 * Get the Java character set name from the specified character set name.
	 * 
	 * @param encoding
	 *            Name of the input character set.
	 * @return the Java character set name.
	 */
	public static String getJavaEncoding(String encoding)
	{
		String javaEncoding = encoding;
		int index = EncodingTable.CHARACTER_SETS.indexOf(encoding);
		if (index != -1)
		{
			javaEncoding = EncodingTable.JAVA_ENCODINGS.get(index);
		}

		//.NET encoding names
		int altIndex = EncodingTable.DOTNET_ENCODINGS.indexOf(encoding);
		// The .NET list is checked second, so when a name matches in both lists the .NET index
		// decides the result.
		if (altIndex != -1)
		{
			javaEncoding = EncodingTable.JAVA_ENCODINGS.get(altIndex);
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("getJavaEncoding(" + encoding + ") = " + javaEncoding);
		}

		return javaEncoding;
	}
}
