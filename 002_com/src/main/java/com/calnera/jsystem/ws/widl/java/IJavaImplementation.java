package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.ImplementationRef;

import javax.xml.namespace.QName;

/**
 *
 * An Implementation is a holder for service implementation properties
 *
 */
public interface IJavaImplementation  extends IJavaRepresentation {

    /**
     * Setter takes a QName; getter returns an ImplementationRef.
     */
    public ImplementationRef getImplementation();
    public void setImplementation(QName qname);
}
