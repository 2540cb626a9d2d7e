/*
 * Writes a List of String as one element whose text is the entries joined by single spaces, the
 * form that StringListDeserializer splits back apart. A null list is written as an empty element
 * with xsi:nil.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringListSerializer 
    implements IXmlSerializer 
{
    public void serialize(Object obj, String elementName, Map prefixes, Writer out)
        throws XmlSerializationException
    {
        try {
            out.write("<");
            out.write(elementName);
            if (obj == null) {
                String prefixXSI = 
                    Utils.getPrefixForUri(out, prefixes, Namespace.NS_XSI.getNamespaceURI());
                out.write(" ");
                out.write(prefixXSI);
                out.write(":nil=\"true\"");
                out.write("/>");
            }
            else {
                out.write(">");
                Iterator iter = ((List) obj).iterator();
                // The first entry is written without a leading space and each later one with one,
                // so [a, b, c] becomes a b c, and an empty list gives an element with no text.
                if (iter.hasNext()) {
                    String s = (String) iter.next();
                    Utils.writeXml(out, s.toCharArray(), 0, s.length());
                }
                // Entries that contain whitespace, and empty entries, do not come back unchanged
                // from StringListDeserializer, which splits on any whitespace and drops empty
                // tokens.
                while (iter.hasNext()) {
                    out.write((int) ' ');
                    String s = (String) iter.next();
                    Utils.writeXml(out, s.toCharArray(), 0, s.length());
                }
                out.write("</");
                out.write(elementName);
                out.write(">");
            }
        } catch (Throwable t) {
            // Any failure, such as an argument that is not a List, surfaces as
            // XmlSerializationException.
            throw new XmlSerializationException(t);
        }
    }
}
