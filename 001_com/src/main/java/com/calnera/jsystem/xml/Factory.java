/*
 * Loads a concrete factory by class name through its no-argument constructor; that factory then
 * builds readers over an InputSource and writers onto an IOutputSource.
 */
package com.calnera.jsystem.xml;

import java.util.Map;

import org.xml.sax.InputSource;

/**
 * Creates readers and writers. The implementation is chosen by class name.
 */
public abstract class Factory
{
    public static Factory createInstance(String className) throws ConfigurationException
    {
        // Catching Throwable turns a missing class, a class that is not a Factory, or a failing
        // constructor into ConfigurationException, with the cause kept.
        try
        {
            return (Factory) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Throwable t)
        {
            throw new ConfigurationException("Cannot create factory " + className, t);
        }
    }

    public abstract IReader createReader(InputSource source, Map properties) throws ConfigurationException;

    public abstract IWriter createWriter(IOutputSource source, Map options) throws ConfigurationException;
}
