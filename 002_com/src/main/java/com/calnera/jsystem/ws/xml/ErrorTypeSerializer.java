/*
 * Writes an ErrorType as an element holding an id and an escaped message, both in the errors
 * namespace. The element declares a default namespace taken from namespaceURIs and binds err to
 * the errors namespace URI.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

public class ErrorTypeSerializer implements IXmlSerializer {
	public void serialize(Object input, String elementName, Map namespaceURIs,
			Writer writer) throws XmlSerializationException {
		try {
			writer.write("<");
			// The map is looked up by namespace URI to find a prefix; "err" is used when the
			// errors URI has no entry.
			String errprefix = (String) namespaceURIs.get(
					Namespace.NS_ERRORS.getNamespaceURI());
			if (errprefix == null) {
				errprefix = "err";
			}
			writer.write(elementName);
			writer.write(" xmlns=\"");
			// The default namespace value is whatever the map holds under the empty key.
			writer.write((String) namespaceURIs.get(""));
			writer.write("\" xmlns:err=\"");
			writer.write(Namespace.NS_ERRORS
					.getNamespaceURI());
			writer.write("\"");
			writer.write(">");
			// There is no nil form: a null input fails at getId and is rethrown as
			// XmlSerializationException.
			ErrorType errorType = (ErrorType) input;

			writer.write("<");
			writer.write(errprefix);
			writer.write(":id>");
			writer.write(Integer.toString(errorType.getId()));
			writer.write("</");
			writer.write(errprefix);
			writer.write(":id>");

			writer.write("<");
			writer.write(errprefix);
			writer.write(":message>");
			char[] temp = errorType.getMessage().toCharArray();
			// The message text goes through Utils.writeXml rather than being written raw; the
			// numeric id needs no such handling.
			Utils.writeXml(writer, temp, 0, temp.length);
			writer.write("</");
			writer.write(errprefix);
			writer.write(":message>");
			writer.write("</");
			writer.write(elementName);
			writer.write(">");
		} catch (Throwable t) {
			throw new XmlSerializationException(t);
		}
	}
}
