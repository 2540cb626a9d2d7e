package com.calnera.jsystem.ws.widl;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This is an interface in a widl file. It contains a set of methods. 
 * 
 *
 */
public interface IInterface extends IEntity
{
	/**
	 * The qualified name this interface is identified by; getName and setName work on its local
	 * part.
	 */
	public QName getQName();
	
	/** Get name from QName */
	public String getName();
	
	/** Set name from QName */
	public void setName(String name);
	
	/** Get a method by name */
	public IMethod getMethod(String name);
	
	/** Get all the methods */
	public List<IMethod> getMethods();
	
	/**
	 * Creates a method with the given name in this interface and returns it.
	 */
	public IMethod addMethod(String method);
	
	/**
	 * remove it from the list. The model object is dirty now.
	 * @param method
	 */
	public void removeMethod(IMethod method);

	/**
	 * get the deprecated flag
	 */
	public boolean isDeprecated();
	
	/**
	 * Set the deprecated flag
	 */
	public void setDeprecated(boolean deprecated);

	/**
	 * get the representation from the plugin using the type of the representation.
	 * 
	 */
	public IRepresentation getRepresentation(Class repClass);
	
	/**
	 * Set if this interface is only adapted to internal or external applications (if null, then both)
	 */
	public void setScope(Scope scope);
	
	/**
	 * Get the scope
	 */
	public Scope getScope();
}
