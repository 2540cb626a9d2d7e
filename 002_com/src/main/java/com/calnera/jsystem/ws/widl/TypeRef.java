/*
 * Points from a model object to a type by qualified name and looks the type up only when asked, in
 * the source's WIDL file first and otherwise in its schema. Validation, validity checks and
 * dependency collection all re-run that lookup, so their answers follow later changes to the
 * containing file or schema.
 */
package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.parser.WidlFile;
import com.calnera.jsystem.ws.widl.parser.XsdSchema;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class TypeRef implements IReference
{
    private QName _ref;
    private IModelObject _from;

    public TypeRef(QName ref, IModelObject from) {
        _ref = ref;
        _from = from;
    }

    /**
     * A type can be either a model type, or a schema simple type
     */
    public IType resolve() {
        // WIDL Type
        if (_from.getWidlFile() != null) {
            // A WIDL file takes precedence: when the source has one, its result is returned even
            // if null, and the schema is not consulted.
            return ((WidlFile)_from.getWidlFile()).findType(_ref);
        } 
        // XSD Simple Type
        if (_from.getSchema() != null) {
            return ((XsdSchema)_from.getSchema()).findType(_ref);
        }
        return null;
    }

    public QName getQName() {
        return _ref;
    }

    public IModelObject getSource() {
        return _from;
    }

    public void setSource(IModelObject source) {
        _from = source;
    }

    public void validate(List exceptions) {
        IType resolvedType = resolve();
        if (resolvedType == null) {
            exceptions.add(new ModelException("Undefined type reference:" + _ref, _from));
        }
    }
    
    public boolean isValid() {
        return resolve() != null;
    }

    /**
     * The contains check stops the recursion when types refer to each other in a cycle; an
     * unresolved reference adds nothing.
     */
    public void getValidationDependencies(Set dependencies) {
        IType resolved = resolve();
        if (resolved != null && !dependencies.contains(resolved)) {
            dependencies.add(resolved);
            resolved.getValidationDependencies(dependencies);
        }
    }

    /**
     * Delegates to the resolved type, so the reference must resolve before this is called.
     */
    public IXsdSchema getSchema() {
        return resolve().getSchema();
    }

    public IWidlFile getWidlFile() {
        return resolve().getWidlFile();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("TypeRef(");
        sb.append(_ref);
        sb.append(")");
        return sb.toString();
    }
    
    public boolean sameReference(IReference ref) {
        // Two references match when they name equal QNames, whatever their source objects are.
        return ref instanceof TypeRef && _ref.equals(((TypeRef)ref)._ref);
    }

    public Object saveState() {
        throw new UnsupportedOperationException();
    }
    
    public void restoreState(Object state) {
        throw new UnsupportedOperationException();
    }

}
