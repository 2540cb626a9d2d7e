/*
 * Writes a GregorianCalendar as one XML element holding its instant in GMT, in whole seconds with
 * a literal Z suffix. A null input becomes a self-closing element carrying xsi:nil="true", with
 * the prefix taken from Utils.getPrefixForUri for the XSI namespace.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeSerializer implements IXmlSerializer {

	/**
	 * The output is 20 characters with no milliseconds, a length DateTimeDeserializer reads with
	 * its default GMT 'Z' pattern.
	 */
	private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public void serialize(Object input, String elementName, Map namespaceURIs,
			Writer writer) throws XmlSerializationException {
		try {
			writer.write("<");
			writer.write(elementName);
			if (input == null) {
				String prefix = Utils.getPrefixForUri(writer, namespaceURIs,
						Namespace.NS_XSI.getNamespaceURI());

				writer.write(" ");
				writer.write(prefix);
				writer.write(":nil=\"true\"");
				writer.write("/>");
			} else {
				writer.write(">");
				// Any other input type fails this cast and is rethrown as
				// XmlSerializationException.
				GregorianCalendar calendar = (GregorianCalendar) input;
				Date date = calendar.getTime();
				SimpleDateFormat formatter = new SimpleDateFormat(PATTERN);
				// Formatting in GMT keeps the literal Z correct whatever zone the calendar itself
				// carries.
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
				String strRepresentation = formatter.format(date);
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
