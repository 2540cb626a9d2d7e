/*
 * Prints an exception's own stack without its cause chain, and builds a file URL from a path.
 */
package com.calnera.jsystem.ws.utils;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class ErrorUtils {
    /**
     * Prints "ClassName: message", or only the class name when the localized message is null, then
     * one tab-indented "at" line per frame.
     */
    static void shallowPrintStackTrace(Throwable t, PrintStream out) {
        String className = t.getClass().getName();
        String localizedMessage = t.getLocalizedMessage();
        out.println( localizedMessage != null
                ? className + ": " + localizedMessage
                : className
                );
        StackTraceElement[] elements = t.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            out.println("\tat " + elements[i]);
        }
    }
    /**
     * Gives the same output as the PrintStream overload, written to a PrintWriter.
     */
    static void shallowPrintStackTrace(Throwable t, PrintWriter out) {
        String className = t.getClass().getName();
        String localizedMessage = t.getLocalizedMessage();
        out.println( localizedMessage != null
                ? className + ": " + localizedMessage
                : className
                );
        StackTraceElement[] elements = t.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            out.println("\tat " + elements[i]);
        }
    }
	public static URL toUrl(String fileName) throws MalformedURLException
	{
		 
		String prefix = "file://"; 
		
		if (File.separatorChar != '/')
		{
			if (fileName.indexOf(":") != -1)
				prefix = "file:///"; 
			else
				prefix = "file://"; 
		}
		return new URL(prefix + fileName);
	}
	public static String UTF8 = "UTF-8";
}
