/*
 * Structured schema type made of an ordered list of named fields. The constructor copies the list
 * and gives each field a back-link to the bean. getReferences, validation and dependency
 * collection each walk the fields in list order, and validation adds a duplicate-name check to the
 * base Type checks.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class BeanType
    extends Type
    implements IBeanType
{
    private List _fields;

    public BeanType(IXsdSchema xschema, QName qname, List fields) {
        super(xschema, qname);
        // Because the list is copied, later changes to the caller's list do not alter the bean;
        // every element must be a Field or the cast in the loop fails.
        _fields = new ArrayList(fields);
        // Back-link so each field can report the bean as its declaring type.
        for (int i = 0, l = _fields.size(); i < l; i++)
            ((Field) _fields.get(i)).setDeclaringType(this);
    }
    
    /**
     * TypeRef does not override equals, and each field has its own TypeRef, so two fields of the
     * same type still give two entries.
     */
    public Set getReferences() {
        Set result = new HashSet();
        for (int i = 0, l = _fields.size(); i < l; i++) {
            IField f = (IField)_fields.get(i);
            result.add(f.getType());
        }
        return result;
    }


    public IField[] getFields()
    {
        // Returns a new array on each call, so callers can change it without touching the bean.
        return (Field[])_fields.toArray(new Field[_fields.size()]);
    }


    public void validate(List exceptions)
    {
        super.validate(exceptions);

        // Only repeated uses of a name are reported: fields a, b, a give one exception, attached
        // to the third field, and the first occurrence is never flagged.
        Set fieldNames = new HashSet();
        for (int i = 0, ls = _fields.size(); i < ls; i++) {
            IField field = (IField)_fields.get(i);
            String name = field.getName();
            if (fieldNames.contains(name)) {
                exceptions.add(new ModelException("The field name " +
                                                  name +
                                                  " is already used in the bean " +
                                                  _qname,
                                                  field));
            } else {
                fieldNames.add(name);
            }
        }
    }

    public void getValidationDependencies(Set dependencies) {
        super.getValidationDependencies(dependencies);
        for (int i = 0, l = _fields.size(); i < l; i++) {
            IField f = (IField)_fields.get(i);
            // Each field is added and then adds its own TypeRef and whatever that resolves to.
            dependencies.add(f);
            f.getValidationDependencies(dependencies);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("BeanType(");
        sb.append(_qname.toString());
        sb.append(")");
        return sb.toString();
    }
}
