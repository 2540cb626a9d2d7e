/*
 * Turns XML text read from a character stream into a Java object.
 */
package com.calnera.jsystem.ws;

import java.io.Reader;

public interface IXmlDeserializer {

  Object deserialize(Reader reader) throws XmlDeserializationException;

}
