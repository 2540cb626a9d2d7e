package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.TypeRef;

import javax.xml.namespace.QName;

/**
 *
 * Java representation of abstract superclass for serializers.
 *
 */
public interface IJavaSerializer extends IJavaRepresentation {
    /**
     * Setter takes a QName; getter returns a TypeRef.
     */
    TypeRef getType();
    void setType(QName aQName);

}
