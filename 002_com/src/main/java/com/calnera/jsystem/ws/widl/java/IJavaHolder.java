package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.TypeRef;

import javax.xml.namespace.QName;

/**
 *
 * Java representation of a IHolder.
 *
 * A JavaHolder is represents a class generated for a
 * holder.
 * 
 */
public interface IJavaHolder extends IJavaRepresentation {

    /**
     * Setter takes a bare QName; getter returns a TypeRef.
     */
    TypeRef getType();
    void setType(QName aRef);
}
