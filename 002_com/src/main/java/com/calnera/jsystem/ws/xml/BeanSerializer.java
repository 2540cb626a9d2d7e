/*
 * Writes a JavaBean as one XML element with a child element for each field of the bean type, in
 * the order getFields returns them. serialize opens the element through an IWriter and declares
 * the bean namespace and the XSI namespace when the caller's prefix map has no prefix for them. It
 * then marks the element nil for a null bean, or reads each field through its getter. Null values
 * become empty nil children. Other values are written straight to the caller's Writer by the
 * serializer XmlSupport gives for the field's resolved type QName, and the bean element is closed
 * after all fields.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IWriter;

import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class BeanSerializer implements IXmlSerializer {

    /**
     * Fields whose resolved type equals this QName are read through is<Name> getters instead of
     * get<Name>.
     */
    private static final QName xsBoolean = new QName(Namespace.NS_SCHEMA.getNamespaceURI(),
            "boolean");

    private CATIMonitor _monitor;

    private IBeanType _beanType;

    public BeanSerializer(IBeanType beanType, CATIMonitor monitor) {
        _beanType = beanType;
        _monitor = monitor;
    }

    /**
     * Children receive copies of namespaces, so prefixes they choose do not reach the caller's
     * map.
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

            String namespace = _beanType.getQName().getNamespaceURI();
            // An existing prefix is reused without a new declaration; otherwise one is picked and
            // declared on this element for the children to use.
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

            if (obj == null) {
                xmlWriter.writeAttribute(xsiPrefix + ":nil", "true");
            } else {
                JavaType typeTp = (JavaType) _beanType.getRepresentation(Model.javaTypeClass);
                if (typeTp == null)
                    throw new XmlSerializationException(
                            "No java type defined for XSD type: " + _beanType.getQName());
                // Getters are looked up on the class named by the type's Java mapping, not on
                // obj's runtime class.
                Class cl = Utils.loadJavaType(typeTp.getClassName());

                // Empty text goes through xmlWriter before the fields; the field serializers write
                // to writer directly, so the open start tag has to reach the stream first.
                xmlWriter.writeCharacters("");

                IField[] fields = _beanType.getFields();
                for (int i = 0; i < fields.length; i++) {
                    String fieldName = fields[i].getName();

                    // The type is resolved here, so the getter choice and the serializer lookup
                    // both use the resolved QName.
                    QName typeName = fields[i].getType().resolve().getQName();

                    // A field active of type xs:boolean is read with isActive(); a field name of
                    // any other type is read with getName().
                    String getterName = typeName.equals(xsBoolean) ? "is" : "get";

                    String methodName = getterName
                            + Character.toUpperCase(fieldName.charAt(0))
                            + (fieldName.length() > 0 ? fieldName.substring(1) : "");
                    // Only public no-argument getters are found, including inherited public ones.
                    Method meth = cl.getMethod(methodName, new Class[] {});
                    Object o = meth.invoke(obj, new Object[] {});
                    if (o == null) {
                        // A null value is allowed only for a nillable field; otherwise the call
                        // fails through the catch below.
                        if (!fields[i].isNillable())
                            throw new XmlSerializationException(
                                    "Null value for non-nillable field "
                                            + new QName(namespace, fieldName));
                        xmlWriter.writeStartElement(defaultPrefix + ":" + fieldName);
                        xmlWriter.writeAttribute(xsiPrefix + ":nil", "true");
                        xmlWriter.writeEndElement();
                    } else {
                        // Each field serializer gets its own copy of the prefix map, so one
                        // field's additions never reach the next field.
                        XmlSupport.getInstance().getSerializer(typeName).serialize(o,
                                defaultPrefix + ":" + fieldName, new HashMap(namespaces),
                                writer);
                    }
                }
            }

            // The end tag follows the loop, so the field elements written directly to writer land
            // inside the bean element.
            xmlWriter.writeEndElement();
        } catch (Exception e) {
            throw new XmlSerializationException(e);
        }
    }
}
