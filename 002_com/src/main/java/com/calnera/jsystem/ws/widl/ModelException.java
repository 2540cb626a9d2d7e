package com.calnera.jsystem.ws.widl;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

/** 
 * Wrap a model exception which has information about the modelobject where
 * the failure occurred and the parser/wsdl, etc. information about the location of the failure 
 * and potentially a real exception
 * 
 *
 */
public class ModelException extends Exception 
{
	/**
	 * Values for the severity field; getDescription prints no prefix for any other value.
	 */
	public static final int SEVERITY_ERROR = 1;
	public static final int SEVERITY_WARNING = 2;

	private IModelObject	 _modelObject;

	private Locator _locator;

	private int _severity;

	/**
	 * Defaults to no locator, no cause and SEVERITY_ERROR.
	 */
	public ModelException(String msg, IModelObject mobj)
	{
		this(msg, mobj, null, null);
	}

	public ModelException(String msg, IModelObject mobj, Locator loc)
	{
		this(msg, mobj, loc, null);
	}

	public ModelException(String msg, IModelObject mobj, Locator loc, Throwable cause)
	{
		this(msg, mobj, loc, cause, SEVERITY_ERROR);
	}

	public ModelException(String msg, IModelObject mobj, Locator loc, Throwable cause,
			int severity)
	{
		super(msg, cause);
		_modelObject = mobj;
		// The locator is copied, so later moves of the parser's locator do not change it. A null
		// becomes an empty LocatorImpl, so getLocator never returns null.
		_locator = loc == null ? new LocatorImpl() : new LocatorImpl(loc);
		_severity = severity;
	}

	public Locator getLocator()
	{
		return _locator;
	}

	/** The model object that created this exception, or null is created by modal parsing */
	public IModelObject getModelObject()
	{
		return _modelObject;
	}

	/**
	 * The severity is either critical (like a WSDL error) or warning (such as a misnamed
	 * include or namespace.
	 */
	public int getSeverity()
	{
		return _severity;
	}

	public void setSeverity(int severity)
	{
		_severity = severity;
	}
	
	public boolean equals(Object other)
	{
		if(other instanceof ModelException)
		{
			ModelException me = (ModelException)other;
			// Model object and cause are compared by identity, the message by value. hashCode uses
			// the same three parts.
			return _modelObject == me._modelObject &&
				this.getMessage().equals(me.getMessage()) &&
				this.getCause() == me.getCause();
		}
		return false;
	}
	
	public int hashCode()
	{
		return (_modelObject!=null?_modelObject.hashCode():0)+
			this.getMessage().hashCode()*17+
			(this.getCause()!=null?this.getCause().hashCode()*37:0);
	}
	
	/**
	 * Get the description of this exception, which is either the
	 * informational message from the exception or a formatted string describing the
	 * model entity that failed for a validation exception.
	 */
	public String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		
		if (_severity == SEVERITY_ERROR)
		{
			sb.append("Error");
		} else if (_severity == SEVERITY_WARNING)
			sb.append("Warning");
		if (_modelObject != null)
		{
			IResource resName = null;
			Locator loc = null;
			IWidlFile widl = _modelObject.getWidlFile();
			if (widl != null)
			{
				loc = widl.getLocator(_modelObject);
				resName = widl.getResource();
			}
			// When both a widl file and a schema are present, the schema's locator and resource
			// name win.
			IXsdSchema xsd = _modelObject.getSchema();
			if (xsd != null)
			{
				loc = xsd.getLocator(_modelObject);
				resName = xsd.getResource();
			}
			if (resName != null)
			{
				sb.append(" at ");
				sb.append(resName.getName());
			}
			if (loc != null)
			{
				// The locator line is printed one higher and the column as is, e.g. line 4, column
				// 7 shows as "(5, 7)".
				sb
						.append(" (" + (loc.getLineNumber() + 1) + ", "
								+ loc.getColumnNumber() + ")");
			}
			sb.append(" in ").append(_modelObject.toString()).append(": ");
			sb.append(this.getMessage());
		} else
		{
			// Without a model object, the cause's class, if any, comes before the message.
			sb.append(": ");
			if (this.getCause() != null)
			{
				sb.append(this.getCause().getClass()).append(" ");
			}
			sb.append(this.getMessage());
		}

		return sb.toString();
	}
}
