/*
 * Writes a Long as an XML element holding its decimal digits, or as a self-closing element
 * carrying xsi:nil="true" when the input is null.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

public class LongSerializer implements IXmlSerializer {

	public void serialize(Object input, String elementName, Map namespaceURIs,
			Writer writer) throws XmlSerializationException {
		try {
			writer.write("<");
			writer.write(elementName);
			if (input == null) {
				// The nil attribute uses whatever prefix Utils.getPrefixForUri returns for the XSI
				// namespace.
				String prefix = Utils.getPrefixForUri(writer, namespaceURIs,
						Namespace.NS_XSI.getNamespaceURI());

				writer.write(" ");
				writer.write(prefix);
				writer.write(":nil=\"true\"");
				writer.write("/>");
			} else {
				writer.write(">");
				// Non-Long input, an Integer included, fails this cast and is rethrown as
				// XmlSerializationException.
				String strRepresentation = ((Long) input).toString();
				writer.write(strRepresentation);
				writer.write("</");
				writer.write(elementName);
				writer.write(">");
			}
		} catch (Throwable t) {
			throw new XmlSerializationException(t);
		}
	}
}
