/*
 * Base for named declarations in an XSD schema, keeping a set of the references that point at each
 * declaration. validate accepts everything at this level, and restoreState is not supported.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IReference;
import com.calnera.jsystem.ws.widl.ISchemaDecl;
import com.calnera.jsystem.ws.widl.IXsdSchema;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public abstract class SchemaDecl extends Entity implements ISchemaDecl {

    /**
     * The declaration's name.
     */
    protected QName _qname;

    /**
     * The set of reference entities to this declaration.
     */
    protected Set _references;

    public SchemaDecl(IXsdSchema xsd, QName qname) {
        super(xsd);
        _qname = qname;
        _references = new HashSet();
    }

    public QName getQName() {
        return _qname;
    }

    public IXsdSchema getSchema() {
        return _schema;
    }

    public Set getReferences() {
        return _references;
    }

    public void addReference(IReference ref) {
        // Backed by a HashSet, so adding a reference already present by equals changes nothing.
        _references.add(ref);
    }

    public void validate(List errors) {
    }

    public void getValidationDependencies(Set refs) {
        // Reports each registered reference together with its own dependencies, so the
        // declaration's dependencies include everything that refers to it.
        for (IReference ref : (Set<IReference>) _references) {
            refs.add(ref);
            ref.getValidationDependencies(refs);
        }
    }

    public void restoreState(Object state) {
        throw new UnsupportedOperationException();
    }

}
