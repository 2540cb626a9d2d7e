/*
 * Turns one XML element into a Java array whose component class comes from the array type's single
 * field. deserialize pulls events from a reader built over the input. The root start tag decides
 * between a nil result and a fresh list. Each child element whose local name equals the field name
 * is handed, as a subtree, to the deserializer XmlSupport registers for the field's resolved type.
 * The collected items are then copied into an array created reflectively for that class, so the
 * caller gets a typed array such as String[] rather than Object[].
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.StreamReader;

import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

public class ArrayDeserializer implements IXmlDeserializer {

    /**
     * Passed to every StreamReader that wraps a child subtree, so item deserializers report to the
     * same monitor.
     */
    private CATIMonitor _monitor;

    /**
     * Supplies the namespace, the single item field and the QName used in every error message.
     */
    private IArrayType _arrayType;

    public ArrayDeserializer(IArrayType arrayType, CATIMonitor monitor) {
        _arrayType = arrayType;
        _monitor = monitor;
    }

    /**
     * Returns null when the root carries xsi:nil, and otherwise an array, of length zero when the
     * root has no children. Every failure, including the XmlDeserializationException raised by the
     * checks inside, reaches the caller wrapped in a new XmlDeserializationException.
     */
    public Object deserialize(Reader reader) throws XmlDeserializationException {
        Object[] ret = null;
        try {
            IReader xmlReader = Factory.createInstance(
                    "com.calnera.jsystem.xml.impl.FactoryImpl").createReader(
                    new InputSource(reader), new HashMap());

            List array = null;

            String namespace = _arrayType.getQName().getNamespaceURI();

            IField field = _arrayType.getField();
            // The field's type is resolved before use, so both the Java class and the item
            // deserializer come from the resolved type rather than from the reference held by the
            // field.
            IType type = field.getType().resolve();
            JavaType javaType = (JavaType) type.getRepresentation(Model.javaTypeClass);
            // This check runs before any parsing, so a missing Java mapping fails even for a nil
            // or empty array.
            if (javaType == null)
                throw new XmlDeserializationException(
                        "No java type defined for XSD type: " + type.getQName());
            Class ct = Utils.loadJavaType(javaType.getClassName());

            IXmlDeserializer deserializer = XmlSupport.getInstance().getDeserializer(
                    type.getQName());

            // headerElement is set when the root has an xsi:nil attribute, whatever its value;
            // array then stays null, and any child element makes the call fail.
            boolean headerElement = false;
            int depth = 0;
            // reader events: 1 start element, 2 end element, 7 end of document
            for (int eventType = 0; (eventType = xmlReader.next()) != 7;) {
                switch (eventType) {
                case 1:
                    // A depth of 0 means this is the root start tag; every other start element
                    // handled here is treated as an array item.
                    if (depth == 0) {
                        int count = xmlReader.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            if (Namespace.NS_XSI.getNamespaceURI().equals(
                                    xmlReader.getAttributeNamespaceUri(i))
                                    && "nil".equals(xmlReader.getAttributeLocalName(i))) {
                                headerElement = true;
                                break;
                            }
                        }
                        if (!headerElement) {
                            array = new ArrayList();
                        }
                    } else {
                        if (headerElement) {
                            throw new XmlDeserializationException("Invalid nested element:"
                                    + new QName(xmlReader.getNamespaceUri(),
                                            xmlReader.getName()) + " in element "
                                    + _arrayType.getQName());
                        }
                        String elementName = xmlReader.getLocalName();
                        // Only the local name is compared with the field name; the child's
                        // namespace is not checked.
                        if (!elementName.equals(field.getName()))
                            throw new XmlDeserializationException("Invalid nested element:"
                                    + new QName(xmlReader.getNamespaceUri(),
                                            xmlReader.getName()) + " in element "
                                    + _arrayType.getQName());

                        // The child's subtree is read through its own StreamReader over the shared
                        // xmlReader.
                        Object f = deserializer.deserialize(new StreamReader(xmlReader
                                .subtree(), _monitor));
                        // A null item is kept as a null array slot, but only when the field is
                        // nillable.
                        if (f == null && !field.isNillable())
                            throw new XmlDeserializationException("Invalid nil field:"
                                    + new QName(namespace, elementName) + " in element "
                                    + _arrayType.getQName());
                        array.add(f);
                    }
                    depth++;
                    break;
                case 2:
                    depth--;
                    break;
                }
            }
            // Array.newInstance(ct, size) gives the typed target; for example, three items with ct
            // String produce a String[3] filled in document order.
            if (array != null)
                ret = array.toArray((Object[]) Array.newInstance(ct, array
                        .size()));
        } catch (Throwable t) {
            t.printStackTrace();
            throw new XmlDeserializationException(t);
        }
        return ret;
    }
}
