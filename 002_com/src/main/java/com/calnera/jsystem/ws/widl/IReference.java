package com.calnera.jsystem.ws.widl;

/**
 * All references to objects are handled via the reference.
 * 
 *
 */
public interface IReference extends IModelObject 
{	
	/**
	 * Get the element/type that is referencing this reference. This is only valid if the document
	 * is not dirty.
	 */
	public IModelObject getSource();
	
	/**
	 * See if the model objects are the same except possibly for the source object that 
	 * objects are being compared to.
	 */
	public boolean sameReference(IReference ref);
}
