/*
 * Unchecked exception raised for an unknown scrambling version or an unusable key.
 */
package com.lanvebex.infra.scrambling;

public final class ScramblingException extends RuntimeException
{
	public ScramblingException(String p_message)
	{
		super(p_message);
	}
}
