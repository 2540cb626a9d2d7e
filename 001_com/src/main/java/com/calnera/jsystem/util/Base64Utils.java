package com.calnera.jsystem.util;

import java.util.Base64;

public final class Base64Utils
{
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * White space anywhere in the text is ignored, as XML base64Binary content allows.
	 */
	public static byte[] decode(String data)
	{
		return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
	}
}
