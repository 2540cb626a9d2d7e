/*
 * Turns stack traces into either an array of StackTraceItem records or the text that
 * printStackTrace writes.
 */
package com.calnera.jsystem.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTrace
{
	public static StackTraceItem[] getStackTrace()
	{
		StackTraceItem[] items;

		//Create a temporary throwable
		Throwable tmpThrowable = new Throwable();
		// Element 0 is this method's own frame, because the Throwable is created inside
		// getStackTrace.
		StackTraceElement[] elements = tmpThrowable.getStackTrace();
		items = new StackTraceItem[elements.length];
		StackTraceElement element = null;

		for (int i = 0; i < elements.length; i++)
		{
			element = elements[i];
			items[i] = new StackTraceItem(element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber());
		}

		return items;
	}

	public static String getStackTrace(Throwable tmpThrowable)
	{
		String stackTraceString = null;

		// try-with-resources closes both writers. If printing throws, the empty catch leaves the
		// returned string null.
		try (StringWriter stringWriter = new StringWriter();
				PrintWriter tmpWriter = new PrintWriter(stringWriter))
		{
			tmpThrowable.printStackTrace(tmpWriter);
			stackTraceString = stringWriter.getBuffer().toString();
		}
		catch (Exception e)
		{
		}

		return stackTraceString;
	}
}
