/*
 * Converts an XML byte stream into BadgerFish-style JSON text. write parses the stream into a DOM,
 * makes the root tag the single top-level key and hands the root to writeObject, which recurses
 * through child elements. Each object holds namespace declarations under "@xmlns", other
 * attributes as "@name", non-blank text as "$" and child elements as keys. Only string values go
 * through writeEscaped; tag and attribute names are written as they are.
 */
package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * JSON Writer based on BadgerFishConvention
 */
public class BadgerFishWriter {

	/**
	 * Write XML as JSON, before writing XML is converted to a DOM Document.
	 * 
	 * @param xml
	 *            XML.
	 * @param writer
	 *            JSON writer.
	 * @throws IOException
	 *             on I/O error.
	 */
	public static void write(InputStream xml, Writer writer) throws IOException {
		Document document = new XMLReader().parseDocument(new InputSource(xml));
		// For example, <a/> becomes {"a":{}}.
		writer.write("{");
		writer.write("\"");
		Element root = document.getDocumentElement();
		writer.write(root.getTagName());
		writer.write("\":");
		writeObject(writer, root);
		writer.write("}");
	}

	private static void writeObject(Writer writer, Element element)
			throws IOException {
		writer.write("{");
		// count is the number of members already written to this object, and every member after
		// the first gets a leading comma. It is passed to writeAttributes so that its commas
		// follow the "@xmlns" member.
		int count = 0;
		count += writeNamespaces(writer, element);
		count += writeAttributes(writer, element, count);
		// When true, all element children share one tag and there is no non-blank text, so the
		// children are written as one array under that tag.
		boolean isArray = isArray(element);
		int arrayCount = 0;
		NodeList nodes = element.getChildNodes();
		for (int i = 0, l = nodes.getLength(); i < l; i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.TEXT_NODE:
				String s = ((Text) node).getData();
				// Whitespace-only text, such as indentation, is dropped.
				if (isWhiteSpace(s))
					continue;
				else {
					if (count++ > 0)
						writer.write(",");
					writer.write("\"$\":\"");
					writeEscaped(writer, s);
					writer.write("\"");
				}
				break;
			case Node.ELEMENT_NODE:
				if (count++ > 0)
					writer.write(",");
				Element e = (Element) node;
				if (isArray) {
					// The key and bracket are written only for the first child, so <r><i/><i/></r>
					// gives "i":[{},{}] inside the object for r.
					if (arrayCount++ == 0) {
						String nodeName = e.getNodeName();
						writer.write("\"");
						writer.write(nodeName);
						writer.write("\":[");
					}
					writeObject(writer, e);
				} else {
					writer.write("\"");
					writer.write(e.getTagName());
					writer.write("\":");
					writeObject(writer, e);
				}
				break;
			}
		}
		if (isArray) {
			writer.write("]");
		}
		writer.write("}");
	}

	/**
	 * Check if there are more than once element with the same tag name, in that
	 * case it should be represented as a JSON array otherwise not.
	 * 
	 * @param element
	 *            element to check.
	 * @return true if it should be represented as array, otherwise false.
	 */
	public static boolean isArray(Element element) {
		int elementCount = 0;
		String lastTag = null;
		NodeList nodes = element.getChildNodes();
		for (int i = 0, l = nodes.getLength(); i < l; i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				String nodeName = ((Element) node).getNodeName();
				if (lastTag == null) {
					lastTag = nodeName;
				} else if (lastTag.equals(nodeName)) {
					lastTag = nodeName;
				} else {
					return false;
				}
				elementCount++;
				break;
			case Node.TEXT_NODE:
				if (!isWhiteSpace(((Text) node).getData())) {
					return false;
				}
			}
		}
		// A single child gives false, so <r><i/></r> yields "i":{} and not an array.
		return (elementCount > 1);
	}

	/**
	 * Writes a JSON string body without the surrounding quotes.
	 */
	private static void writeEscaped(Writer writer, String string)
			throws IOException {
		for (int i = 0, l = string.length(); i < l; i++) {
			char c = string.charAt(i);
			switch (c) {
			case '"':
				writer.write("\\\"");
				break;
			case '\\':
				writer.write("\\\\");
				break;
			case '\n':
				writer.write("\\n");
				break;
			case '\r':
				writer.write("\\r");
				break;
			case '\t':
				writer.write("\\t");
				break;
			case '\b':
				writer.write("\\b");
				break;
			case '\f':
				writer.write("\\f");
				break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '\u2028'
						|| c == '\u2029') {
					String hex = Integer.toHexString(c);
					writer.write("\\u");
					for (int p = hex.length(); p < 4; p++) {
						writer.write('0');
					}
					writer.write(hex);
				} else {
					writer.write(c);
				}
			}
		}
	}

	private static boolean isWhiteSpace(String string) {
		for (int i = 0, l = string.length(); i < l; i++) {
			if (!Character.isWhitespace(string.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static int writeNamespaces(Writer writer, Element element)
			throws IOException {
		NamedNodeMap attributes = element.getAttributes();
		boolean started = false;
		int count = 0;
		for (int i = 0, l = attributes.getLength(); i < l; i++) {
			Attr attr = (Attr) attributes.item(i);
			if (Namespace.NS_NS.getNamespaceURI().equals(attr.getNamespaceURI())) {
				// Here count counts the entries inside "@xmlns", so this comma separates those
				// entries.
				if (count++ > 0) {
					writer.write(",");
				}
				if (!started) {
					writer.write("\"@xmlns\":{");
					started = true;
				}
				String localName = attr.getLocalName();
				if (Namespace.NS_NS.getLocalPart().equals(localName)) {
					writer.write("\"$\"");
				} else {
					writer.write("\"");
					writer.write(localName);
					writer.write("\"");
				}
				writer.write(":\"");
				writeEscaped(writer, attr.getValue());
				writer.write("\"");
			}
		}
		if (started) {
			writer.write("}");
			return 1;
		}
		return 0;
	}

	/**
	 * Keys each remaining attribute as "@" plus its qualified name, continuing from the count it
	 * was given and returning the new total.
	 */
	private static int writeAttributes(Writer writer, Element element,
			int count) throws IOException {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0, l = attributes.getLength(); i < l; i++) {
			Attr attr = (Attr) attributes.item(i);
			if (!Namespace.NS_NS.getNamespaceURI().equals(
					attr.getNamespaceURI())) {
				if (count++ > 0) {
					writer.write(",");
				}
				writer.write("\"@");
				writer.write(attr.getName());
				writer.write("\":\"");
				writeEscaped(writer, attr.getValue());
				writer.write("\"");
			}
		}
		return count;
	}
}
