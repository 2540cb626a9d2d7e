package com.calnera.jsystem.xml;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class PlatformErrorUtils
{
    /**
     * Turns a URL or a file path, absolute or relative to the working directory, into a URL.
     */
    public static URL toUrl(String name) throws MalformedURLException
    {
        try
        {
            return new URL(name);
        }
        catch (MalformedURLException e)
        {
            return new File(name).getAbsoluteFile().toURI().toURL();
        }
    }
}
