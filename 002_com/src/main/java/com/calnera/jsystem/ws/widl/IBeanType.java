package com.calnera.jsystem.ws.widl;

/**
 * A model representation of a Bean-type.
 * 
 *
 */
public interface IBeanType extends IType 
{
	/**
	 * Get the fields of this type.
	 * 
	 */
	public IField[] getFields();
}
