/*
 * Builds a JavaBean from one XML element by matching its child elements, in order, against the
 * bean type's field list and calling the matching setters. A pull reader walks the input, and the
 * root start tag either marks the result nil or creates the bean through its no-argument
 * constructor. Each child is then located in the field list through the cursor fieldNb, which only
 * moves forward. Children must therefore follow field order and may skip only optional fields.
 * Each child subtree is parsed by the deserializer for its field's type, and the value goes to
 * set<Name> with the field's Java class as the parameter type.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.StreamReader;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

public class BeanDeserializer implements IXmlDeserializer {

    private CATIMonitor _monitor;

    private IBeanType _beanType;

    public BeanDeserializer(IBeanType beanType, CATIMonitor monitor) {
        _beanType = beanType;
        _monitor = monitor;
    }

    /**
     * Returns null for a nil root, and otherwise the new bean, with setters called only for the
     * children that are present. Any Throwable, including the XmlDeserializationException thrown
     * by the checks, is rethrown wrapped in a new one.
     */
    public Object deserialize(Reader reader) throws XmlDeserializationException {
        Object bean = null;
        try {
            IReader xmlReader = Factory.createInstance(
                    "com.calnera.jsystem.xml.impl.FactoryImpl").createReader(
                    new InputSource(reader), new HashMap());

            Class beanClass = null;

            String namespace = _beanType.getQName().getNamespaceURI();

            // fieldNb is the index of the next field a child may match; it is shared by all
            // children of the root.
            int fieldNb = 0;
            IField fields[] = _beanType.getFields();

            // Set when the root has an xsi:nil attribute; bean is then never created, and any
            // child element fails the call.
            boolean headerElement = false;
            int depth = 0;
            // reader events: 1 start element, 2 end element, 7 end of document
            for (int eventType = 0; (eventType = xmlReader.next()) != 7;) {
                switch (eventType) {
                case 1:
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
                            JavaType typeTp = (JavaType) _beanType
                                    .getRepresentation(Model.javaTypeClass);
                            if (typeTp == null)
                                throw new XmlDeserializationException(
                                        "No java type defined for XSD type: "
                                                + _beanType.getQName());
                            beanClass = Utils.loadJavaType(typeTp.getClassName());
                            // The bean class needs an accessible no-argument constructor; the bean
                            // is created once, at the root.
                            bean = beanClass.newInstance();
                        }
                    } else {
                        if (headerElement) {
                            throw new XmlDeserializationException("Invalid nested element:"
                                    + new QName(xmlReader.getNamespaceUri(),
                                            xmlReader.getName()) + " in element "
                                    + _beanType.getQName());
                        }
                        String elementName = xmlReader.getLocalName();

                        QName typeName = null;
                        JavaType typeTp = null;
                        // Scans forward from fieldNb. With fields [a, b optional, c] and children
                        // <a/><c/>, a matches index 0; for c, b is skipped as optional and c
                        // matches index 2, leaving fieldNb at 3. Children <c/><a/> instead fail
                        // with Missing field, because required a is passed first.
                        while (typeName == null) {
                            if (fieldNb >= fields.length)
                                throw new XmlDeserializationException(
                                        "Unknown field:"
                                                + new QName(xmlReader.getNamespaceUri(),
                                                        xmlReader.getName()) + " in element "
                                                + _beanType.getQName());

                            // Every child must be in the bean type's own namespace URI, whichever
                            // field it would match.
                            if (!namespace.equals(xmlReader.getNamespaceUri()))
                                throw new XmlDeserializationException(
                                        "Unknown field:"
                                                + new QName(xmlReader.getNamespaceUri(),
                                                        xmlReader.getName()) + " in element "
                                                + _beanType.getQName());

                            // typeName is the field type as declared and drives the deserializer
                            // lookup, while typeTp comes from the resolved type and gives the
                            // setter's parameter class.
                            if (elementName.equals(fields[fieldNb].getName())) {
                                typeName = fields[fieldNb].getType().getQName();
                                typeTp = (JavaType) fields[fieldNb].getType().resolve()
                                        .getRepresentation(Model.javaTypeClass);
                                // fieldNb is advanced before the break, so after a match it points
                                // past the matched field; that is why the nil check below reads
                                // fields[fieldNb - 1].
                                fieldNb++;
                                break;
                            }
                            if (!fields[fieldNb].isOptional())
                                throw new XmlDeserializationException("Missing field:"
                                        + fields[fieldNb].getType().getQName()
                                        + " in element " + _beanType.getQName());

                            fieldNb++;
                        }

                        Method met = null;
                        Class cl = null;
                        IXmlDeserializer deserializer = null;

                        // One fixed type QName bypasses the registry. Its deserializer and value
                        // class are loaded by name, and that deserializer is first handed to
                        // XmlSupport.setRequest.
                        if (typeName
                                .toString()
                                .compareTo(
                                        "{urn:com:lanvebex:webservice:infra:keymgt:v2}ServiceKey") == 0) {

                            deserializer = (IXmlDeserializer) Class
                                    .forName(
                                            "com.calnera.infra.ws.keymgt.v2.ServiceKeyDeserializer")
                                    .newInstance();
                            XmlSupport.getInstance().setRequest(deserializer);
                            cl = Class
                                    .forName("com.calnera.infra.ws.keymgt.v2.ServiceKey");
                        } else {
                            deserializer = XmlSupport.getInstance().getDeserializer(
                                    typeName);
                            cl = Utils.loadJavaType(typeTp.getClassName());
                        }

                        // The child subtree is read through its own StreamReader over the shared
                        // xmlReader, reporting to this deserializer's monitor.
                        Object f = deserializer.deserialize(new StreamReader(xmlReader
                                .subtree(), _monitor));
                        // A null value is passed to the setter only when the matched field is
                        // nillable.
                        if (f == null && !fields[fieldNb - 1].isNillable())
                            throw new XmlDeserializationException("Invalid nil field:"
                                    + new QName(namespace, elementName) + " in element "
                                    + _beanType.getQName());

                        // The setter name is set plus the element name with its first letter
                        // upper-cased; element amount gives setAmount.
                        String methodName = "set"
                                + Character.toUpperCase(elementName.charAt(0))
                                + (elementName.length() > 0 ? elementName.substring(1)
                                        : "");
                        // getMethod finds only a public setter whose single parameter type equals
                        // cl exactly.
                        met = beanClass.getMethod(methodName, new Class[] { cl });
                        met.invoke(bean, new Object[] { f });
                    }
                    depth++;
                    break;
                case 2:
                    depth--;
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new XmlDeserializationException(t);
        }
        return bean;
    }
}
