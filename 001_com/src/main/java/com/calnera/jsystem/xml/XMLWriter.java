package com.calnera.jsystem.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Serializes DOM documents as UTF-8 to a stream. It keeps no state between documents, so one
 * writer can print several.
 */
public class XMLWriter
{
    private OutputStream _stream;

    public XMLWriter(OutputStream stream)
    {
        _stream = stream;
    }

    /**
     * Prints the document followed by a line break, and flushes the stream.
     * @param xmlDeclaration whether the XML declaration comes first
     */
    public void print(Document document, boolean xmlDeclaration) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Always XML: without a method the transformer picks HTML for an html root element.
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes");
            transformer.transform(new DOMSource(document), new StreamResult(_stream));
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        _stream.write('\n');
        _stream.flush();
    }
}
