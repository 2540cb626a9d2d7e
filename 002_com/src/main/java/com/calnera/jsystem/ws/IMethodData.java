/*
 * The callee's view of one method invocation: inputs are read and outputs written one at a time,
 * optionally through a given XML (de)serializer, with parameter types and names given per
 * direction.
 */
package com.calnera.jsystem.ws;

import com.calnera.jsystem.ws.widl.IParameter;

import javax.xml.namespace.QName;

public interface IMethodData {

  Object readNextInputParam() throws XmlDeserializationException;
  Object readNextInputParam(IXmlDeserializer deser) throws XmlDeserializationException;
  void writeNextOutputParam(Object param) throws XmlSerializationException;
  void writeNextOutputParam(Object param, IXmlSerializer ser) throws XmlSerializationException;
  String getMethodName();
  QName[] getParamXsdTypes(IParameter.Direction direction);
  String[] getParamJavaTypes(IParameter.Direction direction);
  String[] getParamNames(IParameter.Direction direction);

}
