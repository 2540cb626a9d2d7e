/*
 * Models a WIDL interface: a named, scoped list of Method objects plus a deprecated flag, with its
 * QName formed from the file's target namespace. addMethod builds each Method bound to this
 * interface and fires a creation event, removeMethod fires a removal event, and getMethods hands
 * out a copy. saveState and restoreState snapshot and restore the fields. validate reports
 * duplicate method names, a malformed interface name, and schemas whose target namespace clashes
 * with the interface's own.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.ISchemaDecl;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class Interface extends Entity implements IInterface {
	private List _methods;
	private boolean _deprecated;
	private String _name;
	private Scope _scope;

	Interface( IWidlFile wf, String name, Scope scope) {
		super( wf);
		_name = name;
		_methods = new ArrayList();
		_scope = scope;
	}
	Interface( Interface ii) {
		super( ii);
		// This is a shallow copy: the snapshot gets its own list but shares the Method objects.
		_methods = new ArrayList( ii._methods);
		_deprecated = ii._deprecated;
		_name = ii._name;
		_scope = ii._scope;
	}
	public void restoreState( Object o) {
		super.restoreState( o);
		Interface ii = (Interface) o;
		List old = _methods;
		// The list is swapped directly rather than through addMethod or removeMethod, so the
		// replaced and restored lists are handed to generateEvents, as nothing else fires for this
		// swap.
		_methods = new ArrayList( ii._methods);
		getModel().generateEvents( old, _methods);
		setDeprecated( ii._deprecated);
		setName( ii._name);
		setScope( ii._scope);
	}
	public Object saveState() {
		return new Interface( this);
	}
	public QName getQName() {
		return new QName(_widl.getTargetNamespace(), _name);
	}
	public String getName() {
		return _name;
	}
	public void setName( String name) {
		if (!Utils.equals(_name, name)) {
			_name = name;
			getModel().fireModelObjectChanged(this);
		}
	}
	/**
	 * This is a linear search that returns the first method with that name; name must be non-null
	 * because it is the receiver of equals.
	 */
	public IMethod getMethod( String name) {
		int n = _methods.size();
		for (int i = 0; i < n; i++) {
			IMethod m = (IMethod) _methods.get( i);
			if (name.equals( m.getName()))
				return m;
		}
		return null;
	}
	public List getMethods() {
		return new ArrayList( _methods);
	}
	/**
	 * There is no duplicate check here; a repeated name is only reported later by validate.
	 */
	public IMethod addMethod(String name) {
		Method m = new Method( _widl, this,name);
		_methods.add( m);
		getModel().fireModelObjectCreated(m);
		return m;
	}
	public void removeMethod( IMethod m) {
		if (_methods.remove( m))
			getModel().fireModelObjectRemoved(m);
	}
	public boolean isDeprecated() {
		return _deprecated;
	}
	public void setDeprecated( boolean b) {
		if (_deprecated != b) {
			_deprecated = b;
			getModel().fireModelObjectChanged(this);
		}
	}
	public void validate( List errors) {
		Set names = new HashSet();
		int n = _methods.size();
		for (int i = 0; i < n; i++) {
			IMethod m = (IMethod) _methods.get( i);
			String name = m.getName();
			if (name == null) {
				continue;
			}
			// Only the second and later uses of a name are reported, each against that method, and
			// nameless methods are skipped.
			if (names.contains( name))
				errors.add( new ModelException( "The method name " + name + " is already used in the interface " + _name, m));
			else
				names.add( name);
		}
		if (!Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*", _name))
			errors.add( new ModelException( "Invalid interface name: " + _name, this));
		
		getModel().ensureUniqueReps( errors, this);
		
		String thisTN = getWidlFile().getTargetNamespace();
		// Collects each schema declared for this interface whose target namespace equals the
		// file's own. The set reports a schema once even if it is declared several times: two
		// declarations of one schema in namespace urn:a, inside a file of namespace urn:a, give
		// one error. A file without a target namespace skips the check.
		if( thisTN != null) {
			Iterator edecls = getModel().getIndex().getWebServiceDecls(this).iterator();
			Set usedSchemas = new HashSet();
			while( edecls.hasNext()) {
				ISchemaDecl sdecl = (ISchemaDecl) edecls.next();
				String newTN = sdecl.getSchema().getTargetNamespace();
				if( thisTN.equals( newTN)) {
					usedSchemas.add( sdecl.getSchema());
				}
			}
			Iterator us = usedSchemas.iterator();
			while( us.hasNext()) {
				IXsdSchema schema = (IXsdSchema) us.next();
				errors.add( new ModelException( "Interface uses schema " + schema.getName() + " which conflicts with its own target namespace", this));
			}
		}
	}
	public void getValidationDependencies( Set deps) {
		int n = _methods.size();
		for (int i = 0; i < n; i++) {
			IMethod m = (IMethod) _methods.get( i);
			deps.add(m);
			m.getValidationDependencies( deps);
		}
	}
	public IRepresentation getRepresentation( Class hint) {
		return(_widl.getModel().getIndex().getRepresentationForInterface(this, hint));
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "Interface(");
		sb.append( getQName().toString());
		sb.append( ")");
		return sb.toString();
	}
    public Scope getScope() {
        return _scope;
    }
    public void setScope( Scope scope) {
        if (_scope != scope) {
            _scope = scope;
            getModel().fireModelObjectChanged(this);
        }
    }
}
