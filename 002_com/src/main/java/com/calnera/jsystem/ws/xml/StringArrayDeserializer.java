/*
 * Turns an XML array element into a String[] by SAX parsing. deserialize resets the per-parse
 * fields and runs the shared SAXReader, which calls back this object's startElement, characters
 * and endElement. The first element opened is taken as the array wrapper, and each later one must
 * be an item in the namespace chosen at construction. Each closed item adds its text, or a
 * sentinel for xsi:nil, to a list that deserialize turns into the array afterwards. Because this
 * state lives in fields, one instance must not parse two documents at once.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Deserializes a string array.
 */
public class StringArrayDeserializer 
    extends DefaultHandler 
    implements IXmlDeserializer
{
    /**
     * _buffer is non-null only while an item element is open, and it doubles as the flag that
     * rejects nested elements and stray text.
     */
    private StringBuffer _buffer;
    private SAXReader _reader = new SAXReader();
    private List _strings;
    private boolean _nilArray;
    private boolean _nilString;
    /**
     * Sentinel stored for nil items; deserialize recognises it by reference, so an item whose text
     * is literally NIL stays a string.
     */
    private static final String NIL = "NIL";
    private String _xs3dUri;
    
    /**
     * Public constructor.
     */
    public StringArrayDeserializer()
    {
        _reader.setContentHandler(this);
        _reader.setErrorHandler(this);
        // When the system property m1jwsbasetst is set, items are expected in the fixed namespace
        // below instead of the NS_3DXML one; the choice is made once per instance.
        _xs3dUri = System.getProperty("m1jwsbasetst") == null ?
        	Namespace.NS_3DXML.getNamespaceURI() :
        	"http://www.vendor.example/m1jwsbasetst";
    }
    
    public Object deserialize(Reader reader)
        throws XmlDeserializationException
    {
        try {
            // Clearing all four fields lets the same instance be reused after an earlier parse,
            // including one that failed midway.
            _strings = null;
            _nilArray = false;
            _nilString = false;
            _buffer = null;
            _reader.parse(new InputSource(reader));
        } catch (Exception e) {
            throw new XmlDeserializationException(e);
        }
        String[] array = null;
        if (_strings != null) {
            array = new String[_strings.size()];
            _strings.toArray(array);
            for (int i = 0; i < array.length; i++) {
                if (array[i] == NIL) { // yes, identity
                    array[i] = null;
                }
            }
        }
        // A nil array yields null even though _strings was created, and an array element with no
        // items yields a zero-length array.
        return _nilArray ? null : array;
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
        // A null list means no element has been seen yet, so this element is the array wrapper
        // whatever its name or namespace.
        if (_strings == null) {
            // First time, so it is the array
            int index = attrs.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil");
            if (index != -1) {
                _nilArray = true;
            }
            _strings = new ArrayList();
        }
        else if (!_xs3dUri.equals(uri) ||
                 !"item".equals(localName) ||
                 _buffer != null) 
        {
            throw new SAXException("Nested elements inside a list item");
        }
        else {
            if (_nilArray) {
                throw new SAXException("Items declared in a nil list");
            }
            
            int index = attrs.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil");
            if (index != -1) {
                _nilString = true;
            }

            _buffer = new StringBuffer();
        }
    }
    
    /**
     *  Implementation of DefaultHandler.endElement.
     */
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        // Only item end tags are recorded; the array's own end tag falls through and changes
        // nothing.
        if (_xs3dUri.equals(uri) && 
            "item".equals(localName)) 
        {
            if (_nilString) {
                _strings.add(NIL);
                // Resetting the flag here keeps the nil mark from carrying over to the next item.
                _nilString = false;
            }
            else
                _strings.add(_buffer.toString());
            _buffer = null;
        }
    }

    /**
     *  Implementation of DefaultHandler.characters.
     */
    public void characters(char ch[], int start, int length) 
        throws SAXException
    {
        String string = new String(ch, start, length);
        // Any character data reported outside an open item, including whitespace between items,
        // fails the parse.
        if (_buffer == null) {
            throw new SAXException("Invalid characters " + string + " in string array");
        }
        else if (_nilString) {
            // Ignore character data of a nil item
        }
        else
            _buffer.append(string);
    }
}
