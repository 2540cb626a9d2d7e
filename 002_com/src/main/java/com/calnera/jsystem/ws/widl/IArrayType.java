package com.calnera.jsystem.ws.widl;

/**
 * A model representation of an array type. All arrays are represented as
 * having one single field pointing to an item type.
 * 
 *
 */
public interface IArrayType extends IType 
{
	/**
	 * Get the items field.
	 *
	 */
	public IField getField();	
}
