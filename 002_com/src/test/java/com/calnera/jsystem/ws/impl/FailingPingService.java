/*
 * Test service that writes an output value and then throws, so tests can check how a failure
 * raised after the response has begun gets answered.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.interfaces.IPingService;

/**
 * Test service: writes its output parameter, then fails.
 */
public class FailingPingService implements IPingService
{
    public void ping(IMethodData mdata) throws XmlDeserializationException, XmlSerializationException
    {
        // Writes the input's character count, for example 3 for "abc", not its word count.
        mdata.writeNextOutputParam(Integer.valueOf(((String) mdata.readNextInputParam()).length()));
        throw new IllegalStateException("failed after its output");
    }
}
