package com.calnera.jsystem.ws;

import javax.xml.namespace.QName;

/**
 * Abstract registry that hands out serializers and deserializers by XSD type through one shared
 * static instance.
 */
public abstract class XmlSupport {

  /**
   * Assigned only by subclasses or code in the same package; getInstance returns null until it is
   * set.
   */
  protected static XmlSupport _instance;
  public static XmlSupport getInstance()
  {
    return _instance;
  }

  public abstract IXmlSerializer getSerializer(QName xsdType)
          throws XmlSerializationException;

  public abstract IXmlDeserializer getDeserializer(QName xsdType)
          throws XmlDeserializationException;

  public abstract void setRequest(IXmlDeserializer request);
  
}
