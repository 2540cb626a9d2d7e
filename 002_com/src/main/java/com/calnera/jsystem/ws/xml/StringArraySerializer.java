/*
 * Writes a String[] as an element holding one item child per entry, in the same namespace that
 * StringArrayDeserializer reads. Null entries and a null array are marked with xsi:nil. Every
 * prefix lookup through Utils.getPrefixForUri is made while the start tag is still open, so
 * anything written to the stream during a lookup lands inside that tag.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

/**
 * Serializes a string array.
 */
public class StringArraySerializer 
    implements IXmlSerializer
{
    /**
     * Writes the current object to a XML document.
     * 
     * @param obj The object to serialize.
     * @param elementName The name of the XML element.
     * @param prefixes  The prefixes retrieved in the WIDL definition of the web service.
     * @param out       The output stream.
     * 
     * @throws XmlSerializationException   Throws when cannot serialize the object.
     */
    public void serialize(Object obj, String elementName, Map prefixes, Writer out)
        throws XmlSerializationException
    {
    	// Makes the same namespace choice as StringArrayDeserializer, driven by the m1jwsbasetst
    	// system property, so both sides agree on the item namespace; here it is recomputed on
    	// every call.
    	String _xs3dUri = System.getProperty("m1jwsbasetst") == null ?
        		Namespace.NS_3DXML.getNamespaceURI() :
	        	"http://www.vendor.example/m1jwsbasetst";
        try {
            out.write("<");
            out.write(elementName);
            String prefix = 
                Utils.getPrefixForUri(out, prefixes, _xs3dUri);
            if (obj != null) {
                String[] strings = (String[]) obj;
                String prefixXSI = null;
                // The XSI prefix is looked up only if at least one entry is null, stopping at the
                // first one, and this happens before the start tag is closed by the write that
                // follows.
                for (int i = 0; i < strings.length; i++) {
                    if (strings[i] == null) {
                        prefixXSI = 
                            Utils.getPrefixForUri(out, prefixes, Namespace.NS_XSI.getNamespaceURI());
                        break;
                    }
                }
                out.write(">");
                // For {"a", null}, with element name e and prefixes p and x, this writes
                // <e><p:item>a</p:item><p:item x:nil="true"></p:item></e>.
                for (int i = 0; i < strings.length; i++) {
                    out.write("<");
                    out.write(prefix);
                    out.write(":item");
                    if (strings[i] == null) {
                        out.write(" ");
                        out.write(prefixXSI);
                        out.write(":nil=\"true\"");
                    }
                    out.write(">");
                    if (strings[i] != null) {
                        Utils.writeXml(out, strings[i].toCharArray(), 0, strings[i].length());
                    }
                    out.write("</");
                    out.write(prefix);
                    out.write(":item>");
                }
                out.write("</");
                out.write(elementName);
                out.write(">");
            }
            else {
                String prefixXSI = 
                    Utils.getPrefixForUri(out, prefixes, Namespace.NS_XSI.getNamespaceURI());
                out.write(" ");
                out.write(prefixXSI);
                out.write(":nil=\"true\"");
                out.write("/>");
            }
        } catch (Throwable t) {
		// Any failure, including a ClassCastException when obj is not a String[], is wrapped in
		// XmlSerializationException.
		throw new XmlSerializationException(t);
        }
    }    
}
