/*
 * No-op implementation of IXMLScannerHandler, so a subclass can override only the callbacks it
 * needs.
 */
package com.calnera.jsystem.ws.impl.wcf;

import java.util.Set;

public class XMLScannerHandlerAdapter implements IXMLScannerHandler {

    /**
     * Returns null for every name unless a subclass overrides it.
     */
    public String attEntity(String name) {
        return null;
    }

    public void cdata(String value) {
    }

    public void characters(String value) {
    }

    public void comment(String comment) {
    }

    public void endElement() {
    }

    public void entity(String name) {
    }

    public void processingInstruction(String name, String data) {
    }

    public void startElement(String namespaceURI, String localName, String rawName, Set attributes) {
    }

}
