package com.calnera.jsystem.xml;

/**
 * A failure while reading XML through an IReader.
 */
public class ReaderException extends Exception
{
    public ReaderException(String message)
    {
        super(message);
    }

    public ReaderException(Throwable cause)
    {
        super(cause);
    }
}
