/*
 * Named member of a schema type, carrying a type name and optional, nillable and unbounded flags
 * that are fixed at construction. The owning ArrayType or BeanType sets the declaring type after
 * the field is built. Validation checks that a type is present, and dependency collection adds the
 * field's TypeRef and follows it into the resolved type.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class Field
    extends Entity
    implements IField
{
    private IType _declaringType;
    private TypeRef _typeRef;
    private String _name;
    private boolean _optional;
    private boolean _nillable;
    private boolean _unbounded;

    /**
     * The field's owner is a schema, never a WIDL file, so the TypeRef built here, with this field
     * as its source, always resolves through that schema.
     */
    public Field(IXsdSchema xschema, String name, QName type, boolean optional, boolean nillable, boolean unbounded) {
        super(xschema);
        _name = name;
        _typeRef = new TypeRef(type, this);
        _optional = optional;
        _nillable = nillable;
        _unbounded = unbounded;
    }
    
    public String getName() {
        return _name;
    }
    
    /**
     * Null until an owning type calls setDeclaringType.
     */
    public IType getDeclaringType() {
        return _declaringType;
    }
    
    public void setDeclaringType(IType type) {
        _declaringType = type;
    }

    public TypeRef getType() {
        return _typeRef;
    }

    public boolean isNillable() {
        return _nillable;
    }

    public boolean isOptional() {
        return _optional;
    }

    public boolean isUnbounded() {
        return _unbounded;
    }

    public void validate(List exceptions)
    {
        // Check that the type is defined
        if (_typeRef == null) {
            exceptions.add(new ModelException("The field " +
                                              _name +
                                              " has no defined type",
                                              this));
        }
    }

    public void getValidationDependencies(Set dependencies) {
        if (_typeRef != null) {
            // The TypeRef is added even when it does not resolve; the resolved type joins the set
            // only when the lookup succeeds.
            dependencies.add(_typeRef);
            _typeRef.getValidationDependencies(dependencies);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Field(");
        sb.append(_name);
        sb.append(", ");
        sb.append(_typeRef);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Unlike Fault, a field cannot be restored from a snapshot, and the saveState inherited from
     * Entity also throws.
     */
    public void restoreState(Object state) {
        throw new UnsupportedOperationException();
    }

}
