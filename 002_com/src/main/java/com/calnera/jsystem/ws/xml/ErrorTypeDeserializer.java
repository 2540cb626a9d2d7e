/*
 * Builds an ErrorType from a root element whose children are an id and a message in the errors
 * namespace. The SAX callbacks track nesting in _depth and collect each child's text in _buffer,
 * and endElement stores that text in _id or _message. deserialize then parses the id as an int and
 * combines both values with the SOAP code and cause given to the constructor.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.IXmlFault;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorTypeDeserializer extends DefaultHandler implements
		IXmlDeserializer {

	/**
	 * Raw id text; it stays null until the id element ends.
	 */
	private String _id;
	private String _message;
	private StringBuffer _buffer;
	private SAXReader _reader = new SAXReader();

	/**
	 * Element nesting level: 1 for the root and 2 for its children; anything deeper is rejected.
	 */
	private int _depth;

	/**
	 * Both stay null when the no-argument constructor is used.
	 */
	private IXmlFault.SoapCode _code;
	private Throwable _cause;

	public ErrorTypeDeserializer() {
		_reader.setContentHandler(this);
		_reader.setErrorHandler(this);
	}

	public ErrorTypeDeserializer(IXmlFault.SoapCode code, Throwable exception) {
		_reader.setContentHandler(this);
		_reader.setErrorHandler(this);
	
		_code = code;
		_cause = exception;
	}
	
	public Object deserialize(Reader reader) throws XmlDeserializationException {
		try {
			// Nothing is reset before parsing, so an instance serves one document: a second parse
			// finds _id or _message already set and throws.
			_reader.parse(new InputSource(reader));
			// The id text is not trimmed, so it must be a bare integer; a missing id leaves _id
			// null, and parseInt then throws, which is wrapped below.
			return new ErrorType(_code, Integer.parseInt(_id), _message, _cause);
		} catch (Exception ex) {
			throw new XmlDeserializationException(ex);
		}
	}

	public void startElement(String namespaceURI, String localName,
			String qname, Attributes attributes) throws SAXException {
		_depth++;
		if (_depth == 1) {
			// root element: nothing to do.
		} else if (_depth == 2 && "id".equals(localName)
				&& Namespace.NS_ERRORS.getNamespaceURI().equals(namespaceURI)) {
			// A repeated id child is an error rather than an overwrite.
			if (_id != null) {
				throw new SAXException("id already defined");
			}

			_buffer = new StringBuffer();
		} else if (_depth == 2 && "message".equals(localName)
				&& Namespace.NS_ERRORS.getNamespaceURI().equals(namespaceURI)) {
			if (_message != null) {
				throw new SAXException("message already defined");
			}

			_buffer = new StringBuffer();
		} else {
			throw new SAXException("unknown subelement " + qname);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (_depth == 1) {
			// root element: nothing to store.
		} else if (_depth == 2 && "id".equals(localName)
				&& Namespace.NS_ERRORS.getNamespaceURI().equals(namespaceURI)) {
			// Clearing _buffer means characters rejects any text that follows, until the next id
			// or message child opens.
			_id = _buffer.toString();
			_buffer = null;
		} else if (_depth == 2 && "message".equals(localName)
				&& Namespace.NS_ERRORS.getNamespaceURI().equals(namespaceURI)) {
			_message = _buffer.toString();
			_buffer = null;
		} else {
			throw new SAXException("unknown subelement " + qName);
		}

		_depth--;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String strMessage = new String(ch, start, length);
		// Any character data outside an id or message child is refused, whitespace between
		// elements included, because _buffer is null there.
		if (_buffer == null) {
			throw new SAXException("Invalid characters " + strMessage
					+ " in string array");
		}
		_buffer.append(strMessage);
	}
}
