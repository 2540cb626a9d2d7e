/*
 * Checked exception declared by the serializer and write methods; its constructors only pass the
 * message and cause on to Exception.
 */
package com.calnera.jsystem.ws;

public class XmlSerializationException extends Exception {

  public XmlSerializationException()
  {
    super();
  }

  public XmlSerializationException(String msg)
  {
    super(msg);
  }

  public XmlSerializationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public XmlSerializationException(Throwable cause)
  {
    super(cause);
  }

}
