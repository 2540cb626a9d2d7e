/*
 * Models one named parameter of a method in a WIDL model: its direction (IN by default), its type
 * reference, whether it is nillable, and its owning method. Each setter changes a field only when
 * the new value differs, and then notifies the model through fireModelObjectChanged, so listeners
 * hear only of real changes. saveState takes a copy through the copy constructor. restoreState
 * replays that copy through the setters. validate reports a missing type or a malformed name, and
 * getValidationDependencies exposes the type reference.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class Parameter extends Entity implements IParameter {

    private String _name;

    /**
     * Set to Direction.IN by the main constructor; setDirection calls equals on this field, so it
     * has to be non-null.
     */
    private Direction _direction;

    private TypeRef _typeRef;

    private boolean _nillable;

    private IMethod _method;

    Parameter(IWidlFile widl, IMethod method, String name) {
        super(widl);
        _method = method;
        _name = name;
        _direction = Direction.IN;
    }

    /**
     * Shallow copy used as a state snapshot: the type reference and the method are shared with the
     * original, not duplicated.
     */
    Parameter(Parameter other) {
        super(other);
        _name = other._name;
        _direction = other._direction;
        _typeRef = other._typeRef;
        _nillable = other._nillable;
        _method = other._method;
    }

    public void restoreState(Object state) {
        super.restoreState(state);

        // The state must be a Parameter, such as the one saveState returns; anything else fails
        // this cast.
        Parameter p = (Parameter) state;

        // Restoring through the setters rather than by plain assignment means each field that
        // actually differs fires a change event.
        setName(p._name);
        setDirection(p._direction);
        // Builds a fresh TypeRef owned by this parameter from the saved QName, instead of reusing
        // the snapshot's reference object.
        setType(p._typeRef == null ? null : p._typeRef.getQName());
        setNillable(p._nillable);
        // The owning method is assigned directly, with no change event.
        _method = p._method;
    }

    public Object saveState() {
        return new Parameter(this);
    }

    public TypeRef getType() {
        return _typeRef;
    }

    public void setType(QName type) {
        TypeRef oldTypeRef = _typeRef;
        // A null QName clears the type; otherwise the new reference names this parameter as its
        // owner.
        _typeRef = type == null ? null : new TypeRef(type, this);
        // The event fires only when Utils.sameReference does not consider the old and new
        // references the same.
        if (!Utils.sameReference(oldTypeRef, _typeRef))
            getModel().fireModelObjectChanged(this);
    }

    public Direction getDirection() {
        return _direction;
    }

    public void setDirection(Direction dir) {
        if (!_direction.equals(dir)) {
            _direction = dir;
            getModel().fireModelObjectChanged(this);
        }
    }

    public boolean isNillable() {
        return _nillable;
    }

    public void setNillable(boolean b) {
        if (_nillable != b) {
            _nillable = b;
            getModel().fireModelObjectChanged(this);
        }
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        if (!Utils.equals(_name, name)) {
            _name = name;
            getModel().fireModelObjectChanged(this);
        }
    }

    public IMethod getMethod() {
        return _method;
    }

    public void validate(List errors) {
        if (_typeRef == null)
            errors.add(new ModelException("The parameter " + _name
                + " has no defined type", this));
        // A name must start with a letter, an underscore or a dollar sign, and continue with those
        // or with digits: "_count1" passes, while "2count" or "my-arg" is reported.
        if (!Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*", _name))
            errors.add(new ModelException("Invalid parameter name: " + _name, this));
    }

    public void getValidationDependencies(Set refs) {
        if (_typeRef != null) {
            // Both the reference and what it depends on are added, so the caller gets the full
            // chain of references behind this parameter.
            refs.add(_typeRef);
            _typeRef.getValidationDependencies(refs);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Parameter");
        sb.append("(");
        sb.append(_name);
        sb.append(")");
        return sb.toString();
    }

}
