package com.calnera.jsystem.xml;

import java.io.IOException;

/**
 * Where an IWriter sends its encoded bytes.
 */
public interface IOutputSource
{
    void write(byte[] data, int start, int length) throws IOException;
}
