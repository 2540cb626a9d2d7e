/*
 * Empty implementation of every IXMLSyntaxHandler callback, so a subclass can override just the
 * start or end events it cares about and ignore all others.
 */
package com.calnera.jsystem.ws.impl.wcf;

public class XMLSyntaxHandlerAdapter implements IXMLSyntaxHandler {

    /**
     * Every body in this class is empty, so a call has no effect and this handler reads nothing
     * from the scanner.
     */
    public void onEndAttributeName(XMLScanner scanner)
    {
    }

    public void onEndAttributeValue(XMLScanner scanner)
    {
    }

    public void onEndCDATA(XMLScanner scanner)
    {
    }

    public void onEndCharacters(XMLScanner scanner)
    {
    }

    public void onEndComment(XMLScanner scanner)
    {
    }

    public void onEndElementName(XMLScanner scanner)
    {
    }

    public void onEndEntityName(XMLScanner scanner)
    {
    }

    public void onEndProcessingInstruction(XMLScanner scanner)
    {
    }

    public void onStartAttributeName(XMLScanner scanner)
    {
    }

    public void onStartAttributeValue(XMLScanner scanner)
    {
    }

    public void onStartCDATA(XMLScanner scanner)
    {
    }

    public void onStartCharacters(XMLScanner scanner)
    {
    }

    public void onStartComment(XMLScanner scanner)
    {
    }

    public void onStartElementName(XMLScanner scanner)
    {
    }

    public void onStartEntityName(XMLScanner scanner)
    {
    }

    public void onStartProcessingInstruction(XMLScanner scanner)
    {
    }

}
