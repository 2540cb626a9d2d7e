/*
 * Refers to an interface by qualified name from a source model object, and finds it through the
 * widl file that holds the source. Every query resolves afresh, so the answers track later edits
 * to that file. Failures are collected as ModelExceptions against the source, and dependency
 * collection adds the interface before asking it for its own dependencies.
 */
package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.parser.WidlFile;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A reference to an interface, resolved through the source's widl file.
 *
 */
public class InterfaceRef implements IReference 
{
	private QName _ref;

	private IModelObject _from;

	public InterfaceRef(QName iface, IModelObject from)
	{
		_ref = iface;
		_from = from;
	}

	public IInterface resolve()
	{
		// Relies on the source's widl file being the parser's WidlFile, whose findInterface does
		// the lookup by qualified name.
		return ((WidlFile)_from.getWidlFile()).findInterface(_ref);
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
		//Widl files and xsds can't import interfaces
		return null;
	}
	
	public IWidlFile getWidlFile()
	{
		return _from.getWidlFile();
	}

	public void validate(List errorList)
	{
		IInterface iface = resolve();
		if (iface == null)
		{
			errorList.add(new ModelException("Undefined interface reference:"
					+ _ref, _from));
		}
	}

	public boolean isValid()
	{
		return resolve() != null;
	}

	public void getValidationDependencies(Set dependencies)
	{
		IInterface iface = resolve();
		// An interface already in the set is skipped, so each one contributes its dependencies
		// once.
		if (iface != null && dependencies.contains(iface) == false)
		{
			dependencies.add(iface);
			iface.getValidationDependencies(dependencies);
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
       sb.append("InterfaceRef(");
       sb.append(_ref);
       sb.append(")");
       return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.calnera.jsystem.ws.widl.IReference#sameReference(com.calnera.jsystem.ws.widl.IReference)
	 */
	public boolean sameReference(IReference ref)
	{
		// The same interface named from two different sources counts as the same reference,
		// because only the qualified names are compared.
		return (ref instanceof InterfaceRef && _ref.equals(((InterfaceRef)ref)._ref));
	}
	
}
