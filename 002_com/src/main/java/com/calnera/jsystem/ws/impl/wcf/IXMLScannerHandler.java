/*
 * Callbacks for content found while scanning XML: element start and end, text, CDATA, comments,
 * processing instructions and entity references.
 */
package com.calnera.jsystem.ws.impl.wcf;

import java.util.Set;

public interface IXMLScannerHandler {
    public void startElement(String namespaceURI, String localName, String rawName, Set attributes);
    public void endElement();
    /**
     * Unlike every other callback here, this one returns a String for the given name.
     */
    public String attEntity(String name);
    public void entity(String name);
    public void cdata(String value);
    public void characters(String value);
    public void comment(String comment);
    public void processingInstruction(String name, String data);
}
