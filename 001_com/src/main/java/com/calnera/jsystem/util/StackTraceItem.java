package com.calnera.jsystem.util;

/**
 * One frame of a stack trace, as StackTrace.getStackTrace returns it.
 */
public final class StackTraceItem
{
	final String _className;
	final String _methodName;
	final String _fileName;
	final int _lineNumber;

	public StackTraceItem(String className, String methodName, String fileName, int lineNumber)
	{
		_className = className;
		_methodName = methodName;
		_fileName = fileName;
		_lineNumber = lineNumber;
	}
}
