/*
 * Hashes a string with MD5 and returns the 16 digest bytes as 32 lowercase hexadecimal characters,
 * two per byte.
 */
package com.calnera.jsystem.util;

import java.security.MessageDigest;

/**
 * Computes MD5 hash values as lowercase hexadecimal strings.
 */

public final class MD5Hash
{
	public static String computeHashValue(String inputStr) throws Exception
	{
		MessageDigest md5;
		StringBuffer hexString;
		md5 = MessageDigest.getInstance("MD5");
		byte[] messageDigest = md5.digest(inputStr.getBytes());
		hexString = new StringBuffer(40);
		int unsignedIntValue;
		for (byte digestByteValue : messageDigest)
		{
			// Masking turns a negative byte such as -1 into 255. Values below 0x10 get a leading
			// zero, so 0x0A becomes "0a".
			unsignedIntValue = digestByteValue & 0xFF;
			if (unsignedIntValue < 0x10)
			{
				hexString.append('0').append(Integer.toHexString(unsignedIntValue));
			}
			else
			{
				hexString.append(Integer.toHexString(unsignedIntValue));
			}
		}
		return hexString.toString();
	}
}
