package com.calnera.jsystem.xml;

/**
 * An IWriter call would make the document not well formed.
 */
public class NotWellFormedException extends Exception
{
    public NotWellFormedException(String message)
    {
        super(message);
    }
}
