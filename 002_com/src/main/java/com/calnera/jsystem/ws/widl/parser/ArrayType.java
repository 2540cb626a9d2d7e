/*
 * Array type declared in a schema and described by one element field that it owns. The constructor
 * links the field back to the array. Validation and dependency collection extend the base Type
 * behaviour with that field and, through it, with the field's type reference.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class ArrayType
    extends Type
    implements IArrayType
{
    private Field _field;

    /**
     * The field must be non-null, since it is given its declaring type immediately.
     */
    public ArrayType(IXsdSchema xschema, QName qname, Field field) {
        super(xschema, qname);
        _field = field;
        _field.setDeclaringType(this);
    }

    public IField getField() {
        return _field;
    }

    /**
     * Holds one entry, the field's TypeRef, not the resolved type.
     */
    public Set getReferences() {
        Set result = new HashSet();
        result.add(_field.getType());
        return result;
    }

    public void validate(List exceptions)
    {
        super.validate(exceptions);

        if (_field == null) {
            exceptions.add(new ModelException("The ArrayType " +
                                              _qname +
                                              " has no field",
                                              this));
        }
    }

    public void getValidationDependencies(Set dependencies) {
        super.getValidationDependencies(dependencies);
        // The field is added before its own dependencies, so the set holds the field, then its
        // TypeRef, then whatever that resolves to.
        if (_field != null) {
            dependencies.add(_field);
            _field.getValidationDependencies(dependencies);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ArrayType(");
        sb.append(_qname.toString());
        sb.append(")");
        return sb.toString();
    }

}
