/*
 * Reads one XML element whose text is a whitespace-separated list and returns the tokens as a List
 * of String, or null when the element carries xsi:nil. The SAX callbacks only gather the text into
 * _buffer, and splitting happens in deserialize after the parse ends, so chunk boundaries reported
 * by the parser never cut a token. Child elements are rejected.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringListDeserializer 
    extends DefaultHandler 
    implements IXmlDeserializer 
{
    private StringBuffer _buffer;
    private SAXReader _reader = new SAXReader();
    private boolean _nil;
    
    /**
     * Public constructor.
     */
    public StringListDeserializer()
    {
        _reader.setContentHandler(this);
        _reader.setErrorHandler(this);
    }

    public Object deserialize(Reader reader)
        throws XmlDeserializationException
    {
        try {
            _buffer = null;
            _nil = false;
            _reader.parse(new InputSource(reader));
        } catch (Exception e) {
            throw new XmlDeserializationException(e);
        }
        if (_nil)
            return null;
        List strings = new ArrayList();
        // StringTokenizer splits on spaces, tabs, newlines, carriage returns and form feeds and
        // drops empty tokens, so " a  b\n" gives [a, b] and an empty element gives an empty list.
        StringTokenizer tokens = new StringTokenizer(_buffer.toString());
        while (tokens.hasMoreTokens()) {
            strings.add(tokens.nextToken());
        }
        return strings;
    }
    
    /**
     *  Implementation of DefaultHandler.startElement.
     */
    public void startElement(String uri, 
            String localName, 
            String qName,
            Attributes attrs)
        throws SAXException
    {
        // The buffer already exists after the first start tag, so any child element fails the
        // parse.
        if (_buffer != null) {
            throw new SAXException("Nested elements inside a string");
        }
        
        int index = attrs.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil");
        if (index != -1) {
            _nil = true;
        }
                
        _buffer = new StringBuffer();
    }

    /**
     *  Implementation of DefaultHandler.characters.
     */
    public void characters(char ch[], int start, int length) 
        throws SAXException
    {
        // Chunks are appended as they arrive, whitespace included, so token boundaries survive
        // until deserialize splits the whole text.
        String string = new String(ch, start, length);
        if (_nil) {
            // Ignore character data of a nil list
        }
        else
            _buffer.append(string);
    }
}
