package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.xml.XMLReader;
import com.calnera.jsystem.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns a BadgerFish JSON document into the XML document it stands for.
 */
public class BadgerFishProcessor {

	/**
	 * Builds the document as the parser reports it. Attributes and namespace declarations can come
	 * after their element's text or children, so the element is kept open until its end.
	 */
	private static class Handler implements BadgerFishHandler {
		private Document _document;
		private Node _current;
		private String _name;

		Handler(Document document) {
			_document = document;
			_current = document;
		}

		public void startElement(String p_elementName) {
			_current = _current.appendChild(_document.createElement(p_elementName));
		}

		public void endElement(String p_elementName) {
			_current = _current.getParentNode();
		}

		public void text(String p_value) throws BadgerFishException {
			_current.appendChild(_document.createTextNode(unescape(p_value)));
		}

		public void prefixName(String p_prefixName) {
			_name = p_prefixName.length() == 0 ? "xmlns" : "xmlns:" + p_prefixName;
		}

		public void prefixValue(String p_prefixValue) throws BadgerFishException {
			((Element) _current).setAttribute(_name, unescape(p_prefixValue));
		}

		public void attributeName(String p_attributeName) {
			_name = p_attributeName;
		}

		public void attributeValue(String p_attributeValue) throws BadgerFishException {
			((Element) _current).setAttribute(_name, unescape(p_attributeValue));
		}
	}

	/**
	 * Resolves the JSON escapes that string values still carry.
	 */
	static String unescape(String p_value) throws BadgerFishException {
		if (p_value == null || p_value.indexOf('\\') == -1) {
			return p_value;
		}
		StringBuilder result = new StringBuilder(p_value.length());
		for (int i = 0; i < p_value.length(); i++) {
			char c = p_value.charAt(i);
			if (c == '\\' && ++i < p_value.length()) {
				c = p_value.charAt(i);
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u':
					if (i + 5 > p_value.length()) {
						throw new BadgerFishException("Incomplete \\u escape in: " + p_value);
					}
					try {
						c = (char) Integer.parseInt(p_value.substring(i + 1, i + 5), 16);
					} catch (NumberFormatException e) {
						throw new BadgerFishException("Invalid \\u escape in: " + p_value, e);
					}
					i += 4;
					break;
				default: // \" \\ \/ and \' stand for the character itself
				}
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * @return the XML document, encoded in UTF-8
	 * @throws ParseException when the input is not BadgerFish JSON
	 */
	public static ByteArrayOutputStream processJsonInput(InputStream p_input) throws ParseException, IOException {
		Document document = new XMLReader().newDocument();
		BadgerFishHandler handler = new Handler(document);
		Stack definition = new Stack();
		if (CATMonitorManager.get("BadgerFishHandler").isTracing(1)) {
			handler = new BadgerFishDebug(handler);
			definition = new DebugStack();
		}
		new BadgerFishParser(p_input, "UTF-8").parse(definition, handler);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		new XMLWriter(output).print(document, false);
		return output;
	}
}
