/*
 * Parses one XML element into a Double, or into null when the element has xsi:nil. deserialize
 * clears _buffer and _nil, then the SAX parse calls startElement, which records nil and opens the
 * buffer, and characters, which collects the text. The trimmed text is finally passed to the
 * Double constructor.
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

public class DoubleDeserializer extends DefaultHandler implements
		IXmlDeserializer {

	private StringBuffer _buffer;

	private SAXReader _reader = new SAXReader();

	private boolean _nil = false;

	public DoubleDeserializer() {
		_reader.setContentHandler(this);
		_reader.setErrorHandler(this);
	}

	public Object deserialize(Reader reader) throws XmlDeserializationException {
		try {
			// Reset so one instance can be reused for another parse.
			_buffer = null;
			_nil = false;

			_reader.parse(new InputSource(reader));
			// Surrounding whitespace is trimmed; empty or non-numeric text throws
			// NumberFormatException, which is wrapped below as XmlDeserializationException.
			return (_nil ? null : new Double(_buffer.toString().trim()));
		} catch (Exception ex) {
			throw new XmlDeserializationException(ex);
		}
	}

	public void startElement(String namespaceURI, String localName,
			String qname, Attributes attributes) throws SAXException {
		if (_buffer != null) {
			// A second element of any kind is refused because _buffer is already set.
			throw new SAXException("Nested elements inside an int");
		}

		if (attributes.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil") != -1) {
			_nil = true;
		}

		_buffer = new StringBuffer();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text inside a nil element is ignored.
		if (!_nil) {
			_buffer.append(new String(ch, start, length));
		}
	}
}
