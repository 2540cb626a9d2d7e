/*
 * Ping web-service stub that takes a string from IMethodData, counts its whitespace-separated
 * tokens into an IntHolder, and writes the count back as output. A hex hash of the input serves as
 * an entity tag held per instance. ifNoneMatch seeds it, each call compares and replaces it, and
 * getEtag exposes it, so repeating the same input on one instance raises ETagException instead of
 * recomputing.
 */
package com.calnera.jsystem.ws.stubs;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.ETagException;
import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.holders.IntHolder;
import com.calnera.jsystem.ws.impl.ICacheableServiceCall;
import com.calnera.jsystem.ws.interfaces.IPingService;

import java.util.StringTokenizer;

public class PingService implements IPingService
, ICacheableServiceCall {

    public void ping(IMethodData mdata) throws XmlDeserializationException,
            XmlSerializationException, ETagException {
        // A null input fails with NullPointerException on the hashCode call below.
        String str = (String)mdata.readNextInputParam();

        String currentEtag = Integer.toHexString(str.hashCode());
        // A match throws before any output is written; for example, calling twice with "a b"
        // throws on the second call.
        if(currentEtag.equals(this._etag)) {
            throw new com.calnera.jsystem.ws.ETagException(currentEtag);
        }
        // The tag is stored before counting, so the next call with the same string, or a call
        // after ifNoneMatch set this tag, is rejected.
        this._etag = currentEtag;

        com.calnera.jsystem.ws.holders.IntHolder len = new com.calnera.jsystem.ws.holders.IntHolder();

        // call the business method
        ping(str, len);

        mdata.writeNextOutputParam(len.getValue());
    }

    private void ping(
            String str, 
            com.calnera.jsystem.ws.holders.IntHolder len) throws ErrorType     {
        StringTokenizer tokenizer = new StringTokenizer(str);
        // The default delimiters are space, tab, newline, carriage return and form feed, so "hello
        // world" yields 2 and "" yields 0.
        len.setValue(new java.lang.Integer(tokenizer.countTokens()));
        if (_monitor.isTracing(1))
			_monitor.traceText("PingService.ping(" + str + ") = " + len.getValue());
    }
    private static CATIMonitor _monitor = CATMonitorManager.get("webservices");
    private String _etag;
	public void ifNoneMatch(String etag) {
		this._etag = etag;
		
	}

	public String getEtag() {
		return this._etag;
	}

}
