package com.calnera.jsystem.util;

import java.util.regex.Matcher;

public final class MxMatcher
{
	private final Matcher _matcher;

	/**
	 * Attempts to find the next subsequence of the input sequence that matches the pattern.
	 *
	 * @return true if, and only if, a subsequence of the input sequence matches this matcher's pattern
	 */
	public boolean find()
	{
		return _matcher.find();
	}

	/**
	 * start, end and group throw IllegalStateException until find or matches has succeeded.
	 */
	public int start()
	{
		return _matcher.start();
	}

	public int end()
	{
		return _matcher.end();
	}

	public String group()
	{
		return _matcher.group();
	}
	
	public String replaceFirst(String replacement)
	{
		return _matcher.replaceFirst(replacement);
	}

	public String replaceAll(String replacement)
	{
		return _matcher.replaceAll(replacement);
	}

	public String group(int group)
	{
		return _matcher.group(group);
	}

	public int start(int group)
	{
		return _matcher.start(group);
	}

	public int end(int group)
	{
		return _matcher.end(group);
	}

	public int groupCount()
	{
		return _matcher.groupCount();
	}

	public boolean matches()
	{
		return _matcher.matches();
	}

	/**
	 * Returns this, so calls can be chained before appendTail copies the rest of the input.
	 */
	public MxMatcher appendReplacement(StringBuffer sb, String replacement)
	{
		_matcher.appendReplacement(sb, replacement);
		return this;
	}

	public StringBuffer appendTail(StringBuffer sb)
	{
		return _matcher.appendTail(sb);
	}


	/**
	 * Package-private. Instances come from MxPattern.matcher, which wraps a fresh Matcher each
	 * time.
	 */
	MxMatcher(Matcher matcher)
	{
		_matcher = matcher;
	}
}
