package com.calnera.jsystem.util;

/**
 * Utility class containing helper methods for Java String object.
 */
public abstract class StringUtils
{

	/**
     * Splits this string around matches of the given regular expression.
     * 
     * @param regex
     *            the delimiting regular expression
     * @return Splitted string
     */
	public static final String[] split(String str, String regex)
	{
		// Trailing empty strings are removed, so "a,b,," split on "," gives ["a", "b"]. A null str
		// throws NullPointerException.
		return str.split(regex);
	}

	/**
     * Splits this string around matches of the given regular expression.
     *  
     * @param regex
     *            the delimiting regular expression
     * @param limit
     *            the number of elements to be returned
     * @return Splitted string
     */
	public static final String[] split(String str, String regex, int limit)
	{
		// A positive limit returns at most that many elements, the last holding the rest of the
		// string. A negative limit keeps trailing empty strings.
		return str.split(regex, limit);
	}

	/**
     * Returns a new string resulting from replacing all occurrences of the 
     * substring oldStr in this string with newStr.
     * 
     * @param oldStr
     *            string sequence of chars to be replace
     * @param newStr
     *            string sequence of chars
     * @return Replaced string
     */
	public static String replace(String str, String oldStr, String newStr)
	{
		// Literal text, not a regex; every occurrence is replaced.
		return str.replace(oldStr, newStr);
	}

	/**
     * Replaces the first substring of this string that matches the given regular
     * expression with the given replacement.
     * 
     * @param regex
     *            the regular expression to which this string is to be matched
     * @param replacement
     *            the string to be substituted for the first match
     * @return Replaced string
     */
	public static final String replaceFirst(String str, String regex, String replacement)
	{
		// In replacement, "$" refers to groups and "\" escapes, so literal dollar signs must be
		// escaped.
		return str.replaceFirst(regex, replacement);
	}

	/**
     * Replaces each substring of this string that matches the given regular
     * expression with the given replacement.
     * 
     * @param regex
     *            the regular expression to which this string is to be matched
     * @param replacement
     *            the string to be substituted for each match
     * @return Replaced string
     */
	public static final String replaceAll(String str, String regex, String replacement)
	{
		return str.replaceAll(regex, replacement);
	}

	/**
     * Tells whether or not this string matches the given regular expression
     * 
     * @param regex
     *            the regular expression to which this string is to be matched
     * @return true if the string matches the regular expression
     */
	public static final boolean matches(String str, String regex)
	{
		// The whole string must match, not just a substring.
		return str.matches(regex);
	}
}
