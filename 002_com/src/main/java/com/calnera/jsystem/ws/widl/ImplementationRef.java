/*
 * Refers to a service implementation by qualified name from a source model object, and finds it
 * through the widl file that holds the source. Each query resolves again, so validate, isValid and
 * dependency collection follow the current contents of that file. The reference reports no schema
 * and gives the source's widl file as its own.
 */
package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.parser.WidlFile;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A reference to an implementation, resolved through the source's widl file.
 *
 */
public class ImplementationRef implements IReference 
{
	private QName _ref;

	private IModelObject _from;

	public ImplementationRef(QName service, IModelObject from)
	{
		_ref = service;
		_from = from;
	}

	public IImplementation resolve()
	{
		// Casts the source's widl file to the parser's WidlFile to use its lookup by qualified
		// name, so the source must belong to such a file when this runs.
		return ((WidlFile)_from.getWidlFile()).findImplementation(_ref);
	}

	public QName getQName()
	{
		return _ref;
	}

	public IModelObject getSource()
	{
		return _from;
	}
	
	public IXsdSchema getSchema()
	{
		return null;
	}
	
	public IWidlFile getWidlFile()
	{
		return _from.getWidlFile();
	}

	public void validate(List errorList)
	{
		IImplementation type = resolve();
		if (type == null)
		{
			// An unresolved name is added to the list as a ModelException against the source
			// rather than thrown, so the rest of validation carries on.
			errorList.add(new ModelException("Undefined implementation reference:"
					+ _ref, _from));
		}
	}

	public boolean isValid()
	{
		return resolve() != null;
	}

	public void getValidationDependencies(Set dependencies)
	{
		IImplementation impl = resolve();
		// The contains test stops an implementation that was already gathered from being added and
		// walked again.
		if (impl != null && dependencies.contains(impl) == false)
		{
			dependencies.add(impl);
			impl.getValidationDependencies(dependencies);			
		}
	}

	public void restoreState(Object prevState)
	{
		throw new UnsupportedOperationException();
	}

	public Object saveState()
	{
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
       StringBuffer sb = new StringBuffer();
       sb.append("ImplementationRef(");
       sb.append(_ref);
       sb.append(")");
       return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.calnera.jsystem.ws.widl.IReference#sameReference(com.calnera.jsystem.ws.widl.IReference)
	 */
	public boolean sameReference(IReference ref)
	{
		// Matching uses the class and the qualified name only; the two source objects may differ.
		return (ref instanceof ImplementationRef && _ref.equals(((ImplementationRef)ref)._ref));
	}
}
