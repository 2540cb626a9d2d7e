package com.calnera.jsystem.ws.widl;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A web service operation that belongs to one interface and holds its parameters, faults and
 * deprecated flag.
 */
public interface IMethod extends IEntity
{
	/**
	 * get the containing interface
	 */
	public IInterface getInterface();
	
	/**
	 * get the method name
	 */
	public String getName();
	
	/**
	 * set the method name
	 */
	public void setName(String newname);
	
	
	/**
	 * get a list of parameters. 
	 */
	public List getParameters();
	
	/**
	 * return the parameters of a particular direction
	 */
	public List getParameters(IParameter.Direction dir);
	
	/**
	 * Looks a parameter up by name among this method's parameters.
	 */
	public IParameter getParameter(String name);
	
	/**
	 * Creates a named parameter at the given position in the parameter list and returns it.
	 */
	public IParameter addParameter(String name, int index);


	/**
	 * remove the parameter from the list. The model object is dirty now.
	 */
	public void removeParameter(IParameter param);

	
	/**
	 * get all the possible faults associated with this method
	 */
	public Set getFaults();
	
	/**
	 * Get the exception that matches the qname of the fault
	 */
	public IFault getFault(QName faultName);
	
	/**
	 * add a new fault.
	 */
	public IFault addFault();

	/**
	 * remove the fault from the set of faults. The model object is dirty now.
	 */
	public void removeFault(IFault exceptionParam);	
	
	/**
	 * get the deprecated flag
	 */
	public boolean isDeprecated();
	
	/**
	 * Set the deprecated flag
	 */
	public void setDeprecated(boolean deprecated);	
}
