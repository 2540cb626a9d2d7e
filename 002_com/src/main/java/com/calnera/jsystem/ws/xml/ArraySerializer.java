/*
 * Writes a Java array as one XML element whose children are the array items, each named after the
 * array type's single field. serialize opens the element through an IWriter over the caller's
 * Writer. It declares the array namespace and the XSI namespace there when the caller's prefix map
 * lacks them, then either marks the element nil or writes each item. Null items become empty nil
 * children. Other items go to the serializer XmlSupport returns for the field's type QName, which
 * writes straight to the same Writer, and the element is closed after them.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IWriter;

import java.io.Writer;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class ArraySerializer implements IXmlSerializer {

    private CATIMonitor _monitor;

    /**
     * Supplies the namespace, the item field and the Java mapping check.
     */
    private IArrayType _arrayType;

    public ArraySerializer(IArrayType arrayType, CATIMonitor monitor) {
        _arrayType = arrayType;
        _monitor = monitor;
    }

    /**
     * namespaces maps namespace URI to prefix; children only ever receive copies of it, so
     * prefixes chosen below the array do not flow back to the caller.
     */
    public void serialize(Object obj, String elementName, Map namespaces, Writer writer)
            throws XmlSerializationException {
        try {
            Factory factory = Factory.createInstance(
                    "com.calnera.jsystem.xml.impl.FactoryImpl");
            Map properties = new HashMap();
            properties.put("CATEncoding", "UTF-8");
            IWriter xmlWriter = factory.createWriter(new Utils.OutputSourceWriter(writer),
                    properties);
            xmlWriter.writeStartElement(elementName);

            String namespace = _arrayType.getQName().getNamespaceURI();
            // A prefix already in the map is reused without a new declaration; otherwise one is
            // picked and declared on this element so every child can use it.
            String defaultPrefix = (String) namespaces.get(namespace);
            if (defaultPrefix == null) {
                defaultPrefix = Utils.getPrefixForUri(namespaces, namespace);
                xmlWriter.writeAttribute("xmlns:" + defaultPrefix, namespace);
            }

            String xsiPrefix = (String) namespaces.get(Namespace.NS_XSI.getNamespaceURI());
            if (xsiPrefix == null) {
                xsiPrefix = Utils.getPrefixForUri(namespaces, Namespace.NS_XSI
                        .getNamespaceURI());
                xmlWriter.writeAttribute("xmlns:" + xsiPrefix, Namespace.NS_XSI
                        .getNamespaceURI());
            }

            // A null array gives an element that carries only xsi:nil="true" and the declarations
            // written above.
            if (obj == null) {
                xmlWriter.writeAttribute(xsiPrefix + ":nil", "true");
            } else {
                // The Java mapping is only checked for presence here, and only for non-null
                // arrays.
                JavaType javaType = (JavaType) _arrayType
                        .getRepresentation(Model.javaTypeClass);
                if (javaType == null)
                    throw new XmlSerializationException(
                            "No java type defined for XSD type: " + _arrayType.getQName());

                // Empty text goes through xmlWriter before any child output; the children write to
                // writer directly and bypass xmlWriter, so the open start tag has to reach the
                // stream first.
                xmlWriter.writeCharacters("");

                IField field = _arrayType.getField();

                // Unlike in the deserializer, the serializer is looked up by the field type's
                // QName without resolving it first.
                QName typeName = field.getType().getQName();
                String fieldName = field.getName();

                IXmlSerializer serializer = XmlSupport.getInstance().getSerializer(
                        typeName);

                // Array.getLength and Array.get accept object and primitive arrays alike;
                // primitive items come back boxed, so an int 5 arrives as Integer 5.
                int count = Array.getLength(obj);
                for (int i = 0; i < count; i++) {
                    Object o = Array.get(obj, i);
                    if (o == null) {
                        // A null item is allowed only for a nillable field; otherwise the whole
                        // call fails through the catch below.
                        if (!field.isNillable())
                            throw new XmlSerializationException(
                                    "Null value for non-nillable field "
                                            + new QName(namespace, fieldName));
                        xmlWriter.writeStartElement(defaultPrefix + ":" + fieldName);
                        xmlWriter.writeAttribute(xsiPrefix + ":nil", "true");
                        xmlWriter.writeEndElement();
                    } else {
                        // Each child gets its own copy of the prefix map, so additions made for
                        // one item never reach the next item or the caller.
                        serializer.serialize(o, defaultPrefix + ":" + fieldName,
                                new HashMap(namespaces), writer);
                    }
                }
            }

            // The end tag must follow the loop, so that the items the children wrote directly to
            // writer land inside this element.
            xmlWriter.writeEndElement();
        } catch (Exception e) {
            throw new XmlSerializationException(e);
        }
    }
}
