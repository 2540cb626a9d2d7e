/*
 * Reads a single XML element into a String. deserialize resets the fields and runs the SAXReader,
 * which calls back startElement and characters on this object. The element's namespace and name
 * are not checked. Its text is collected into _buffer, or ignored when the element carries
 * xsi:nil, in which case null is returned.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringDeserializer 
    extends DefaultHandler 
    implements IXmlDeserializer 
{
    private StringBuffer _buffer;
    private SAXReader _reader = new SAXReader();
    private boolean _nil;
    
    /**
     * Public constructor.
     */
    public StringDeserializer()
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
        // An element with no text returns the empty string, while xsi:nil returns null.
        return _nil ? null : _buffer.toString();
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
        // _buffer is created by the first start tag, so a second start tag means a child element
        // and fails the parse.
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
        String string = new String(ch, start, length);
        // Text may arrive in several chunks, so each chunk is appended rather than replacing the
        // buffer.
        if (_nil) {
            // Ignore character data of a nil string
        }
        else
            _buffer.append(string);
    }
}
