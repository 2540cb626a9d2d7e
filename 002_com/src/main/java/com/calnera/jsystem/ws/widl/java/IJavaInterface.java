/*
 * Java representation of an interface, assigned by qualified name and read back as an
 * InterfaceRef.
 */
package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.InterfaceRef;

import javax.xml.namespace.QName;

/**
 *
 * Java representation of an IInterface
 *
 */
public interface IJavaInterface extends IJavaRepresentation {

    public InterfaceRef getInterface();
    public void setInterface(QName qname);

}
