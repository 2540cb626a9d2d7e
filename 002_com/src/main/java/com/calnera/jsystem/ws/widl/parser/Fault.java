/*
 * Fault of a method in a WIDL file, whose payload type is given by qualified name. setType wraps
 * the name in a fresh TypeRef sourced at the fault and notifies the model only when the reference
 * has changed. saveState copies the fault, and restoreState replays that copy through the setters,
 * so restoring can fire change events.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class Fault
    extends Entity
    implements IFault
{

    private IMethod _method;
    private TypeRef _typeRef;

    Fault(IWidlFile widl, IMethod method) {
        super(widl);
        _method = method;
    }

    Fault(Fault other) {
        super(other);
        _method = other._method;
        _typeRef = other._typeRef;
    }

    public void restoreState(Object state) {
        super.restoreState(state);
        Fault copy = (Fault)state;
        _method = copy._method;
        // The type is rebuilt from the saved QName instead of reusing the saved TypeRef, so the
        // restored reference has this fault as its source.
        setType(copy._typeRef != null ? copy._typeRef.getQName() : null);
    }

    public Object saveState() {
        return new Fault(this);
    }


    public TypeRef getType() {
        return _typeRef;
    }

    public void setType(QName qname) {
        TypeRef oldRef = _typeRef;
        // Null clears the type; any other name gets a new TypeRef whose source is this fault, so
        // lookups go through this fault's WIDL file.
        _typeRef = (qname == null) ? null : new TypeRef(qname, this);
        // Utils.sameReference on the old and new references decides whether an event fires.
        if (!Utils.sameReference(oldRef, _typeRef)) {
            getModel().fireModelObjectChanged(this);
        }
    }

    public IMethod getMethod() {
        return _method;
    }

    public void validate(List exceptions)
    {
        // Only checks that a type was set; whether the name resolves is the TypeRef's own check,
        // and that TypeRef is reported as a dependency below.
        if (_typeRef == null) {
            exceptions.add(new ModelException("The fault has no defined type",
                                              this));
        }
    }

    public void getValidationDependencies(Set dependencies) {
        if (_typeRef != null) {
            dependencies.add(_typeRef);
            _typeRef.getValidationDependencies(dependencies);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Fault(");
        if (_typeRef != null) {
            sb.append(_typeRef.getQName());
        }
        sb.append(")");
        return sb.toString();
    }

}
