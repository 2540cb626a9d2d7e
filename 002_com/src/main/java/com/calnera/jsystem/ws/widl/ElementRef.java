/*
 * Refers to a schema element by qualified name on behalf of a source model object, and finds the
 * element on demand through the source's schema instead of holding it. Validation, validity
 * checks, dependency collection and schema lookup each call resolve() again, so every answer
 * follows the schema as it stands at the time of the call.
 */
package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.parser.XsdSchema;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class ElementRef implements IReference 
{
	/**
	 * Qualified name of the target element; it alone decides whether two ElementRefs are the same
	 * reference.
	 */
	private QName _ref;

	private IModelObject _from;

	public ElementRef(QName element, IModelObject from)
	{
		_ref = element;
		_from = from;
	}

	public IElement resolve()
	{
		// The lookup goes through the source's schema, cast to the parser's XsdSchema; a source
		// with no schema yields null, which validate then reports as an undefined reference.
		IXsdSchema schema = _from.getSchema();
		return schema != null ? ((XsdSchema) schema).findElement(_ref) : null;
	}

	public QName getQName()
	{
		return _ref;
	}

	public IModelObject getSource()
	{
		return _from;
	}

	public void setSource(IModelObject source)
	{
		_from = source;
	}

	public void validate(List errorList)
	{
		IElement type = resolve();
		if (type == null)
		{
			errorList.add(new ModelException("Undefined element reference:"
					+ _ref, _from));
		}
	}

	public boolean isValid()
	{
		return resolve() != null;
	}

	public void getValidationDependencies(Set dependencies)
	{
		IElement elem = resolve();
		// Only an element not yet in the set is added and asked for its own dependencies, so an
		// element already collected is not walked a second time.
		if (elem != null && dependencies.contains(elem) == false)
		{
			dependencies.add(elem);
			elem.getValidationDependencies(dependencies);			
		}
	}

	public IXsdSchema getSchema()
	{
		// Returns the schema of the resolved element, not of the source, and null when the name
		// does not resolve.
		IElement elem = resolve();
		return elem != null ? elem.getSchema() : null;
	}

	public IWidlFile getWidlFile()
	{
		return null;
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
       sb.append("ElementRef(");
       sb.append(_ref);
       sb.append(")");
       return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.calnera.jsystem.ws.widl.IReference#sameReference(com.calnera.jsystem.ws.widl.IReference)
	 */
	public boolean sameReference(IReference ref)
	{
		// Source objects are ignored: two ElementRefs match when their qualified names are equal.
		return (ref instanceof ElementRef && _ref.equals(((ElementRef)ref)._ref));
	}
}
