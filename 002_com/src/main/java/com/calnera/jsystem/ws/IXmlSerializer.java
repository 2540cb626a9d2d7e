/*
 * Writes a value as a named XML element to a writer, using an options map.
 */
package com.calnera.jsystem.ws;

import java.io.Writer;
import java.util.Map;

public interface IXmlSerializer {

  void serialize(Object value, String elemName, Map options, Writer writer)
          throws XmlSerializationException;
}
