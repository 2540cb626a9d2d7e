package com.calnera.jsystem.ws.widl;

import javax.xml.namespace.QName;

/**
 * This class is a hybrid between the parameter of a webservice and the wsdl representation
 * of a fault (the wsdl:fault)
 *
 * Exceptions are generated from this class.
 */
public interface IFault extends IEntity
{
	/**
	 * Get the fault type
	 */
	public TypeRef getType();
	/**
	 * Set the fault type
	 */
	public void setType(QName type);

	/**
	 * returns a reference of the method that this entity is a fault of 
	 */
	public IMethod getMethod();
}
