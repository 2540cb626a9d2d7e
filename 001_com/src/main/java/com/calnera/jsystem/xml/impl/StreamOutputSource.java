/*
 * Adapts an OutputStream to IOutputSource by forwarding each write unchanged to the wrapped
 * stream, with no buffering of its own.
 */
package com.calnera.jsystem.xml.impl;

import com.calnera.jsystem.xml.IOutputSource;

import java.io.IOException;
import java.io.OutputStream;

public class StreamOutputSource implements IOutputSource {
    private OutputStream _stream;

    public StreamOutputSource(OutputStream stream) {
        _stream = stream;
    }

    @Override
    public void write(byte[] data, int start, int length) throws IOException {
        _stream.write(data, start, length);
    }

}
