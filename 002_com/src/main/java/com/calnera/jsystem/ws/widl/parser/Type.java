/*
 * A schema type declaration that may name a parent type it derives from. Validation adds a
 * model-wide check that the type's representations are unique, and the parent reference joins the
 * validation dependencies. Representations are looked up through the model index rather than kept
 * on the type.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.TypeRef;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class Type extends SchemaDecl implements IType {

    /**
     * The parent type, if it's a derived type
     */
    protected TypeRef _parentTypeRef;

    /**
     * The type's documentation.
     */
    protected String _documentation;

    Type(IXsdSchema xsd, QName qname) {
        super(xsd, qname);
    }

    public TypeRef getParentType() {
        return _parentTypeRef;
    }

    public void setParentTypeRef(TypeRef parent) {
        _parentTypeRef = parent;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Type");
        sb.append("(");
        sb.append(_qname.toString());
        sb.append(")");
        return sb.toString();
    }

    public void validate(List errors) {
        super.validate(errors);
        // Runs after the base checks and asks the model to report clashing representations of this
        // type.
        getModel().ensureUniqueReps(errors, this);
    }

    public void getValidationDependencies(Set refs) {
        // Takes the referring references from SchemaDecl, then adds the parent type reference and
        // its dependencies when one is set.
        super.getValidationDependencies(refs);
        if (_parentTypeRef != null) {
            refs.add(_parentTypeRef);
            _parentTypeRef.getValidationDependencies(refs);
        }
    }

    public IWidlFile getWidlFile() {
        // A type is built from an XSD schema, not from a WIDL file, so this always returns null.
        return null;
    }

    public IRepresentation getRepresentation(Class clazz) {
        return _schema.getModel().getIndex().getRepresentationForType(this,
            clazz);
    }

    public void restoreState(Object state) {
        throw new UnsupportedOperationException();
    }

}
