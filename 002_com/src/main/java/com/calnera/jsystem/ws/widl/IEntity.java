package com.calnera.jsystem.ws.widl;

/**
 * This is a named entity in a widl file. Elements defined in widl files are either
 * entities or representations.
 * 
 *
 */
public interface IEntity extends IModelObject
{
	/**
	 * Get the entity's documentation
	 */
	public String getDocumentation();
	
	/**
	 * Set the entity's documentation
	 */
	public void setDocumentation(String docu);
}
