/*
 * Wraps java.util.regex.Pattern so callers compile, match and split through MxPattern and
 * MxMatcher. compile builds the Pattern, matcher wraps each new Matcher, and split delegates
 * directly.
 */
package com.calnera.jsystem.util;

import java.util.regex.Pattern;

public final class MxPattern
{
	public static final int MULTILINE = Pattern.MULTILINE;
	// Case-insensitive matching that also covers Unicode characters
	public static final int CASE_INSENSITIVE = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
	public static final int DOTALL = Pattern.DOTALL;

	public static MxPattern compile(String regex, int flags)
	{
		return new MxPattern(Pattern.compile(regex, flags));
	}

	public static MxPattern compile(String regex)
	{
		return new MxPattern(Pattern.compile(regex));
	}

	public MxMatcher matcher(String input)
	{
		return new MxMatcher(_pattern.matcher(input));
	}

	public String[] split(String input, int limit)
	{
		return _pattern.split(input, limit);
	}

	public String[] split(String input)
	{
		return _pattern.split(input);
	}



	/**
	 * Package-private, so classes in this package can reach the compiled Pattern. It is set only
	 * by the private constructor.
	 */
	final Pattern _pattern;
	private MxPattern(Pattern pattern)
	{
		_pattern = pattern;
	}
}
