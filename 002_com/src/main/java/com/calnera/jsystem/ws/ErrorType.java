/*
 * Unchecked fault that pairs a message with a SOAP fault code and an integer id, and reports a
 * fixed XML type name in the errors namespace through IXmlFault.
 */
package com.calnera.jsystem.ws;

import com.calnera.jsystem.ws.widl.Namespace;

import javax.xml.namespace.QName;

public class ErrorType extends RuntimeException implements IXmlFault {

  private IXmlFault.SoapCode _soapCode;
  private int _id;

  public ErrorType(IXmlFault.SoapCode soapCode, int id, String msg)
  {
    super(msg);
    _soapCode = soapCode;
    _id = id;
  }

  public ErrorType(IXmlFault.SoapCode soapCode, int id, String msg, Throwable cause)
  {
    super(msg, cause);
    _soapCode = soapCode;
    _id = id;
  }

  public IXmlFault.SoapCode getSoapCode()
  {
    return _soapCode;
  }

  public int getId()
  {
    return _id;
  }
  
  public QName getTypeName()
  {
    return NAME;
  }
  
  /**
   * Created once when the class is initialized; subclasses such as PLMKeyErrorType override
   * getTypeName to give their own local name in the same namespace.
   */
  private final static QName NAME = new QName(
          Namespace.NS_ERRORS.getNamespaceURI(), "ErrorType");
}
