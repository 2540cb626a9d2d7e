/*
 * The caller's side of one remote method call: inputs are written one by one before invoke, and
 * outputs or a fault are read after it, optionally through explicit (de)serializers.
 */
package com.lanvebex.jsystem.ws;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.widl.IParameter;

import javax.xml.namespace.QName;

public interface IMethodCall {

  void writeNextInputParam(Object param) throws XmlSerializationException;
  void writeNextInputParam(Object param, IXmlSerializer ser) throws XmlSerializationException;

  /**
   * Returns a QName rather than a result value; the results are fetched afterwards through the
   * read methods.
   */
  QName invoke() throws FaultException;

  Object readNextOutputParam() throws XmlDeserializationException;
  Object readNextOutputParam(IXmlDeserializer deser) throws XmlDeserializationException;
  Object readFault() throws XmlDeserializationException;
  Object readFault(IXmlDeserializer deser) throws XmlDeserializationException;

  String getName();
  QName[] getParamXsdTypes(IParameter.Direction direction);
  String[] getParamJavaTypes(IParameter.Direction direction);
  String[] getParamNames(IParameter.Direction direction);
  /**
   * Unlike the parameter metadata above, the fault metadata takes no direction.
   */
  QName[] getFaultXsdTypes();
  String[] getFaultJavaTypes();

}
