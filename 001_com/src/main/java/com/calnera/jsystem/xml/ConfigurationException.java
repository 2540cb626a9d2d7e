package com.calnera.jsystem.xml;

/**
 * A reader, writer or factory could not be set up.
 */
public class ConfigurationException extends Exception
{
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
