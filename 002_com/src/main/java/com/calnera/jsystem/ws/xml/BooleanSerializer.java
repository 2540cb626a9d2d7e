/*
 * Writes a Boolean as one element straight to the Writer, without an IWriter: true or false as
 * text, or a self-closing element with an xsi:nil attribute for null.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

public class BooleanSerializer implements IXmlSerializer {

    public void serialize(Object obj, String elementName, Map namespaces, Writer writer)
            throws XmlSerializationException {
        try {
            writer.write("<");
            writer.write(elementName);
            if (obj == null) {
                // The prefix lookup receives the writer too and runs while the start tag is still
                // open, before the nil attribute is appended.
                String xsiPrefix = Utils.getPrefixForUri(writer, namespaces, Namespace.NS_XSI
                        .getNamespaceURI());
                writer.write(" ");
                writer.write(xsiPrefix);
                writer.write(":nil=\"true\"");
                writer.write("/>");
            } else {
                writer.write(">");
                // Any value that is not a Boolean fails the cast and is rethrown wrapped as
                // XmlSerializationException.
                writer.write(((Boolean) obj).toString());
                writer.write("</");
                writer.write(elementName);
                writer.write(">");
            }
        } catch (Throwable t) {
            throw new XmlSerializationException(t);
        }
    }
}
