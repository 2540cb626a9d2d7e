/*
 * Checked exception declared by the deserializer and read methods; its constructors only pass the
 * message and cause on to Exception.
 */
package com.calnera.jsystem.ws;

public class XmlDeserializationException extends Exception {

  public XmlDeserializationException()
  { super(); }

  public XmlDeserializationException(String msg)
  { super(msg); }

  public XmlDeserializationException(String msg, Throwable cause)
  { super(msg, cause); }

  public XmlDeserializationException(Throwable cause)
  { super(cause); }
  
}
