package com.calnera.jsystem.ws.widl;

import javax.xml.namespace.QName;

/**
 * This is the implementation of a web service. When deriving the java code this contains
 * the implementation of the web service in java. The mapping is used from java to soap
 * calls.
 * 
 *
 */
public interface IImplementation extends IEntity
{
	/**
	 * The qualified name this implementation is identified by; getName and setName work on its
	 * local part.
	 */
	public QName getQName();
	
	/** Get name from QName */
	public String getName();
	
	/** Set name from QName */
	public void setName(String name);
	/**
	 * The interface that is implemented, this is always zero or one interface
	 */
	public InterfaceRef getInterface();

	/**
	 * The interface that is implemented, this is always zero or one interface
	 */
	public void setInterface(QName ref);
	
	/**
	 * get the stable service id (which does not change if the service is moved)
	 *
	 */
	public String getServiceid();
	
	/**
	 * set the stable service id (which does not change if the service is moved)
	 *
	 */
	public void setServiceid(String serviceid);
	
	/**
	 * get the representation from the plugin using the type of the representation.
	 * 
	 */
	public IRepresentation getRepresentation(Class repClass);
}
