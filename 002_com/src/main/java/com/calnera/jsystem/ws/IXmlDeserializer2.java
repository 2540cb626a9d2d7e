/*
 * A deserializer that is also told the expected XSD type of the content it reads.
 */
package com.calnera.jsystem.ws;

import java.io.Reader;

import javax.xml.namespace.QName;

public interface IXmlDeserializer2 extends IXmlDeserializer {

  Object deserialize(Reader reader, QName xsdType) throws XmlDeserializationException;

}
