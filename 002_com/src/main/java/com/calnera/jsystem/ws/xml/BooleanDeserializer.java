/*
 * Parses a boolean element with SAX, the instance acting as its own content and error handler.
 * deserialize clears the fields _buffer and _nil, then runs the parse. startElement opens the
 * buffer for the single allowed element and notes xsi:nil, and characters collects the element's
 * text. Because this state lives in fields, one instance handles one parse at a time.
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

public class BooleanDeserializer extends DefaultHandler implements IXmlDeserializer {

    /**
     * Stays null until the element starts, so a second start element finds it set and aborts the
     * parse.
     */
    private StringBuffer _buffer;

    private SAXReader _reader = new SAXReader();

    private boolean _nil;

    public BooleanDeserializer() {
        _reader.setContentHandler(this);
        _reader.setErrorHandler(this);
    }

    public Object deserialize(Reader reader) throws XmlDeserializationException {
        try {
            _buffer = null;
            _nil = false;
            _reader.parse(new InputSource(reader));
            // Text is trimmed, and "true" in any case or "1" gives true. With no element, _buffer
            // stays null and the call fails.
            if (_nil)
                return null;
            String text = _buffer.toString().trim();
            return Boolean.valueOf(Boolean.parseBoolean(text) || "1".equals(text));
        } catch (Exception e) {
            throw new XmlDeserializationException(e);
        }
    }

    public void startElement(String uri, String ln, String qn, Attributes attributes)
            throws SAXException {
        if (_buffer != null)
            throw new SAXException("Nested elements inside a boolean");
        // Only the presence of xsi:nil is checked, not its value; the result is then null, and any
        // text is ignored.
        if (attributes.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil") != -1)
            _nil = true;
        _buffer = new StringBuffer();
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_nil)
            return;
        _buffer.append(new String(ch, start, length));
    }
}
