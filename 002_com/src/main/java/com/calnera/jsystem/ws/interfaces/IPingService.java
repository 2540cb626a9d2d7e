/*
 * Untyped ping entry point that takes its arguments from an IMethodData and writes its result back
 * to it.
 */
package com.calnera.jsystem.ws.interfaces;

import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;

public interface IPingService {
    void ping(IMethodData mdata) throws XmlDeserializationException,
            XmlSerializationException;
}
