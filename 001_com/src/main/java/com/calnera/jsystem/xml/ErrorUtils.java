package com.calnera.jsystem.xml;

import com.calnera.jsystem.util.StackTrace;

final class ErrorUtils
{
    /**
     * @return the throwable's stack trace as printed text
     */
    static String toString(Throwable t)
    {
        return StackTrace.getStackTrace(t);
    }
}
