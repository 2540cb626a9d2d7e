/*
 * Writes a String as an element whose text goes through Utils.writeXml, or as an empty element
 * with xsi:nil when the value is null, which StringDeserializer reads back as null.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

public class StringSerializer
    implements IXmlSerializer
{
    public void serialize(Object obj, String elementName, Map prefixes, Writer out)
        throws XmlSerializationException
    {
        try {
            out.write("<");
            out.write(elementName);
            if (obj == null) {
                // The XSI prefix is resolved before the self-closing tag is written, so anything
                // the lookup writes falls inside the start tag.
                String prefixXSI = 
                    Utils.getPrefixForUri(out, prefixes, Namespace.NS_XSI.getNamespaceURI());
                out.write(" ");
                out.write(prefixXSI);
                out.write(":nil=\"true\"");
                out.write("/>");
            }
            else {
                out.write(">");
                // An argument that is not a String throws ClassCastException, which the catch
                // below wraps.
                String s = (String) obj;
                Utils.writeXml(out, s.toCharArray(), 0, s.length());
                out.write("</");
                out.write(elementName);
                out.write(">");
            }
        } catch (Throwable t) {
            throw new XmlSerializationException(t);
        }
    }
}
