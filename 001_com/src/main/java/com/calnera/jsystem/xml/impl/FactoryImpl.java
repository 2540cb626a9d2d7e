/*
 * The concrete Factory that the tests load by class name. Each call returns a new ReaderImpl or
 * WriterImpl, given the source and the raw map as passed.
 */
package com.calnera.jsystem.xml.impl;

import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IOutputSource;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.IWriter;

import java.util.Map;

import org.xml.sax.InputSource;

/**
 * The StAX based reader and the XML 1.0 writer of this package.
 */
@SuppressWarnings("unchecked")
public class FactoryImpl extends Factory
{
    @Override
    public IReader createReader(InputSource source, Map properties) throws ConfigurationException
    {
        // The factory itself has no fields, so it keeps no state between calls.
        return new ReaderImpl(source, properties);
    }

    @Override
    public IWriter createWriter(IOutputSource source, Map options) throws ConfigurationException
    {
        return new WriterImpl(source, options);
    }
}
