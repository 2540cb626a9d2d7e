/*
 * Models one service implementation in a WIDL file: a name, a service id and a reference to the
 * interface it implements, with its QName formed from the file's target namespace. saveState
 * copies the fields into a detached snapshot, and restoreState pushes them back through the
 * setters, so model change events fire only for values that differ. validate appends problems to
 * the caller's list rather than throwing.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An Implementation defines the implementation of a given service such as its interface and its name.
 */
public class Implementation extends Entity implements IImplementation {
	private InterfaceRef _interfaceRef;
	private String _serviceid;
	private String _name;
	
	Implementation( WidlFile wf, String name) {
		super( wf);
		_name = name;
	}
	/**
	 * This is the snapshot copy used by saveState, and it shares the same InterfaceRef object
	 * rather than building a new one.
	 */
	Implementation( Implementation si) {
		super( si);
		_interfaceRef = si._interfaceRef;
		_serviceid = si._serviceid;
		_name = si._name;
	}
	public void restoreState( Object o) {
		super.restoreState( o);
		Implementation s = (Implementation) o;
		// The interface is rebuilt from the saved QName, so the restored ref is a new InterfaceRef
		// owned by this object; a null saved ref clears it.
		setInterface( s._interfaceRef != null ? s._interfaceRef.getQName() : null);
		setServiceid( s._serviceid);
		setName( s._name);
	}
	public Object saveState() {
		return new Implementation( this);
	}
	public QName getQName() {
		// QName rejects a null local part, so both this method and toString need a name to be set.
		return new QName( _widl.getTargetNamespace(), _name);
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
	public void setServiceid( String id) {
		if (!Utils.equals(_serviceid, id)) {
			_serviceid = id;
			getModel().fireModelObjectChanged(this);
		}
	}
	public InterfaceRef getInterface() {
		return _interfaceRef;
	}
	public void setInterface( QName interfaceName) {
		InterfaceRef ref = _interfaceRef;
		_interfaceRef = interfaceName == null ? null : new InterfaceRef( interfaceName, this);
		if (!Utils.sameReference(ref, _interfaceRef))
			getModel().fireModelObjectChanged(this);
	}
	public String getServiceid() {
		return _serviceid;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "Implementation(");
		sb.append( getQName().toString());
		sb.append( ")");
		return sb.toString();
	}
	public void validate( List errors) {
		if (_interfaceRef == null)
			errors.add( new ModelException( "The service " + _name + " has no interface defined", this));
		// Names and ids must look like identifiers: a letter, underscore or dollar sign first,
		// then any of those or digits, so "svc_1" passes and "1svc" fails.
		if (!Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*", _name))
			errors.add( new ModelException( "Invalid service name: " + _name, this));
		if (!Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*", _serviceid))
			errors.add( new ModelException( "Invalid service id: " + _serviceid, this));
		getModel().ensureUniqueReps( errors, this);
	}
	public void getValidationDependencies( Set deps) {
		if (_interfaceRef != null) {
			deps.add(_interfaceRef);
			_interfaceRef.getValidationDependencies( deps);
		}
	}
	public IRepresentation getRepresentation( Class hint) {
		return(_widl.getModel().getIndex().getRepresentationForService(this, hint));
	}
}
