/*
 * Defines the one call a SOAP encoding handler provides: read a message from the reader and write
 * the reply to the writer. The call receives the implementation, the operation name, a context
 * object and the servlet response.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.widl.IImplementation;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

/**
 *
 *     Processes SOAP messages for a specific SOAP encoding (doc/lit,
 *     rpcenc, ...)
 *   
 */
public interface ISoapProcessor
{
    // Trace
    public static final String TRACE = "webservices";

    void processMessage(
        IImplementation impl,
        Reader in,
        Writer out,
        Object context,
        HttpServletResponse response,
        String operationName)
    throws IOException;
}
