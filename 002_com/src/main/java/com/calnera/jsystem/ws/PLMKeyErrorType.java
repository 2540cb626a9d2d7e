/*
 * An ErrorType that keeps the same code, id and message handling but reports its own XML type
 * name, PLMKeyErrorType, in the errors namespace.
 */
package com.calnera.jsystem.ws;

import com.calnera.jsystem.ws.widl.Namespace;

import javax.xml.namespace.QName;

public class PLMKeyErrorType extends ErrorType implements IXmlFault {

  public PLMKeyErrorType(IXmlFault.SoapCode soapCode, int id, String msg)
  {
    super(soapCode, id, msg);
  }

  public QName getTypeName()
  {
    return NAME;
  }

  private final static QName NAME = new QName(
          Namespace.NS_ERRORS.getNamespaceURI(), "PLMKeyErrorType");

}
