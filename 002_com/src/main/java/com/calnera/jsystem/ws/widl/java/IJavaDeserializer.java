package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.TypeRef;

import javax.xml.namespace.QName;

/**
 *
 * Java representation of a IDeserializer.
 *
 * A JavaDeserializer is represents a class generated for a
 * deserializer.
 * 
 */
public interface IJavaDeserializer extends IJavaRepresentation {

    /**
     * Setter takes a bare QName; getter returns it as a TypeRef.
     */
    TypeRef getType();
    void setType(QName aQName);

}
