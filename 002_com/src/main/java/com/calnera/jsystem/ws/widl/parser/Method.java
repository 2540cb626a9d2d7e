/*
 * Models one operation of a WIDL interface: an ordered parameter list, a list of faults, a
 * deprecated flag and a link back to the owning interface. addParameter and addFault build each
 * child bound to this method and announce it to the model, and the list getters return copies.
 * saveState and restoreState snapshot and restore every field. validate checks that parameter
 * names and fault types are unique, checks the form of the name, and, when enabled from the
 * environment, checks the type and direction of the first parameter.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class Method extends  Entity implements IMethod {
	private String _name;
	private List<IParameter> _parameters;
	private List<IFault> _faults;
	private boolean _deprecated;
	private IInterface _interf;
	
	Method( IWidlFile wf, IInterface interf, String name) {
		super( wf);
		_interf = interf;
		_name = name;
		_parameters = new ArrayList<IParameter>();
		_faults = new ArrayList<IFault>();
	}
	Method( Method mi) {
		super( mi);
		_name = mi._name;
		// These are shallow copies: the snapshot shares the Parameter and Fault objects.
		_parameters = new ArrayList<IParameter>( mi._parameters);
		_faults = new ArrayList<IFault>( mi._faults);
		_deprecated = mi._deprecated;
		_interf = mi._interf;
	}
	public void restoreState( Object o) {
		super.restoreState( o);
		Method mi = (Method) o;
		setName( mi._name);
		List<IParameter> oldPars = _parameters;
		_parameters = new ArrayList<IParameter>( mi._parameters);
		getModel().generateEvents( oldPars, _parameters);
		List<IFault> oldFaults = _faults;
		_faults = new ArrayList<IFault>( mi._faults);
		getModel().generateEvents( oldFaults, _faults);
		setDeprecated( mi._deprecated);
		// The owning interface is reassigned without a change event.
		_interf = mi._interf;
	}
	public Object saveState() {
		return new Method( this);
	}
	public IInterface getInterface() {
		
		return _interf;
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
	public List<IParameter> getParameters() {
		return new ArrayList<IParameter>( _parameters);
	}
	/**
	 * Keeps declaration order; directions are compared by reference.
	 */
	public List<IParameter> getParameters( IParameter.Direction dir) {
		List<IParameter> result = new ArrayList<IParameter>();
		int n = _parameters.size();
		for (int i = 0; i < n; i++) {
			IParameter p = _parameters.get(i);
			if (p.getDirection() == dir)
				result.add( p);
		}
		return result;
	}
	public IParameter getParameter( String name) {
		int n = _parameters.size();
		for (int i = 0; i < n; i++) {
			IParameter p = _parameters.get(i);
			if (name.equals( p.getName()))
				return p;
		}
		return null;
	}
	/**
	 * List.add throws IndexOutOfBoundsException unless 0 <= index <= size; index 0 makes the new
	 * parameter the first one, which is the one the service-key check in validate inspects.
	 */
	public IParameter addParameter(String name, int index) {
		Parameter p = new Parameter( _widl, this,name);
		_parameters.add( index, p);
		getModel().fireModelObjectCreated( p);
		return p;
	}
	public void removeParameter( IParameter p) {
		if (_parameters.remove( p))
			getModel().fireModelObjectRemoved(p);
	}
	public IFault addFault() {
		Fault f = new Fault( _widl, this);
		_faults.add( f);
		getModel().fireModelObjectCreated(f);
		return f;
	}
	public void removeFault( IFault f) {
		if (_faults.remove( f))
			getModel().fireModelObjectRemoved(f);
	}
	public Set<IFault> getFaults() {
		// A TreeSet needs comparable faults, keeps only one of any faults that compare as equal,
		// and returns them sorted rather than in insertion order.
		return new TreeSet<IFault>( _faults);
	}
	public IFault getFault( QName qn) {
		int n = _faults.size();
		for (int i = 0; i < n; i++) {
			IFault f = _faults.get(i);
			// Returns the first fault whose type QName equals qn; qn must be non-null.
			if (qn.equals( f.getType().getQName()))
				return f;
		}
		return null;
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
	public void validate( List<ModelException> errors) {
		Set<String> paramNames = new HashSet<String>();
		int n = _parameters.size();
		for (int i = 0; i < n; i++) {
			IParameter p = _parameters.get(i);
			String name = p.getName();
			// Nameless parameters are skipped, and a repeated name is reported against its second
			// and later parameters.
			if (name == null) {
				continue;
			}
			if (paramNames.contains( name))//Forbid duplicate param name
				errors.add( new ModelException( "The parameter name " + name + " is already used in the method " + _name, p));
			else
				paramNames.add( name);
		}
		
		// The key check runs only when the WidlCheckServiceKey environment variable exists,
		// whatever its value, and the widl.checkServiceKey system property is not exactly "false".
		// The property defaults to "true" and the comparison is case-sensitive, so "FALSE" still
		// enables the check.
		if(System.getenv("WidlCheckServiceKey")!=null) {
			final boolean checkServiceKey=System.getProperty("widl.checkServiceKey", "true").compareTo("false")!=0;

			if(checkServiceKey) {
				QName qn=new QName("urn:com:lanvebex:webservice:infra:keymgt:v2","ServiceKey");
				QName qnString=new QName("http://www.w3.org/2001/XMLSchema","string");
				// A method without parameters has no key parameter either.
				if(_parameters.isEmpty()) {
					ModelException me=new ModelException("The first parameter of method " + _name + " is not of type " + qn, this);
					me.setSeverity(ModelException.SEVERITY_WARNING);
					errors.add(me);
				}
				IParameter fp = _parameters.isEmpty() ? null : _parameters.get(0);
				IType type = fp != null ? fp.getType().resolve() : null;
				// An unresolved type gets no check. A first parameter typed as the key type or as
				// xsd:string passes, and must then have direction IN, which is reported without
				// the warning severity; any other type only produces a warning.
				if(type!=null) {
					if(!type.getQName().equals(qn)&&!type.getQName().equals(qnString)) {
						ModelException me=new ModelException("The first parameter of method " + _name + " is not of type " + qn, fp);
						me.setSeverity(ModelException.SEVERITY_WARNING);
						errors.add(me);
					}
					else {
						if(fp.getDirection().compareTo(IParameter.Direction.IN)!=0) {
							errors.add(new ModelException("The direction of parameter "+fp.getName()+" of method " + _name + " must be \"in\"", fp));
						}
					}
				}
			}
		}

		Set<QName> faultTypes = new HashSet();
		n = _faults.size();
		for (int i = 0; i < n; i++) {
			IFault f = _faults.get(i);
			TypeRef tr = f.getType();
			// Faults with no type reference or no QName are skipped, and when two faults share a
			// type QName the second one is reported.
			if(tr!=null) {
				QName qn=tr.getQName();
				if(qn!=null) {
					if (faultTypes.contains( qn))
						errors.add( new ModelException( "The fault " + qn + " is already used in the method " + _name, f));
					else
						faultTypes.add( qn);					
				}
			}
		}
		if (!Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*", _name))
			errors.add( new ModelException( "Invalid method name: " + _name, this));
	}
	/**
	 * Adds parameters with their own dependencies first, then faults.
	 */
	public void getValidationDependencies( Set deps) {
		int n = _parameters.size();
		for (int i = 0; i < n; i++) {
			IParameter p = _parameters.get(i);
			deps.add(p);
			p.getValidationDependencies( deps);
		}
		n = _faults.size();
		for (int i = 0; i < n; i++) {
			IFault f = _faults.get(i);
			deps.add(f);
			f.getValidationDependencies( deps);
		}
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "Method(");
		// Uses the bare name, so a null name prints as Method(null) instead of throwing as the
		// QName-based toString of Interface does.
		sb.append( _name);
		sb.append( ")");
		return sb.toString();
	}
}
