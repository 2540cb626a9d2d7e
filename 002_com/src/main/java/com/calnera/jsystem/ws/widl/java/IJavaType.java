/*
 * Java representation of a model type, assigned by qualified name and read back as a TypeRef.
 */
package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.TypeRef;

import javax.xml.namespace.QName;

/**
 *
 * Java representation of a IType.
 *
 */
public interface IJavaType extends IJavaRepresentation {

    public TypeRef getType();
    public void setType(QName aQName);

}
